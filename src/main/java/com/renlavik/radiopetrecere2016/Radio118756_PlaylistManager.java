/*
 * Runs playlist loading, expanding and saving as queued background requests, records each step's
 * status in shared preferences so other components can query it through the static helpers, and
 * reports outcomes as local broadcasts. A load reads a file through a loader, checks the file's
 * age and, on success, makes the result the process-wide current playlist. An expand copies the
 * current playlist's settings into a builder, appends tracks from four string-array resources,
 * replaces the current playlist and can then save it. Cancel requests skip the queue:
 * onStartCommand sets a flag and cancels the running loader or builder, and onHandleIntent checks
 * those flags once the work returns.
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

public class Radio118756_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.";
    private static final String ACTION_LOAD = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.EXPAND";
    /**
     * Handled on the main thread in onStartCommand rather than as queued work.
     */
    private static final String ACTION_CANCEL = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.SAVE";
 
    // Broadcast intents
    private static final String ACTION_PLAYLIST_LOADED = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String ACTION_ERROR = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILENAME = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, a load uses MAX_PLAYLIST_AGE_MILLISECS; createLoadIntent sets it
     * to 0 to accept any age.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids are read with a default of 0 when the extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Saving after an expand happens only when this is true and the filename is not the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus enum name, taken from the status field when the broadcast is built.
     */
    private static final String EXTRA_STATUS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";

    // Constants
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
    /**
     * The status is stored under STATUS_PREFERENCE as the enum's name(), so it survives after the
     * service stops.
     */
    private static final String PREFERENCES_NAME = "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    // The current playlist instance.
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status set; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the latest load or save, kept in a field so a cancel or onDestroy can mark it
     * CANCELLED while it works.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Builder for the expand in progress, kept so a cancel or onDestroy can call cancel() on it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Obtained in onCreate, before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio118756_PlaylistManager() {
        super("Radio118756_PlaylistManager");
    }

    /**
     * Method for getting a load Intent without dispatching it.
     * @param context The context the intent should be set in
     * @param filename The playlist filename
     * @return An intent for the playlist manager to load the specified file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        // Setting the class makes the intent explicit, so it starts this service whatever the
        // action is.
        intent.setClass(context, Radio118756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L); // 0L disables the max file age
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; the stored name is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This check and the two after it read the persisted status, so they report the last step
     * recorded even when no service instance is running.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with the callers of
     * these accessors.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Writes the same field that a successful load or expand overwrites.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Must run before broadcastError, which copies this.status into the broadcast; commit() writes
     * synchronously, so the stored status is updated before the method returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Needs the service context, so it is fetched here rather than in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader that is saving is left alone, so a save in progress can finish; only a pending
        // or running load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING &&
            null != playlistFile &&
            (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (null != playlistExpander &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Stops an expand that is still pending or running.
            playlistExpander.cancel();
        }

        // Cancelling comes before the superclass teardown.
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel acts at once instead
        // of waiting behind the job being handled.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                // stopSelf() with no start id stops the service even if other requests are queued,
                // and onDestroy then runs.
                stopSelf();
            }
        }
        // Cancel intents are still passed on, so they reach onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so load, expand and save never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_PLAYLIST_AGE_MILLISECS);
                // Rejected before any loader is created; the error broadcast has no filename extra
                // when the filename is null.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null on a missing, stale, failed or cancelled load, leaving the reason
                // in status.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING and replaces whatever status loadPlaylist recorded.
                if (cancelled ||
                    (null != playlistFile && playlistFile.isCancelled()) ||
                    (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // EXTRA_STATUS tells why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at the time; savePlaylist sets the status again or
                // reports ERROR_SAVING if there is no playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later setCurrentPlaylist cannot change which playlist this
                // expand works on.
                Playlist playlistToExpand = currentPlaylist;
                if (null != playlistToExpand) {
                    // Kept so the error broadcasts below can name the playlist.
                    String errorPlaylistId = playlistToExpand.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The filename is read even when no save is requested.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                    Playlist finishedPlaylist = null;

                    // Checked before building starts, so a cancel that arrived earlier skips the
                    // resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (null != playlistToExpand) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Assigned to the field before the build so onStartCommand and
                            // onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (null != playlistExpander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the playlist's settings over into the builder.
                                playlistExpander.version = playlistToExpand.version;
                                playlistExpander.apiVersion = playlistToExpand.apiVersion;
                                playlistExpander.timestamp = playlistToExpand.timestamp;
                                playlistExpander.source = playlistToExpand.source;
                                playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                finishedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (null != playlistExpander && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                    else if (null != finishedPlaylist){
                        // Expanding is done
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before the expand, not finishedPlaylist.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (null != finishedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            currentPlaylist = finishedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finishedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(finishedPlaylist, filename);
                        }
                    }
                    else { // playlist wasn't expanded because of an error or a cancel
                        // Reached when getResources() gave null or the builder produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                }
                else {
                    // There was no current playlist, so the error has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist file specified.
     * @param filename The name of the playlist file.
     * @param maxAgeMillis The maximum allowed age for the playlist.
     * @return A loaded Playlist, or null, if something went wrong during loading or the loaded
     * version is older than the specified maximum age.
     */
    private Playlist loadPlaylist(String filename,
                                  final long maxAgeMillis) {
        // Stored in the shared field so a cancel can mark this load while load() runs.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != playlistFile) {
            try {
                // Taken before load(), so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, with the 86,400,000 ms default, an age of 90,000,000 ms is
                    // STALE; a timestamp later than now gives a negative age, which is also STALE
                    // unless the age check is off.
                    long ageMillis = now - playlistFile.timestamp;
                    // A max age of 0 or less disables the age check.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh, successfully loaded playlist is passed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException loadingException) {
                loadingException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the status was set to FRESH above.
        return playlist;
    }



    /**
     * Shared by the SAVE action and save-after-expand; any missing input ends with ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile with a loader that wraps the playlist; because the status is
        // SAVING, onDestroy leaves it running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (null == playlistFile) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            // SAVED is recorded before the broadcast, so receivers that query the status see it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Copies the current status into the broadcast, so each caller sets the failure status first;
     * null arguments are simply left out.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared start of every action and broadcast name.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
}
