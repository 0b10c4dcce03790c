/*
 * Keeps the download state of each track for one cache file in a HashMap behind the map's own
 * lock, so one instance can be shared across threads. Reads never return null: an unknown or null
 * key yields CacheItem.empty(), while setters create the entry on first write. Status changes are
 * passed on to an optional status listener. toJson and fromJson carry the entries across restarts,
 * and merge lets a freshly loaded file fill gaps without overwriting state already in memory.
 */
package com.renlavik.radiopetrecere2016;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track location. Saved and loaded as JSON by
 * AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared placeholder map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteListener deleteListener;
    /**
     * setStatus copies this field into a local before the null check, so a change to the field
     * between the check and the call cannot lead to calling a null listener.
     */
    CacheLoader.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        // A null key is never reported as present, even though HashMap itself allows a null key.
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        // Unknown or null keys give CacheItem.empty(), so callers can read state, cached and
        // fileName without null checks.
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * Only writes create entries: the setters and fromJson come through here, while getItem never
     * adds a key.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (key == null) {
            return;
        }
        obtain(key).state = status;
        // The listener is called after the entry is updated and without the map's lock held.
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        if (key != null) {
            obtain(key).cached = cached;
        }
    }

    /** The cached file's path in the cache folder, or "" when it has none. */
    public String getPath(String key) {
        // Only the bare name is stored, so the path is rebuilt against the current cache folder on
        // each call.
        String fileName = getItem(key).fileName;
        return (fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "");
    }

    /** Keeps the name of a file in the cache folder. */
    public void setPath(String key, String path) {
        if (key != null) {
            // Only the last path segment is kept, for example /x/audio_cache/ab12_a.mp3 stores
            // ab12_a.mp3, so getPath always resolves inside getDirectory().
            obtain(key).fileName = new File(path).getName();
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    /**
     * The app's cache folder: java.io.tmpdir is the app's cache directory on Android.
     */
    public static String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Example: "http://host/music/a.mp3" gives ".../audio_cache/" + the key's hash + "_a.mp3".
     */
    public String createPath(String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my song?.mp3" becomes "my_song_.mp3"; the hex hash of the whole key keeps same-named
        // files from different folders apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks; entries already here win.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held, so neither map changes during the copy. The CacheItem objects are
        // shared rather than copied, so a later change made through either map shows in both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    /**
     * Missing fields fall back to false, NONE, an empty name and 0. An unknown state name makes
     * valueOf throw IllegalArgumentException, which is not a JSONException. The returned map has
     * no listeners.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.cached = entry.optBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
            item.fileName = entry.optString("fileName");
            item.progress = entry.optInt("progress");
        }
        return map;
    }
}
