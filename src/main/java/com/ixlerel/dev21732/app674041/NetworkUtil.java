package com.ixlerel.dev21732.app674041;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network and cache-storage state, read without a Context.
 */
public class NetworkUtil {

    /**
     * True while a network interface other than loopback is up with a routable address (a
     * link-local address alone does not count).
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interface.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Only addresses are checked: being online here does not mean any server can
                    // be reached.
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress())
                        return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: offline
        }
        return false;
    }

    /**
     * True when the cache folder exists or can be made, so cached files can be checked.
     */
    public static boolean isCacheEnabled() {
        File folder = AudioCacheMap.getCacheFolder();
        // Creates the folder and its parents when they are missing.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * True when queued downloads may start now.
     */
    public static boolean canQueueDownloads() {
        // isCacheEnabled, which can create the folder, runs only when online.
        return isOnline() && isCacheEnabled();
    }
}
