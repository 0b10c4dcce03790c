package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a
 * background thread. The playlist status is kept in shared preferences so it can be
 * queried after the UI context has been destroyed and recreated.
 * <p/>
 * We also have a static global "currentPlaylist" which ensures only one
 * valid playlist is maintained/reused when the activity is recreated.
 */
public class Radio118753_PlaylistManager extends IntentService {

/*
 * **********************************************************************************
 * Common
 * **********************************************************************************
 */

    private static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.";

    /**
     * Actions and broadcasts share ACTION_PREFIX, but extras use their own fixed keys, so senders
     * and receivers must use these constants rather than rebuild the strings.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the persisted status under the key "STATUS"; getStatus() and
     * setStatus() must agree on both names.
     */
    protected static final String PLAYLIST_MANAGER_PREFS = "com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager";

    public static final String EXTRA_FILES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";

    /**
     * Passes 0 as the max age so the staleness check is skipped; without that extra, ACTION_LOAD
     * falls back to one day (24 × 60 × 60 × 1000 = 86400000 ms).
     */
    static Intent createLoadIntent(Context ctx, String apiVersionPlaylistFile) {
        Intent load = new Intent(ACTION_LOAD, null, ctx, Radio118753_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, apiVersionPlaylistFile);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no maximum age: the loaded playlist is never stale

        return load;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand() and onDestroy() read these on the main thread while
     * onHandleIntent() replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist() after the service stops.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once CANCEL arrives every later intent handled by this instance
     * sees it; a new instance starts at false.
     */
    private volatile boolean cancelled;

    /**
     * Constructs an IntentService called "Radio118753_PlaylistManager" to handle action intents in the worker
     * thread.
     */
    public Radio118753_PlaylistManager() {
        super("Radio118753_PlaylistManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent() runs intents one
            // at a time, so a queued CANCEL would only arrive after the load or expand it meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // kill the service - clean up later in onDestroy()
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super and is queued, so onHandleIntent() receives it too
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // NOTE: SAVE has to run to completion
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // stop the loader as we're going away
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, a running builder is cancelled even while SAVING.
        if (builder != null &&
                (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link Service#onStartCommand}
     *               for details.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        // assume any playlist actions can be performed in this thread
        // as PlaylistManager always gets run as separate background Service
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                long maxAge;
                String apiVersionPlaylistFile;
                // Set before the work starts so isLoadingOrExpanding() reports LOADING to other
                // components while this runs.
                setStatus(PlaylistStatus.LOADING);
                final Playlist playlist;
                apiVersionPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name is never passed to the loader; it is reported as
                // ERROR_LOADING instead.
                if (apiVersionPlaylistFile != null && !"".equals(apiVersionPlaylistFile)) {
                    playlist = loadPlaylist(apiVersionPlaylistFile, maxAge);
                    // Any of the three cancel signals counts, since CANCEL may arrive before,
                    // during or after the loader runs.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Load was cancelled: send CANCELLED error message
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(apiVersionPlaylistFile, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastPlaylistLoaded = new Intent();
                                broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // store our loaded playlist in the local static global
                                currentPlaylist = playlist;
                                broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, apiVersionPlaylistFile);
                                broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastPlaylistLoaded);
                            }
                        } else {
                            Intent broadcastPlaylistNotLoaded = new Intent();
                            broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist() left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported failure
                            // without throwing.
                            broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, apiVersionPlaylistFile);
                            localBroadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(apiVersionPlaylistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the assignment below names the
                // class explicitly.
                final Playlist currentPlaylist = Radio118753_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist;
                    String expandedPlaylistId = currentPlaylist.id;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String playlistFilename;  // only needed if going to save playlist after expanding
                    boolean doSave;
                    // Callers must supply all four array ids; the default 0 is not a valid
                    // resource id.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    doSave = false;
                    // An empty name turns saving off, but a missing (null) name still reads the
                    // flag, and savePlaylist() then reports ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expanding started skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, expandedPlaylistId);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Use Playlist ID as our expanded Playlist ID
                            this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.builder != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the existing playlist's settings into the builder
                                this.builder.version = currentPlaylist.version;
                                this.builder.apiVersion = currentPlaylist.apiVersion;
                                this.builder.timestamp = currentPlaylist.timestamp;
                                this.builder.source = currentPlaylist.source;
                                this.builder.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = this.builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (this.builder != null && this.builder.isCancelled()) {
                        // Expand was cancelled: send CANCELLED error message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, expandedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the static is replaced below, so it is
                            // handed the playlist held before expansion.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null) {
                                Intent broadcastPlaylistExpanded = new Intent();
                                broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio118753_PlaylistManager.currentPlaylist = playlist;
                                broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastPlaylistExpanded);
                            }
                            // Saving happens after the expanded broadcast, and savePlaylist()
                            // moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(playlist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, expandedPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist;
                String apiVersionPlaylistFile;
                // SAVING keeps onDestroy() from cancelling the loader, so a save runs to
                // completion.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist to the given file
                playlist = Radio118753_PlaylistManager.getCurrentPlaylist();
                apiVersionPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, apiVersionPlaylistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the given playlist file and deserializes it, returning the resulting playlist.
     *
     * @param playlistFilename playlist file name
     * @param maxPlaylistAgeMillisecs maximum age of the playlist, 0 or less for no limit
     * @return the newly loaded playlist or null if the playlist is stale or did not load correctly.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed; the
        // status records which case occurred.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so time spent loading is not counted toward the playlist's
                // age.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadEndTime = loader.timestamp;
                    // E.g. start 1000000000 and timestamp 999000000 give an age of 1000000 ms,
                    // about 17 minutes, which is fresh under the one-day default.
                    final long timeSinceLoadMillisecs = loadStartTime - loadEndTime;
                    // detect if the playlist is too old
                    if (maxPlaylistAgeMillisecs > 0 && (timeSinceLoadMillisecs < 0 || timeSinceLoadMillisecs > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on this worker thread, after the status is
                        // already FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // Must stay before the IOException catch, since FileNotFoundException is its
                // subclass; the separate status lets callers tell a missing file from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field, so during a save onDestroy() sees this loader, and the SAVING
     * status stops it from being cancelled.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        Intent broadcastPlaylistSaved;
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // create our loader for this playlist
                loader = new Playlist.PlaylistLoader(playlist);
                // save playlist to internal storage cache
                if (loader != null) {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved = new Intent();
                    broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(broadcastPlaylistSaved);
                }
                // Success returns here; every other path, including an IOException, falls through
                // to ERROR_SAVING.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // Also reached for a null playlist or a null or empty filename, without touching the
        // loader.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Reads the persisted status, so it works without a running service. valueOf() throws for a
     * name that is not in the enum, so renaming a constant breaks values already stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PLAYLIST_MANAGER_STATUS = "STATUS";
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) savingOrExpanding = true;
        return savingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) expanding = true;
        return expanding;
    }

    // persists the status so it can be queried through getStatus()
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras; the preferences copy is what getStatus() reads.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus() call made after this returns
                // sees the new value; this runs off the main thread.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before, so callers must call setStatus() first.
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * Changes only the shared playlist; the persisted status is left as it was.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
