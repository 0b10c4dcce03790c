/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports their outcomes as local broadcasts whose actions start with
 * ACTION_PLAYLIST_BROADCAST. Each step records a PlaylistStatus in the status field and in shared
 * preferences, so the static isLoadingOrExpanding-style queries can read progress from any context
 * without a service instance. A successfully loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so those need a prior load or setCurrentPlaylist
 * call to have anything to work on. A cancel intent is caught in onStartCommand on the main
 * thread, where it sets flags that the worker checks around its load and expand steps.
 */
package com.renlavik.radiopetrecere2016;

import android.app.AlarmManager;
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
 * IntentService queues incoming intents and handles them in order on one worker thread, so the
 * volatile fields below are shared between that thread and onStartCommand/onDestroy on the main
 * thread.
 */
public class Radio118754_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.";
    /**
     * Shared preferences file that holds the single "STATUS" key written by setStatus and read by
     * readStatus.
     */
    private final static String PREFS_NAME = "com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager";
    /**
     * Prefix of the intents this service accepts; ACTION_PLAYLIST_BROADCAST prefixes the ones it
     * sends out.
     */
    public final static String ACTION_PLAYLIST_ACTION = ACTION_PREFIX + "action.";
    public final static String ACTION_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PLAYLIST_ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PLAYLIST_ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLIST_ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLIST_ACTION + "CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PLAYLIST_BROADCAST + "ERROR";

    public final static String EXTRA_PREFIX = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Age limit in milliseconds for a saved playlist; 0 or a negative value turns the age check in
     * loadPlaylist off.
     */
    public final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read by the expand action; an absent extra reads as 0.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which IntentService destroys whenever
     * its queue runs empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast put its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; a newly created service instance starts with
     * it false.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel work that is still in progress on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Radio118754_PlaylistManager() {
        // The name passed to IntentService is given to its worker thread.
        super("Radio118754_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; the max age of 0 makes loadPlaylist accept
     * the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent( final Context context, final String filename ) {

        final Intent intent = new Intent( ACTION_LOAD, null, context, Radio118754_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE, 0L );

        return intent;
    }

    /**
     * Returns null when the saved file is stale, missing or unreadable, or when the loader has
     * failed or been cancelled. Each of these cases except the last two leaves a matching
     * status.
     */
    private Playlist loadPlaylist( final String filename, final long maxAge ) {

        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving meanwhile can mark this loader
        // cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if ( playlistLoader != null ) {
            try {
                // Time is taken before the load, so the age is measured from the start of loading.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load( this, filename );

                if ( !playlistLoader.hasFailed() && !playlistLoader.isCancelled() ) {
                    // a positive max age rejects saved playlists that are older (or dated in the future)
                    final long playlistAge = currentTime - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a playlist saved 90,000,000 ms before
                    // currentTime gives age 90,000,000 > maxAge, so STALE is set and null is
                    // returned; a maxAge of 0 skips the whole test.
                    if ( ( maxAge > 0 ) && (( playlistAge < 0) || ( playlistAge > maxAge )) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = playlistLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the playlist here; the LOADED broadcast is
                        // sent later by onHandleIntent.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored string goes through valueOf, which
     * matches because setStatus always stores a PlaylistStatus name().
     */
    static PlaylistStatus readStatus( final ContextWrapper context ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, 0 );

        if ( settings != null ) {
            if ( settings.contains( "STATUS" ) ) {
                status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that the expand and save actions read.
     */
    static void setCurrentPlaylist( final Playlist playlist ) {

        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist fails at once; otherwise the playlist is wrapped
     * in a loader and written, and an IOException leaves saved false so the same ERROR_SAVING
     * status and error broadcast follow.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {

        boolean saved = false;

        if ( "".equals( filename ) || ( playlist == null ) || ( filename == null ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            // Stored in playlistLoader while status is SAVING, which keeps onDestroy from marking
            // this loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader( playlist );

            if ( playlistLoader != null ) {
                try {
                    playlistLoader.save( this, filename );
                    saved = true;
                    setStatus( PlaylistStatus.SAVED );

                    final Intent intent = new Intent();
                    intent.setAction( ACTION_PLAYLIST_SAVED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( Radio118754_PlaylistManager.EXTRA_FILENAME, filename );

                    broadcastManager.sendBroadcast( intent );
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }


            if ( !saved ) {
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    /**
     * The field is set first and the preference then written with commit, which writes
     * synchronously, so the stored value is in place before the worker goes on to the next step.
     */
    private void setStatus( final PlaylistStatus status ) {

        this.status = status;

        final SharedPreferences settings = getSharedPreferences( PREFS_NAME, 0 );

        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failing status first, because the broadcast carries the current status name;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError( final String filename, final String playlistId ) {

        final Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status rather than the field, so they work from any
     * context while no service instance exists.
     */
    static boolean isExpanding( final ContextWrapper context ) {

        final PlaylistStatus status = readStatus( context );

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context ) {

        final PlaylistStatus status = readStatus( context );

        return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( final ContextWrapper context ) {

        final PlaylistStatus status = readStatus( context );

        return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast goes through this manager, so onCreate must run before onHandleIntent,
        // as the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {

        // A running or pending loader is marked cancelled unless a save is in progress; an active
        // expander is cancelled in every case.
        if ( ( status != PlaylistStatus.SAVING ) && ( playlistLoader != null ) && ( playlistLoader.isRunning() || playlistLoader.isPending() ) ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ( ( playlistExpander != null ) && ( playlistExpander.isRunning() || playlistExpander.isPending() ) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {

        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // An absent max age defaults to one day in milliseconds; intents from
                // createLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY );

                if ( ( filename == null ) || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } else {
                    // A null result without cancellation leads to the NOT_LOADED broadcast
                    // carrying loadPlaylist's status, STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader failed without throwing.
                    final Playlist playlist = loadPlaylist( filename, maxAge );

                    // && binds tighter than ||, so there are three separate cancel conditions: the
                    // cancel flag, a cancelled loader, or a cancelled expander.
                    if ( cancelled || ( playlistLoader != null ) && playlistLoader.isCancelled() || ( playlistExpander != null ) && playlistExpander.isCancelled() ) {
                        // Checked after loading returns, so a cancel overrides even a successful
                        // load and currentPlaylist is left unchanged.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else {
                        if ( playlist != null ) {

                            if ( playlist != null ) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction( ACTION_PLAYLIST_LOADED );
                                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcast.putExtra( EXTRA_FILENAME, filename );
                                broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                                broadcastManager.sendBroadcast( broadcast );
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcast.putExtra( EXTRA_STATUS, status.name() );
                            broadcast.putExtra( EXTRA_FILENAME, filename );

                            broadcastManager.sendBroadcast( broadcast );
                        }
                    }
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                // EXPANDING is set before the null check, so a missing current playlist ends in
                // ERROR_EXPANDING with neither filename nor id in the error broadcast.
                setStatus( PlaylistStatus.EXPANDING );
                final Playlist playlist = currentPlaylist;

                if ( playlist != null ) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes the empty-string test, so with the save flag set,
                    // savePlaylist is called with null and reports ERROR_SAVING.
                    final boolean saveFile = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    Playlist newPlaylist = null;
                    // The cancel flag is checked before any building; cancelling returns early
                    // with CANCELLED_EXPANDING.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    } else if ( playlist != null ) {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            playlistExpander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
                            if ( playlistExpander != null ) {
                                // Each resource-id extra must name a string-array resource; an
                                // extra left at its default of 0 names none, and getStringArray
                                // then throws Resources.NotFoundException.
                                final String[] files = resources.getStringArray( filesResId );
                                final String[] titles = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descriptionsResId );
                                final String[] trackTypes = resources.getStringArray( trackTypesResId );
                                // These lines carry source, version, API version and timestamp over from
                                // the current playlist. Id and name go through the constructor.
                                playlistExpander.source = playlist.source;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.version = playlist.version;
                                playlistExpander.apiVersion = playlist.apiVersion;
                                playlistExpander.timestamp = playlist.timestamp;
                                newPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Expander cancellation is checked after building and takes precedence over a
                    // built playlist.
                    if ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( newPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( playlist );

                        if ( newPlaylist != null ) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces currentPlaylist, so a later save
                            // action writes it.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );

                            broadcastManager.sendBroadcast( broadcast );
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or the save error.
                        if ( saveFile ) {
                            savePlaylist( newPlaylist, filename );

                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                // The flag is set before the loader and expander are touched, so the worker's
                // cancel checks see it even if neither object exists yet.
                cancelled = true;
                if ( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels any loader or expander
                // still running.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
