package com.renlavik.radiopetrecere2016;

/**
 * A holder of cached audio entries that reports their status changes.
 */
public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
