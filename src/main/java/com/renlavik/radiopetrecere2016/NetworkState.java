package com.renlavik.radiopetrecere2016;

/**
 * Whether the network may be used for audio: to download into the cache and to keep cached
 * files. With no context to ask, downloads are allowed and report their own failure.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isDownloadingAllowed() {
        return isAvailable();
    }

    public static boolean isCachingAllowed() {
        return true;
    }
}
