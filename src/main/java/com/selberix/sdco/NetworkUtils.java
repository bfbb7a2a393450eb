/*
 * Checks through java.net rather than Android services whether any network interface other than
 * loopback is up.
 */
package com.selberix.sdco;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up. Needs no Context.
     */
    static boolean isNetworkAvailable() {
        try {
            // Collections.list turns the Enumeration into a list; the first interface that is up
            // and not loopback ends the search with true.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to ask
        }
        return false;
    }
}
