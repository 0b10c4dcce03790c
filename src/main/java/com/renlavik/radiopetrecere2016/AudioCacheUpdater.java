package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
        // started with startForegroundService
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.KEY");
        String path = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
                    cacheMap = AudioCacheMap.fromJson(new String(FileDownloader.readAll(in), StandardCharsets.UTF_8));
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(cacheMap.toJson().getBytes(StandardCharsets.UTF_8));
            }
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
