/*
 * Tests the audio cache service and its FileDownloader against a local HTTP server started for
 * each test. setUp binds to AudioCacheService for its CacheControl and registers a receiver that
 * writes every status change and result broadcast into log, and at each PROGRESS reads the
 * download notification's maximum. Each test compares the whole log as one string, so both the
 * order and the count of broadcasts are checked. Host runs the started services, except where a
 * held response would make it wait.
 */
package com.selberix.sdco;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of the extra names sent and read.
     */
    private static final String X = "com.selberix.sdco.extra.";
    /**
     * requested is counted down when a /slow request arrives; release lets its held response go
     * on.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> log = new ArrayList<>();
    private int progressMax;
    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private CacheControl cache;

    @Before
    public void setUp() throws Exception {
        // Serves 20000 bytes as audio/mpeg; *.html as text/html, missing* as 404, slow* on release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler thread blocks here until release; an interrupt just lets the response go
            // on.
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still sends a 20000-byte body, so the failure rests on the status code alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        server.start();
        // Reset before the service is created, so the service registers its receivers on the new
        // broadcast manager.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioCacheService.class);
        // Unchecked cast; the binder gives the service in its CacheControl role.
        cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Registered after the service, so at PROGRESS its notification is already updated.
        IntentFilter filter = new IntentFilter("com.selberix.sdco.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.selberix.sdco.AudioCache.broadcast." + action);
        }
        // Lets intents that carry CATEGORY_DEFAULT match; an intent whose categories are not all
        // in the filter is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String file = intent.getStringExtra(X + "FILE");
                if (action.endsWith("PROGRESS")) {
                    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // Expected to equal the server's Content-Length of 20000.
                    progressMax = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (action.endsWith("STATUS_CHANGE")) {
                    log.add(intent.getStringExtra(X + "STATUS"));
                } else {
                    // E.g. action "...broadcast.ERROR" with FILE "HTTP 404 Not Found: x" logs
                    // "error HTTP 404 Not Found"; with no FILE only the lowercased action name is
                    // logged.
                    log.add(action.substring(action.lastIndexOf('.') + 1).toLowerCase() + (file != null ? " " + file.split(": ")[0] : ""));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a /slow handler still waiting, so its thread can finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Test
    public void downloadsWithIntentAndBinderThenAnswersAlreadyInCache() throws Exception {
        // Sent by the service after an autoplay download; its action is checked below.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The first download is asked for by a started intent, the second through the binder.
        app.startService(new Intent("com.selberix.sdco.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url("a.mp3")).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        Host.runServices();
        assertTrue(cache.download(url("b.mp3"), false, false, null));
        Host.runServices();
        assertEquals(20000, progressMax);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the queue is empty the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(20000, new File(cache.getPath(url("a.mp3"))).length());
        assertEquals(20000, new File(cache.getPath(url("b.mp3"))).length());

        // a.mp3 is cached already, so the log ends with READY and already_in_cache, with no new
        // QUEUED.
        assertTrue(cache.download(url("a.mp3"), false, false, null));
        Host.runServices();
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, downloaded, QUEUED, DOWNLOADING, DOWNLOADED, downloaded,"
                + " READY, already_in_cache]", log.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        // This only queues a start intent for FileDownloader; nothing downloads yet.
        cache.download(uri, false, false, null);
        // Played by hand, as Host.runServices() would wait for the held response.
        FileDownloader downloader = Host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits up to 9 seconds for the request to reach the server; the result is ignored.
        requested.await(9, TimeUnit.SECONDS);
        // Delivers the queued broadcasts, so the item shows DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(uri).status);
        // Cancelling queues another start intent, handed over with startId 2 while the first
        // response is still held.
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        Host.runServices();
        assertEquals("[QUEUED, DOWNLOADING, CANCELLED]", log.toString());
        // A cancelled download leaves no partial file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        // Both are queued at once; the log shows them downloaded one after the other.
        cache.download(url("page.html"), false, false, null);
        cache.download(url("missing.mp3"), false, false, null);
        Host.runServices();
        assertEquals("[QUEUED, QUEUED, DOWNLOADING, ERROR, error Unacceptable MIME type text/html,"
                + " DOWNLOADING, ERROR, error HTTP 404 Not Found]", log.toString());
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }
}
