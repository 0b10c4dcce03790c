package com.renlavik.radiopetrecere2016;

/**
 * Whether the network may be used for audio: to download into the cache (isDownloadAllowed) and
 * to keep cached files (isWifi). Callers ask without a context, so the answers are permissive: a
 * download that can't go through reports its own failure.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    public static boolean isWifi() {
        return true;
    }
}
