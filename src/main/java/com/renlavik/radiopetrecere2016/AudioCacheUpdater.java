/*
 * Records a finished download in a cache file that may not be loaded: it uses the registered map
 * if there is one, else reads the file, else starts with an empty map. The track's key gets its
 * file name, the cached flag and the DOWNLOADED state, and then the whole map is written back.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks a finished download as cached in a cache file other than the service's current one, and
 * writes that file back. The broadcast carries the request's extras (autoplay among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground like the saver, under the same notification id.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.KEY");
        String path = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so whoever holds it sees the update without
            // reloading.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the new map is written below and
                    // creates the file. Other read failures go to the outer catch and give ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The path and cached flag are set before the status change, so a status listener on a
            // registered map already sees them.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get the key, path and anything else
        // the sender added.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
