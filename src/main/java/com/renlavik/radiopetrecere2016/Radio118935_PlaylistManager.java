/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in SharedPreferences, so the static
 * helpers can read progress from any Context without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and the loaded or expanded
 * playlist is kept in a static field that every request shares.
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
 */
public class Radio118935_PlaylistManager extends IntentService {
    /**
     * Loader and builder of the request in progress; the worker thread writes them, and
     * onStartCommand and onDestroy read them on the main thread to mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL request and never reset, so once it is true every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single request; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any request reaches onHandleIntent; every broadcast in
     * this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio118935_PlaylistManager() {

        super("Radio118935_PlaylistManager");
    }


    static Intent createLoadIntent(Context ctx, String filename)
    {
        // Explicit intent addressed to this class with the LOAD action, so starting a service with
        // it queues a load here.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio118935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,  filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);  // 0 accepts a stored playlist of any age
        return intent;
    }

    // Never broadcasts changes.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns the playlist only when the loader finishes without being cancelled or failing
        // and the age check passes; otherwise it returns null after setting STALE, NOT_FOUND or
        // ERROR_LOADING, except when the loader reports cancel or failure without an exception,
        // which leaves the status as the caller set it.
        long now;
        long age;
        PlaylistStatus errorStatus;

        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // now is taken before load(), so time spent loading is not counted in the age.
                now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    return playlist;
                }

                // Example: with maxAgeMillisecs 86400000, a timestamp 172800000 ms before now
                // gives an age above the limit, and a timestamp 1000 ms after now gives -1000;
                // both count as STALE.
                age = now - storage.timestamp;
                // Non-positive number for maxAgeMillisecs means use any age
                if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                    // stored playlist expired
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only this path sets FRESH and notifies AudioService; the LOADED broadcast is
                // left to onHandleIntent.
                playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here and return null, because playlist is never assigned
            // before the throw.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted under the same file and key, giving UNKNOWN when
     * nothing is stored; valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctxWrap.getSharedPreferences("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String key = "STATUS";
            if (sharedPref.contains(key)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Static fields initialize in textual order and this one is not final, so it must stay above
     * the ACTION_ and BROADCAST_ constants; placed below them, they would begin with the text
     * null.
     */
    private static String keyPrefix = "com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.";
    public static String getKeyPrefix() {
        return keyPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matched with equals in onHandleIntent and onStartCommand; an intent with any other action is
     * ignored.
     */
    private static final String ACTION_LOAD         = keyPrefix + "action.LOAD";
    private static final String ACTION_EXPAND       = keyPrefix + "action.EXPAND";
    private static final String ACTION_SAVE         = keyPrefix + "action.SAVE";
    private static final String ACTION_CANCEL       = keyPrefix + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with the default category; NOT_LOADED and ERROR also
     * carry the status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = keyPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = keyPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = keyPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = keyPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = keyPrefix + "broadcast.ERROR";

    // Extras use a prefix without the "Radio118935." part
    private static final String EXTRA_PREFIX        = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";

    /**
     * EXPAND saves only when this is true and the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * A missing extra gives 0, which is not a valid resource id, so getStringArray throws
     * Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it moves from SAVING to SAVED and broadcasts PLAYLIST_SAVED with the
     * filename, or ends as ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field like a load, but onDestroy does not mark it cancelled while the
        // status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent;
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,  filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                // Send status broadcast
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String key = "STATUS";
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status first; the filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance; because preferences persist, the value can be left from an earlier run.
     */
    static boolean isExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status;
        status = readStatus(ctxWrap);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status;
        status = readStatus(ctxWrap);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status;
        status = readStatus(ctxWrap);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress, so destroying the service
        // does not flag a running save.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMillisecs;

        Playlist playlist;
        // This local shadows the static field of the same name, which is why the code below
        // reaches the field through this.
        Playlist currentPlaylist;
        boolean saveAfter;

        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        Resources resources;
        Intent broadcastIntent;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so only intents built without the extra get the
                // one-day default.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // millisecs in one day by default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first, so a load cancelled after the file was read
                // reports CANCELLED_LOADING and the playlist is not stored as current.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,  filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, for example STALE when the stored
                    // copy was too old.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The local copy of the reference gives the checks and the builder the same
                // playlist.
                currentPlaylist = this.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below can name the playlist that was being
                // expanded.
                String playlistId = currentPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra gives null, which passes this test; savePlaylist then
                // rejects it with ERROR_SAVING.
                saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    resources = getResources();
                    if (resources != null) {
                        // Tracks come from four resource arrays. Id, name and metadata are copied
                        // from the current playlist.
                        builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (builder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            builder.version = currentPlaylist.version;
                            builder.apiVersion = currentPlaylist.apiVersion;
                            builder.timestamp = currentPlaylist.timestamp;
                            builder.source = currentPlaylist.source;
                            builder.ownerClassName = currentPlaylist.ownerClassName;
                            playlist = builder.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                    }
                }

                // Checked after build because onStartCommand can cancel the builder while
                // addTracks and build are still running on this thread.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the playlist as it was before expanding, because the
                    // shared field is replaced only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on SAVE and a later EXPAND work on the expanded playlist.
                        this.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfter) {
                        // savePlaylist moves the status to SAVED or ERROR_SAVING, so the persisted
                        // status no longer reads EXPANDED.
                        savePlaylist(playlist, filename);
                        // savePlaylist takes care of broadcasts
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null shared playlist or a null or empty filename ends as ERROR_SAVING.
                savePlaylist(this.currentPlaylist, filename);
                // savePlaylist takes care of broadcasts
            }
            else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Nothing is done here.
                 * Cancelling is done in onStartCommand.
                 */
            }
        }
    }

    /**
     * Handles cancel intents before they are queued.
     *
     * Sets the cancelled flag, tells the loader and builder to stop
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, while onHandleIntent works through
        // earlier ones on the worker thread, so a cancel can reach a load or expand already in
        // progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // set loader and builder to cancel the work
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
