/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts. onHandleIntent picks the job from the intent action and runs it on the
 * IntentService worker thread, while onStartCommand handles CANCEL at once by flagging the job and
 * the active loader or builder. Each step's status is kept in a volatile field and in shared
 * preferences, so the static getters can read it without a service instance. The loaded or
 * expanded playlist is held in a static field that other components read through
 * getCurrentPlaylist.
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

public class Radio118755_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set from onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives this service instance; replaced on every successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader of the latest load or save, so that cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    public Radio118755_PlaylistManager() {
        super("Radio118755_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the staleness check in loadPlaylist, so a load started by
     * this intent accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.LOAD",
                null, context, Radio118755_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return "com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is not cancelled, so a save in progress can still finish when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, so CANCEL can reach a
     * job that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which cancels any pending builder
            // again.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on to the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // sets it to 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24L*60L*60L*1000L); // One day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation takes precedence over the result, so a playlist loaded just before a
            // cancel is thrown away.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
            // ERROR_LOADING, or LOADING when the loader itself reported failure or cancellation.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so that receivers calling getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            Playlist expandedPlaylist = null;
            String filename = "";
            boolean saveAfterExpanding = false;
            // Expanding always works on the static current playlist, so a LOAD must have succeeded
            // first.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            filesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME");
            // A missing filename also passes this test, because "".equals(null) is false;
            // savePlaylist then rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            // Only the flag is checked here, because the builder for this run does not exist yet.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                expandedPlaylist = expandPlaylist(
                        playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // The builder can be cancelled from onStartCommand while expandPlaylist runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                broadcastExpanded(playlist, expandedPlaylist);
                // Saving happens after the EXPANDED broadcast, so receivers first see EXPANDED and
                // then SAVING and SAVED, or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current, which may be null; savePlaylist turns that into
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns null on cancellation, failure, staleness or I/O error, and sets the matching status
     * in each case except cancellation and loader failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long playlistAgeMillisecs = now - loader.timestamp;
                // With maxAgeMillisecs of 86400000 (one day), a playlist stamped 90000000 ms ago
                // is stale, and so is one stamped in the future, which gives a negative age.
                if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L ||
                        playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The four resource ids must name string arrays; with the default 0 from a missing extra,
     * getStringArray has no resource to find.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Carries over the source playlist's metadata so that the expanded copy keeps its
                // id, name, version and timestamp.
                expander.version = playlist.version;
                expander.apiVersion = playlist.apiVersion;
                expander.timestamp = playlist.timestamp;
                expander.source = playlist.source;
                expander.ownerClassName = playlist.ownerClassName;
                // The arrays are handed to the builder as they are; matching their lengths and
                // order is left to the builder.
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    private void broadcastExpanded(Playlist previousPlaylist, Playlist expandedPlaylist) {
        // The audio service gets the playlist as it was before expansion, even when
        // expandedPlaylist is null.
        AudioService.onPlaylistExpanded(previousPlaylist);
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, as on load, so receivers read the expanded playlist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }


    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load-time loader with one wrapping the playlist; since the status is now
        // SAVING, onDestroy will not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status extra is read from the field at the time of the call, so callers must set the
     * status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS",
                status.name() );
        if (fileName != null) {
            broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                   fileName );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves code inside this instance, while the preference copy is what the static
     * getStatus reads; commit writes synchronously, so the value is stored before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
                "com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
