/*
 * Persists one in-memory cache map to the app's private files as UTF-8 JSON, replacing the earlier
 * contents, and reports the outcome with a local broadcast. It writes only a map that
 * AudioCacheService already holds, so a request for an unregistered name broadcasts ERROR and
 * leaves the file alone. write and startForeground are static so that AudioCacheUpdater can use
 * them too.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under the intent's file name (AudioCacheService.putCacheMap)
 * to that file in the app's private storage, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground as soon as the service is created meets the rule that a service
        // started with startForegroundService must call startForeground promptly.
        startForeground(this);
    }

    /** A service started with startForegroundService shows the cache's notification. */
    static void startForeground(Service service) {
        // Both the saver and the updater use this fixed id, so they share one notification slot.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // MODE_PRIVATE replaces the old file, which is already emptied when openFileOutput
        // returns, before toJson runs; try-with-resources closes the stream on every path.
        try (FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cacheMap.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the starting value, so a missing map and a failed write send the same
        // broadcast.
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // As in the loader, the outcome is part of the action, such as
        // ...AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
