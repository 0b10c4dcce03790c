/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds tracks for the loaded playlist from four
 * string-array resources, and SAVE writes the loaded playlist to a file, with results sent as
 * local broadcasts. Status is kept both in the volatile field and in private shared preferences,
 * so the static helpers can read it without a service instance. LOAD fills a static playlist field
 * that EXPAND reads and replaces and SAVE writes out. CANCEL acts in onStartCommand on the main
 * thread, cancelling whatever loader or expander is current.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Action = LOAD, EXPAND, SAVE, CANCEL
 */
public class Radio118784_PlaylistManager extends IntentService {
    /**
     * Keys of the extras read from request intents and put on result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";

    /**
     * Shared prefix of every action and broadcast name; it also yields the preferences file name
     * in PREFS.
     */
    private static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118784.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions, sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
     * in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preference key holding the name of the current PlaylistStatus constant.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /** Default maximum age of locally-stored playlist file before it's declared "stale".
        Currently set to 1 day. */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Drops the prefix's trailing dot, because lastIndexOf('.') finds its last character, so the
     * file name is com.renlavik.radiopetrecere2016.Radio118784.PlaylistManager.
     */
    private static final String PREFS = ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf('.'));
    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none was ever
     * written; the stored string must be an exact PlaylistStatus constant name, since Enum.valueOf
     * throws on anything else. Mode 0 opens the same private file that setStatus commits to.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks go through the persisted status, so callers outside the service can use them;
     * each returns true only for the constants it lists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The playlist is held statically, so it outlives any one service instance, and
     * setLoadedPlaylist lets code outside the service replace it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }
    private static Playlist loadedPlaylist = null;
    /**
     * status, loader, expander and cancelled are volatile because onStartCommand and onDestroy
     * read or write them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load, save and expansion; cancellation acts on whichever instance is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers broadcast without
     * a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio118784_PlaylistManager() {
        super("Radio118784_PlaylistManager");
    }

    /** Start this service to perform an immediate playlist load. */
    static Intent createLoadIntent(Context context, String filenameXml) {
        // The long 0 turns the staleness check off, since loadPlaylist compares ages only when
        // maxAgeMillis > 0; it must be a long so getLongExtra reads it instead of returning the
        // one-day default.
        Intent loadPlaylistIntent = new Intent(Radio118784_PlaylistManager.ACTION_LOAD, null,
                context, Radio118784_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Radio118784_PlaylistManager.EXTRA_FILENAME, filenameXml);
        loadPlaylistIntent.putExtra(Radio118784_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }


    /**
     * Returns the playlist only when the load finished, was neither cancelled nor failed, and
     * passed the age check; that path alone sets FRESH and tells AudioService. A stale file gives
     * STALE, a missing one NOT_FOUND and other IO errors ERROR_LOADING, each with a null result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        PlaylistStatus status;
        try {
            long loadStartedAt = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without touching status, which stays LOADING
            // as set by onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            // Age is measured from when the load began. With the one-day default of 86,400,000 ms,
            // a file stamped two days earlier has age 172,800,000, above the limit, so it is
            // STALE; a timestamp later than the start gives a negative age and is stale too.
            long playlistAgeMillis = (loadStartedAt - loader.timestamp);
            if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a loader wrapping the playlist and reports SAVED with
     * the filename, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // prep loader
        this.loader = new Playlist.PlaylistLoader(pl);
        // The new loader becomes the current one, so a CANCEL arriving now sets its state, while
        // onDestroy leaves it alone as long as status is SAVING.
        if (this.loader == null) return;
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }// catch

    }

    /**
     * Updates the field first so a following broadcastError reports this status, then commits
     * synchronously so readStatus elsewhere sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * Carries the current status name, which is why callers set the error status before calling;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is underway, marks a pending or running loader as cancelled, and in every case
     * cancels a pending or running expander, so work in flight stops when the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }// onDestroy

    /**
     * LOAD, EXPAND and SAVE each set a status first and report by broadcast; a null intent or a
     * CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist from playlist filename

                // report status change
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent passes 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                // validate
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename fails with ERROR_LOADING before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                Playlist pl = loadPlaylist(filename, maxAgeMillis);

                // cancelled?
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
                        || (this.expander != null && this.expander.isCancelled())) {
                    // A cancel seen on the flag, the loader or the expander overrides the load
                    // result, so even a playlist that did load reports CANCELLED_LOADING and is
                    // not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null) {
                    // success loading
                    if (pl != null) {
                        // broadcast success
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = pl;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                } else {
                    // Failed to load playlist; notify interested receivers.
                    Intent resultIntent = new Intent();
                    // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or LOADING when the loader failed without an exception.
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                // expand archive play-list into an actual playlist

                // report status change
                setStatus(PlaylistStatus.EXPANDING);

                // Reference the playlist that is currently loaded in memory
                Playlist archivePlaylist = loadedPlaylist;
                // EXPAND works on the playlist left by an earlier LOAD; with none, it ends in
                // ERROR_EXPANDING.
                if (archivePlaylist != null) {
                    String playlistId = archivePlaylist.id;
                    // Ids of the string arrays for files, titles, descriptions and track types;
                    // each is 0 when its extra is absent.
                    int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resId_descrs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = ((!"".equals(filename))) ? intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist actualPlaylist = null;
                    // A CANCEL that arrived before building starts ends the job here, with the
                    // archive's id in the error.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, archivePlaylist.id);
                        return;
                    } else if (archivePlaylist != null) {
                        // expand
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(archivePlaylist.id,
                                archivePlaylist.name);
                            if (this.expander != null) {
                                String[] fileArr = res.getStringArray(resId_files);
                                String[] titleArr = res.getStringArray(resId_titles);
                                String[] descrArr = res.getStringArray(resId_descrs);
                                String[] typesArr = res.getStringArray(resId_trackTypes);
                                // Metadata is copied from the archive so the built playlist keeps
                                // its api version, timestamp, source and version alongside id and
                                // name.
                                expander.apiVersion = archivePlaylist.apiVersion;
                                expander.timestamp = archivePlaylist.timestamp;
                                expander.source = archivePlaylist.source;
                                expander.version = archivePlaylist.version;
                                actualPlaylist = expander.addTracks(fileArr, titleArr, descrArr, typesArr).build();
                            }

                        }
                    }

                    // cancelled?
                    if (this.expander != null && this.expander.isCancelled()) {
                        // A cancel during building is reported with the id captured before
                        // expansion began.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }

                    if (actualPlaylist != null) {
                        // success expanding
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the archive playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(archivePlaylist);
                        // broadcast success
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the archive as the loaded one before
                        // receivers hear of it; a following save then moves status from EXPANDED
                        // to SAVING and on to SAVED or ERROR_SAVING, with a broadcast of its own.
                        loadedPlaylist = actualPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, actualPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);

                        // save the expanded playlist
                        if (doSave)
                            savePlaylist(actualPlaylist, filename);
                    } else {
                        // failed to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }

                } else {
                    // error expanding: playlist to be expanded not found
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so the error carries neither filename nor id.
                    broadcastError((String) null, (String) null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the loaded playlist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is busy: it sets the flag, cancels the current loader and expander, and
     * stops the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight on to the superclass.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (this.expander != null)
                expander.cancel();

            this.stopSelf();
        }

        // Every intent, CANCEL included, still goes to the superclass so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
