package com.renlavik.radiopetrecere2016;

/**
 * One entry of an audio cache map: where a track's file is kept and how far it got.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Name of the cached file in the cache folder, empty until a download is set up. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
