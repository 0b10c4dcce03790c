/*
 * Keeps an in-memory map of audio items keyed by source URI and coordinates helper services that
 * download the files, save and load the map under named files, and update maps of other files.
 * Requests arrive through onStartCommand or through direct calls from bound clients (download,
 * deleteDownload, requestLoad, setCurrentFile). These start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. Four local broadcast receivers, registered in onCreate,
 * turn the helpers' results into cacheMap updates and into this service's own local broadcasts.
 * Shared state is cacheMap with currentFile naming it, the static cacheMaps registry, the
 * savingFile/loadingFile/pendingFile guards, and activeCount with queuedFiles, which track
 * downloads in flight so the service leaves the foreground and saves a changed map when the last
 * one ends.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive this instance through the ServiceBinder returned by onBind and call its
 * public methods directly on it.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader results. A broadcast is acted on only when its URI is non-empty and
     * either its owning cache name is currentFile or the current map already has the URI, so
     * downloads that belong to other cache files and are unknown here are mostly ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String owningCache = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME");
            // True only for a non-null owning name equal to currentFile. Example: a download
            // starts while currentFile is "a", then the service switches to "b"; the broadcast
            // still carries "a", so this is false and only cacheMap.hasItem decides.
            boolean IS_CURRENT_CACHE = owningCache != null && owningCache.equals(currentFile);
            if ("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (IS_CURRENT_CACHE || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The queued set ignores duplicates, so a URI that download() already added
                    // stays a single entry; adding it here means a later DOWNLOADED, CANCELLED or
                    // ERROR for it will end the download through onDownloadFinished.
                    addQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if ((IS_CURRENT_CACHE || cacheMap.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status, so listeners reacting to the
                        // DOWNLOADED status change already see the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is the one passed to download() and carried
                        // through FileDownloader's extras; a cancelled PendingIntent is silently
                        // skipped.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // only downloads of the current cache or queued here count as active
                        boolean finished = (IS_CURRENT_CACHE || isQueued(fromUri));
                        // Removal comes after the isQueued check above, because that check needs
                        // the entry still present.
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // For a download owned by another cache file, or carrying no owning name, the
                    // result is passed to AudioCacheUpdater so that file's map records it;
                    // startUpdater does nothing when owningCache is null or empty.
                    if (!IS_CURRENT_CACHE) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(owningCache, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (IS_CURRENT_CACHE || cacheMap.hasItem(fromUri))) {
                    // Both sizes default to 0 when the downloader omits them.
                    long progressBytes = intent.getLongExtra("com.renlavik.radiopetrecere2016.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.renlavik.radiopetrecere2016.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = (toPath != null) ? basename(toPath) : "";
                    // Reuses the single cached builder, so the title, icon and flags set in
                    // getNotificationBuilder stay and only the file name and progress change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification from download(), so the
                    // progress replaces that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (IS_CURRENT_CACHE || cacheMap.hasItem(fromUri))) {
                    // Only the status changes; the cached flag and the stored path are left as
                    // they were.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (IS_CURRENT_CACHE || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (IS_CURRENT_CACHE || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader message is forwarded with the URI; without one, reportError
                    // sends a generic error with an empty file name.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        reportError();
                    }
                    // As for DOWNLOADED, only downloads of the current cache or ones tracked in
                    // queuedFiles count down activeCount.
                    if (IS_CURRENT_CACHE || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when no '/' is present. Example:
     * "/data/cache/song.mp3" gives "song.mp3", "C:\\x\\b.mp3" gives "b.mp3", "song.mp3" is
     * returned unchanged and null gives "".
     */
    private static String basename(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFile. Each outcome
     * clears savingFile and then starts the load of any file waiting in pendingFile, so a load
     * never overlaps the save it waited for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Setting lastSaveTime makes hasChanged false until the next status change
                    // calls markChanged.
                    markSaved();
                    broadcastSaved(filename);
                    // Clearing the guard lets startSaver start a new save of the same name.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    reportError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: merge loads started by requestLoad, which
     * carry EXTRA_MERGE_AND_DELETE, and plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // mergeAndDelete returns false for the current file or when no map is
                        // registered under the name, in which case nothing is marked or broadcast.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge load is recorded in preferences, so requestLoad will
                // not ask for that name again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    reportError();
                    loadingFile = "";
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are dropped without a broadcast; only plain loads of the
                // file in loadingFile report an error.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        reportError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files, which
     * startUpdater handed over. The key is the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a tracked key counts down activeCount; an untracked key is still
                    // announced as downloaded so clients learn of it.
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error is not broadcast; it only ends a tracked download so the
                // foreground state can be released.
                String key = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    // actions for the AudioCacheService
    public static final String ACTION_START    = "com.renlavik.radiopetrecere2016.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.renlavik.radiopetrecere2016.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.renlavik.radiopetrecere2016.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand, but that branch does nothing.
     */
    public static final String ACTION_SET_ITEM = "com.renlavik.radiopetrecere2016.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE   = "com.renlavik.radiopetrecere2016.AudioCache.action.DELETE";

    // broadcasts sent by the AudioCacheService
    public static final String BROADCAST_STATUS_CHANGE    = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The status value is CacheState.name(), and EXTRA_FILE holds the source URI, or "" when it
     * comes from reportError.
     */
    public static final String EXTRA_STATUS               = "com.renlavik.radiopetrecere2016.extra.STATUS";
    public static final String EXTRA_FILE                 = "com.renlavik.radiopetrecere2016.extra.FILE";
    public static final String BROADCAST_SAVED            = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED           = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED        = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED       = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING      = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by download() when the item is cached, its file exists and overwrite was not requested;
     * it carries the URI and the existing path.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED          = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR            = "com.renlavik.radiopetrecere2016.AudioCache.broadcast.ERROR";

    // extras for the service actions and broadcasts
    public static final String EXTRA_FILENAME    = "com.renlavik.radiopetrecere2016.extra.FILENAME";
    public static final String EXTRA_FROM_URI    = "com.renlavik.radiopetrecere2016.extra.FROM_URI";
    public static final String EXTRA_TO_PATH     = "com.renlavik.radiopetrecere2016.extra.TO_PATH";
    /**
     * Read from ACTION_DOWNLOAD intents; the intent sent on to FileDownloader always carries
     * false.
     */
    public static final String EXTRA_OVERWRITE   = "com.renlavik.radiopetrecere2016.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY    = "com.renlavik.radiopetrecere2016.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT";
    /**
     * With ACTION_SAVE_CACHE, true skips the save unless hasChanged() reports a change since the
     * last save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.renlavik.radiopetrecere2016.extra.ONLY_IF_CHANGED";
    /**
     * Set by requestLoad on loader intents and read back from loader broadcasts to tell merge
     * loads from plain loads.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.renlavik.radiopetrecere2016.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE";
    /**
     * Holds System.currentTimeMillis() at the time a download or cancel intent is built.
     */
    public static final String EXTRA_TIMESTAMP = "com.renlavik.radiopetrecere2016.extra.TIMESTAMP";

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once on first use, then reused and mutated by each caller. The "audio_cache" channel
     * id matches the channel onCreate creates on API 26 and up; ongoing plus only-alert-once keeps
     * progress updates from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Incremented once per download() call that passes the queued check, decremented by
     * onDownloadFinished and clamped at zero; reaching zero ends the foreground state.
     */
    private int activeCount;

    /**
     * URIs whose downloads this service is tracking; null rather than empty when nothing is
     * tracked.
     */
    private Set<String> queuedFiles;

    private void addQueued(String filename) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(filename);
    }

    private void removeQueued(String filename) {
        if (queuedFiles != null) {
            queuedFiles.remove(filename);
            // Dropping the empty set frees it; addQueued recreates it and isQueued treats null as
            // empty.
            if (queuedFiles.isEmpty()) {
                queuedFiles = null;
            }
        }
    }

    final boolean isQueued(String filename) {
        // Null-safe for both the set and the name, so a null name is never reported as queued.
        return queuedFiles != null && filename != null && queuedFiles.contains(filename);
    }

    /**
     * Example: two downloads raise activeCount to 2; the first to end leaves 1 and changes
     * nothing; the second brings it to 0, saves the current map if it changed and removes the
     * foreground notification. Extra calls cannot push the count below zero.
     */
    private void onDownloadFinished() {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Both are wall-clock milliseconds and start at 0, so hasChanged stays false until a status
     * change occurs.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // cache maps kept in memory by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map for currentFile, which every item query and update uses; it is null after onDestroy,
     * so callers check for null.
     */
    AudioCacheMap cacheMap;

    /**
     * An empty string means no cache file has been chosen yet.
     */
    private String currentFile = "";

    /**
     * A file to load once the running save ends; it is cleared when that load starts or the file
     * finishes loading.
     */
    private String pendingFile = "";

    /**
     * Name of the save in progress. It is null until onCreate sets it to "", and a new save is
     * started only for a different name.
     */
    private String savingFile;

    /**
     * Name of the plain load in progress; loadFile drops repeat requests for this name and the
     * loader receiver only accepts results that match it.
     */
    private String loadingFile;

    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
        // The map exists from construction; onCreate attaches its status listener.
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * A null map removes the entry and an empty or null name is ignored. ConcurrentHashMap allows
     * reads and writes from different threads without extra locking, and as a static field the
     * registry outlives a single service instance in the process.
     */
    public static void putCacheMap(String name, AudioCacheMap cacheMap) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(name, cacheMap);
        } else {
            cacheMaps.remove(name);
        }
    }

    public static AudioCacheMap getCacheMap(String name) {
        // Returns null for an empty name, an empty registry or an unknown name.
        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(name);
            }
        }
        return null;
    }

    private void saveIfChanged() {
        // Saves the current map under currentFile only when it changed since the last save;
        // startSaver ignores an empty currentFile.
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
     * apply() writes in the background. requestLoad reads this flag to skip the file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver only receives a name, so the map is registered under that name first for it to
     * fetch. A second save for the name already in savingFile is dropped until that save reports
     * back.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (!filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            // Set before the service starts, so the saver's result broadcast can be matched to
            // this request.
            savingFile = filename;
            // On API 26 and up this uses startForegroundService, and the started service must then
            // call startForeground promptly.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /* package */ void loadFile(String filename) {
        // Ignores empty names and repeats of the load already in loadingFile. Starting a load also
        // clears pendingFile when it named this file, so it is not loaded again after a save.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Makes filename the current file. If a map is registered under it, that map gets both
     * listeners, is merged with the previous map when mergeCurrent is true, and becomes cacheMap.
     * Otherwise a fresh empty map is registered under the name and its load is started, and the
     * previous map is not carried over.
     */
    private void switchCurrent(String filename, boolean mergeCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            if (mergeCurrent) {
                if (this.cacheMap != null) {
                    // Merging a map into itself is skipped.
                    if (cacheMap != this.cacheMap) {
                        cacheMap.merge(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * The argument must be non-null, as its length is read first. Choosing the same file does
     * nothing. Choosing a file when none was set merges the current items into the new map.
     * Otherwise the old map is registered and saved under the old name before switching without a
     * merge.
     */
    public void setCurrentFile(String currentFile) {
        if (currentFile.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (currentFile.equals(this.currentFile)) {
                return;
            }
            if (this.currentFile == null || this.currentFile.length() <= 0) {
                switchCurrent(currentFile, true);
                return;
            }
            putCacheMap(this.currentFile, cacheMap);
            saveCache(this.currentFile);
        }
        switchCurrent(currentFile, false);
    }

    private boolean hasChanged() {
        // Example: a change at 1000 ms after a save at 900 ms gives true; a save at 1200 ms gives
        // false again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the current map into the map registered under another file, adopts the result as the
     * current map under currentFile, then deletes that file, flags it not-found and drops its
     * registry entry. Example: current "b" with map B, loaded "old" with map O: O.merge(B) runs,
     * "b" then maps to O and "old" is removed.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap != null) {
            if (cacheMap != null) {
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = internalStatusListener;
                if (cacheMap != this.cacheMap) {
                    if (this.cacheMap != null) {
                        cacheMap.merge(this.cacheMap);
                    }
                }
                this.cacheMap = cacheMap;
                putCacheMap(currentFile, this.cacheMap);
            }
        } else {
            return false;
        }
        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs through FileDeleteTask and its result is not used.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                }
            });
            deleteTask.execute(path);
        }
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
        return true;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, as
     * setCurrentFile does with the old name before switching.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Called after each status broadcast when it is non-null.
     */
    private CacheLoader.StatusListener statusListener;
    
    /* package */ void broadcastDownloading(String filename, String path) {
        // All broadcasts go through LocalBroadcastManager, so they stay in this process. They
        // carry CATEGORY_DEFAULT, which the receivers' filters also list.
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, filename);
        downloadingIntent.putExtra(EXTRA_TO_PATH, path); 
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /* package */ void broadcastDownloaded(String filename, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, filename);
        downloadedIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /* package */ void broadcastDeleted(String filename, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, filename);
        deletedIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /* package */ void broadcastError(String file, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        errorIntent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /* package */ void reportError() {
        // A generic error without a message; EXTRA_FILE is set to "" so receivers always find the
        // extra.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /* package */ void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /* package */ void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Attached to every map that becomes current. Each status change marks the map as changed, so
     * the next onDownloadFinished or onDestroy saves it, and announces the new status with the
     * URI.
     */
    private CacheLoader.StatusListener internalStatusListener = new CacheLoader.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            markChanged();
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Reports the result of file deletions that AudioCacheMap performs itself, as a deleted
     * broadcast or an error naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Requires a non-empty cache file name, key and path. The downloader's extras, such as
     * autoplay and its PendingIntent, are copied first, then the three values are set on top so
     * they override any copied entries with the same keys.
     */
    private void startUpdater(String filename, String key, String path, Intent parent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (parent != null) {
            updaterIntent.putExtras(parent.getExtras());
        }
        updaterIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.renlavik.radiopetrecere2016.extra.KEY", key);
        updaterIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    // API --------------------------------------------------------------------
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared EMPTY instance is replaced with a fresh one
        // before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renlavik.radiopetrecere2016.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save or load guard left from earlier, so the first request after
                // creation is not dropped.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renlavik.radiopetrecere2016.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks; with START_NOT_STICKY the system
        // does not restart a killed service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // starting the service is all this action does
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to currentFile; if both are empty, startSaver receives an empty name and
            // does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // For downloads the URI travels in EXTRA_FROM_URI rather than EXTRA_FILENAME.
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(filename, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(filename);
        }
        // The service is not recreated by the system after being killed while this command is
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, then the saving and loading guards are cleared.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver =null;
        }
        // Runs while cacheMap is still set, because the save reads it; afterwards the listeners
        // are detached so the map no longer calls into this destroyed service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // NETWORK ------------------------------------------------------------------------

    public boolean enqueueDownload(String filename) {
        // A plain download with no overwrite and no autoplay.
        return download(filename, false, false, null);
    }

    public void cancelDownload(String filename) {
        if (cacheMap == null) {
            return;
        }
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Only items that are queued or downloading are cancelled. The CANCEL intent names
        // currentFile as its owning cache, so the resulting CANCELLED broadcast counts as one for
        // the current cache.
        CacheItem.CacheState status = cacheMap.getStatus(filename);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, filename);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(downloadIntent);
        }
    }

    public boolean download(final String filename, final boolean overwrite,
                            final boolean autoplay, PendingIntent onAutoplay) {
        // A URI already tracked returns true without touching activeCount or the notification.
        if (isQueued(filename)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each path below that does not queue a download calls onDownloadFinished, which balances
        // this increment and may end the foreground state again.
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null) {
            onDownloadFinished();
            return false;
        }
        if (filename == null || filename.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // A cached item counts only if its file still exists on disk; otherwise it is downloaded
        // again.
        if (!overwrite && cacheMap.isCached(filename)) {
            String path = cacheMap.getPath(filename);
            if (new File(path).exists()) {
                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, filename);
                downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(downloadingIntent);
                onDownloadFinished();
                return true;
            }
        }
        // Without a network, false is returned and the item's status is left unchanged.
        boolean canDownload = NetworkState.isAvailable();
        if (!canDownload) {
            onDownloadFinished();
            return false;
        }
        // The status becomes QUEUED before the directory is created and a target path is assigned,
        // so the path sent to FileDownloader is the one stored in the map.
        cacheMap.setStatus(filename, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String toPath = cacheMap.createPath(filename);
        cacheMap.setPath(filename, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, filename);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(filename));
        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (onAutoplay != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onAutoplay);
        }
        // Always false here, whatever the caller asked for.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        // HTML responses are listed as unacceptable, and the Accept header above asks for audio
        // types.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.renlavik.radiopetrecere2016.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // Tracking starts after the downloader is asked to run, so the later result broadcasts end
        // this download.
        addQueued(filename);
        return true;
    }
    
    /**
     * Updates for a missing map are ignored.
     */
    public void setProgress(String file, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }

    /**
     * With no map, CacheItem.empty() is returned rather than null.
     */
    public CacheItem getCacheItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        } else {
            return false;
        }
    }

    public boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        } else {
            return false;
        }
    }

    public String getPath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        } else {
            return "";
        }
    }

    /** Where a cache entry's file name (CacheItem.fileName) lies. */
    public String getFilePath(String fileName) {
        // Uses the directory from AudioCacheMap.getDirectory(), not the current map's instance
        // directory.
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    public void setCached(String filename, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(filename, cached);
        }
    }

    public void setStatus(String filename, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * The name must be non-null, as its length is read first. Names flagged not-found and the
     * current file are skipped; other names are loaded as merge loads, which
     * AudioCacheLoaderReceiver merges into the current map before deleting the file.
     */
    public void requestLoad(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound) {
            if (!filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the name is empty or the item is not cached. Otherwise
     * it returns true. With an empty path nothing changes; a missing file is marked uncached and
     * READY at once without a broadcast; an existing file is deleted asynchronously.
     */
    public boolean deleteDownload(final String filename) {
        if (cacheMap == null) {
            return false;
        }
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (!cacheMap.isCached(filename)) {
            return false;
        }
        final String path = cacheMap.getPath(filename);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        // Runs after the background delete completes; only a successful delete
                        // marks the item uncached and READY and broadcasts the deletion.
                        if (success) {
                            cacheMap.setCached(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastError(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                return true;
            } else {
                cacheMap.setCached(filename, false);
                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                return true;
            }
        } else {
            return true;
        }
    }
}
