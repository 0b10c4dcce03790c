/*
 * Runs playlist load, expand, save and cancel requests for the app on the IntentService worker
 * thread, one queued intent at a time, and reports each outcome as a local broadcast. Progress is
 * written to both the status field and SharedPreferences, so other components can query it through
 * the static getStatus helpers without binding to the service. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which callers read and set directly. An expand request only
 * works after a load or setCurrentPlaylist has supplied a playlist. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks once its load or
 * build returns.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio118934_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers; the service
     * replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    // playlist manager actions
    private static final String ACTION_BASE = "com.renlavik.radiopetrecere2016.Radio118934.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // broadcast actions
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    // status and preference names
    private static final String PREFS_NAME = "com.renlavik.radiopetrecere2016.Radio118934.PlaylistManager";
    /**
     * Key under which the status enum's name is stored, so getStatus can restore it with valueOf.
     */
    private static final String STATUS = "STATUS";

    /**
     * Reads the persisted status rather than the service's field, so it works from any context
     * even when the service is not running; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            if (settings.contains(STATUS))
                s = PlaylistStatus.valueOf(settings.getString(STATUS, s.name()));
        }

        return s;
    }
    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * True only for LOADING or EXPANDING; UNKNOWN and every finished or error state give false.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    /**
     * Request actions and broadcast actions both start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    // extra intent keys
    private static final String EXTRA_BASE = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, used as the load age limit when a request
     * carries no max-age extra.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the shown code sets it only to true and never back.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status, read by the broadcast helpers and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so a cancel from the main thread sees the loader or builder that the worker thread
     * is currently using.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    // client creates this intent using this helper method and sends it to start this service
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent in = new Intent(ACTION_LOAD, null, context, Radio118934_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return in;
    }

    // broadcast when playlist is loaded
    private void broadcastLoaded(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    // broadcast when the playlist could not be loaded
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    // broadcast when playlist is expanded from resource strings
    private void broadcastExpanded(String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    // broadcast when saving is completed
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    // broadcast when an error occurs or the user requests a cancel
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates the field and commits it synchronously, so any getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        } // settings
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
     * anything. Storing the wrapping loader in the shared loader field while the status is SAVING
     * is what makes onDestroy leave an in-progress save alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from the write ends as ERROR_SAVING with an error broadcast; on
            // success a SAVED broadcast is sent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist

    // return loaded playlist, null on failure
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null for a missing file, an IO error, a cancelled or still running loader, or a
        // stale file; only the FRESH path returns a playlist.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // a cancelled or still running loader yields no playlist
            if (loader.isCancelled() || loader.isRunning())
                return null;
            long loadedAt = loader.timestamp;
            long age = now - loadedAt;

            // Example: with a limit of 86,400,000 and a saved timestamp 90,000,000 ms before now,
            // age exceeds the limit, giving STALE and null; a timestamp later than now gives a
            // negative age and is also treated as stale.
            if ((maxAgeMillisecs > 0) &&
                    ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist here, before the caller stores it in
            // currentPlaylist or broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // NOT_FOUND to be told apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    } // loadPlaylist

    public Radio118934_PlaylistManager() {
        super("Radio118934_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    } // onCreate

    @Override
    public void onDestroy() {
        // A saving loader is skipped so that an in-progress save is not marked cancelled; any
        // other running or pending loader is flagged CANCELLED, and a running or pending builder
        // is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        } // loader

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        } // expander

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only if the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the load returns, so a cancel during loading is
                // reported as CANCELLED_LOADING and currentPlaylist is not replaced, even if a
                // playlist was read.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    currentPlaylist = playlist;
                    broadcastLoaded(filename, playlist.id);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                String oldId = oldPlaylist.id;

                // Missing resource ids default to 0 and are passed unchanged to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra flag is true and the filename is not the
                // empty string; a null filename passes this test and then leads savePlaylist to
                // report ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(saveAsFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources r = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);

                    return;
                } else if ((oldPlaylist != null) &&
                        ((r = getResources()) != null)) {
                    // The builder takes the old playlist's id and name, so the expanded playlist
                    // is broadcast under the same id that clients already hold.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // The builder is seeded with the existing playlist's metadata before
                        // the tracks are added.
                        expander.version = oldPlaylist.version;
                        expander.apiVersion = oldPlaylist.apiVersion;
                        expander.timestamp = oldPlaylist.timestamp;
                        expander.source = oldPlaylist.source;
                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                } // oldPlaylist

                // Catches a cancel that arrived while the tracks were being added or built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);

                    return;
                }

                // expansion failed
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);

                    return;
                }

                // AudioService is given the old playlist while currentPlaylist still refers to it,
                // and the new one is swapped in afterwards.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(oldPlaylist);

                currentPlaylist = playlist;
                broadcastExpanded(playlist.id);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveAsFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist runs, so a null currentPlaylist or a missing
                // filename still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        } // intent
    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker's queue, so a cancel
        // reaches the task that is running instead of waiting its turn. The cancel intent is still
        // passed to super and queued, but onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            } // loader

            if (expander != null) {
                expander.cancel();
            } // expander

            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or builder still running.
            stopSelf();
        } // intent

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
} // Radio118934_PlaylistManager
