/*
 * Stands in for Android's service handling in the tests: service() keeps one controller per
 * service class, and runServices() takes the started intents one by one and delivers each to that
 * instance with a rising start id. When no intent is pending, it idles the loopers and destroys
 * the services that stopped themselves, and it repeats until a pass finds nothing to do. reset()
 * must run before a test so no services or broadcast receivers are carried over.
 */
package com.selberix.sdco;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the services the app starts: each service class runs as one instance,
 * each started intent reaches it in order, every looper is idled, and a service that stopped
 * itself is destroyed.
 */
final class Host {
    /**
     * One controller per class, so repeated starts reach the same instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keeps rising across tests; reset() leaves it as it is.
     */
    private static int startId;

    /** Forgets the services and the broadcast manager, as a new process would. */
    static void reset() throws ReflectiveOperationException {
        services.clear();
        // Clears the singleton field, so the next getInstance builds a manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The running instance of the class, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        // create() runs onCreate only the first time the class is asked for.
        return serviceClass.cast(services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create()).get());
    }

    /** Starts every service the app asked for, until none is pending and all loopers are idle. */
    static void runServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 100 passes, so services that keep starting each other cannot loop forever; at
        // the cap it returns without error.
        for (int round = 0; round < 100; round++) {
            Intent intent = application.getNextStartedService();
            if (intent != null) {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } else if (idle() && !services.values().removeIf(
                    controller -> shadowOf(controller.get()).isStoppedBySelf() && controller.destroy() != null)) {
                // Android ends the services that stopped themselves once their work is done.
                return;
            }
        }
    }

    /** Idles all live loopers once; true when there was nothing left to run. */
    static boolean idle() {
        boolean wasIdle = true;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers whose threads have ended are skipped.
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                wasIdle = false;
                // Runs the tasks due now; delayed tasks wait for the clock.
                shadowOf(looper).idle();
            }
        }
        return wasIdle;
    }
}
