/*
 * Runs on the IntentService worker thread, one intent at a time, so reading and parsing a cache
 * file never blocks the UI. The parsed map is handed to AudioCacheService's registry: it becomes
 * the registered map, or it only fills keys the registered map lacks. Each outcome is announced
 * with its own broadcast action.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file into the map registered under its name (registering one when there is
 * none), then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing the merge flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap loaded = read(this, filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map already in memory may hold newer states than the file, so merge keeps its
            // entries and only adds keys that were missing.
            if (cacheMap == null) {
                AudioCacheService.putCacheMap(filename, loaded);
            } else {
                cacheMap.merge(loaded);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is appended to the action, for example ...AudioCacheLoader.broadcast.LOADED,
        // so a receiver registers for each outcome separately.
        Intent broadcast = new Intent("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag is not used here; it is copied from the request, as false when absent, so
        // the receiver knows why the load was asked for.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Throws FileNotFoundException when there is no such cache file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is read into memory and decoded as UTF-8 before parsing, and
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            return AudioCacheMap.fromJson(new String(FileDownloader.readAll(in), StandardCharsets.UTF_8));
        }
    }
}
