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
 * IntentService handles one queued intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. That is why the fields they share are volatile. The status is
 * mirrored into shared preferences so the static readers can check it without binding to the
 * service.
 */
public class Radio118937_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	//The current status; it is also stored in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so it outlives each service instance. The service stops when its queue
	 * empties, and the next request creates a new instance.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX =
			Radio118937_PlaylistManager.class.getPackage().getName() + ".Radio118937.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			Radio118937_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	//How the service knows about cancellations and shutdown requests:
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	//This is what a client listens for to know that a playlist was saved. We
	//may have been called to save the loaded playlist or, if a new playlist
	//was expanded and saved, the expanded playlist.
	public static final String ACT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	//This broadcast is sent on any significant error. It carries the
	//EXTRA_STATUS extra.
	public static final String ACT_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * The value is 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent lacks
	 * the age extra; createLoadIntent always sends 0.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
	/**
	 * Builds an Intent with ACTION_LOAD. The only necessary Extra is the name
	 * of the playlist, which is placed in EXTRA_FILENAME. An age of zero
	 * indicates that the playlist may be of any age (thus not being reloaded
	 * unnecessarily) is inserted.
	 */
	static Intent createLoadIntent( Context appContext, String filename )
	{
		// The intent names this class explicitly, so it is delivered to this service only.
		Intent loadIntent =
				new Intent( ACTION_LOAD,
									null,
						    		appContext,
						    		Radio118937_PlaylistManager.class );
		loadIntent.putExtra( EXTRA_FILENAME, filename );
		//An age of zero indicates no time limit:
		loadIntent.putExtra( EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L );
		
		return loadIntent;
	}
	
	/**
	 * Loads a playlist from a file, unless it is older than the given age.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private Playlist loadPlaylist( String filename, long maxPlaylistAgeMillisecs )
	{	
		long playlistTimeStamp;
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
    	if( playlistLoader == null )
    	{
    		return playlist;
    	}

    	try
    	{
    		long currentTimeMillis = System.currentTimeMillis();
    		playlistLoader.load( this, filename );
    		// A cancelled or failed load returns null and leaves the status as the caller set it.
    		if( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
    		{
    			return playlist;
    		}
    		playlistTimeStamp = playlistLoader.timestamp;
    		long millisecsSinceLastUpdate = currentTimeMillis - playlistTimeStamp;
    		// A max age of zero or less accepts any age. A timestamp in the future gives a
    		// negative difference and counts as stale. For example, with a max age of 86,400,000
    		// and a file saved 90,000,000 ms ago, the result is STALE and null.
    		if( maxPlaylistAgeMillisecs <= 0L ||
    			( millisecsSinceLastUpdate >= 0L  &&
    			  millisecsSinceLastUpdate <= maxPlaylistAgeMillisecs ) )
    		{
    			playlist = playlistLoader.getPlaylist( this );
    			this.setStatus( PlaylistStatus.FRESH );
    			AudioService.onPlaylistLoaded( playlist );
    		}
    		else
    		{
    			//It's stale
    			this.setStatus( PlaylistStatus.STALE );

    		}	
    	}
    	catch( FileNotFoundException fnf )
    	{
    		this.setStatus( PlaylistStatus.NOT_FOUND );
    	}
    	catch( IOException ioe )
    	{
    		ioe.printStackTrace();
    		this.setStatus( PlaylistStatus.ERROR_LOADING );
    	}
			
		return playlist;
	}
	
	/**
	 * This returns UNKNOWN when no status was ever stored. The file name and key must match
	 * setStatus. valueOf throws if the stored text is not a current constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctxtWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences pl_prefs =
				ctxtWrapper.getSharedPreferences( "com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager", MODE_PRIVATE );
		if( pl_prefs != null )
		{
			if( pl_prefs.contains( "STATUS" ) )
			{
				status = PlaylistStatus.valueOf( pl_prefs.getString( "STATUS", //default value
																	PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Radio118937_PlaylistManager()
	{
		super( "Radio118937_PlaylistManager" );
	}
	
	/**
	 * This replaces the shared playlist with no synchronization against a running expansion.
	 */
	static void setLoadedPlaylist( Playlist playlist )
	{
		Radio118937_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Examines the stored service status.
	 * @param ctxtWrapper A context that is a ContextWrapper.
	 * @return True if the service is processing a playlist-expansion request.
	 */
	static boolean isExpanding( ContextWrapper ctxtWrapper )
	{
		return ( readStatus( ctxtWrapper ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		// A null playlist or a null or empty name writes nothing and reports ERROR_SAVING.
		if( playlist == null || fileName == null || "".equals( fileName ) )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( fileName, null );
			return;
		}
		
		this.setStatus( PlaylistStatus.SAVING );
		// The loader is kept in the field so a cancel or onDestroy can flag it during the save.
		playlistLoader = new Playlist.PlaylistLoader( playlist );
    	if( playlistLoader == null )
    	{
    		return;
    	}
		try
		{
			playlistLoader.save( this, fileName );
			this.setStatus( PlaylistStatus.SAVED );
			
			Intent broadcast = new Intent();
			broadcast.setAction( ACT_PLAYLIST_SAVED );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra( EXTRA_FILENAME, fileName );
			broadcastManager.sendBroadcast( broadcast );
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( fileName, null );
		}
	}
	
	private void broadcastError( String fileName, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( ACT_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// This reads the current status, so callers set the status before calling this.
		broadcast.putExtra( EXTRA_STATUS, this.status.name() );
		if( fileName != null )
		{
			broadcast.putExtra( EXTRA_FILENAME, fileName );
		}
		if( playlistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Gives other classes direct access to the loaded playlist.
	 *  
	 * @return The most recently loaded or expanded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}	

	/**
	 * @return true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper ctxtWrapper )
	{
		PlaylistStatus status = readStatus( ctxtWrapper );

		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * @return true if the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding( ContextWrapper ctxtWrapper )
	{
		PlaylistStatus status = readStatus( ctxtWrapper );

		return( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING );
	}

	/**
	 * commit() writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		final SharedPreferences pl_prefs =
				this.getSharedPreferences( "com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager", MODE_PRIVATE );
		if( pl_prefs != null )
		{
			SharedPreferences.Editor editor = pl_prefs.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
    	// A load is flagged cancelled on destroy. This is skipped while the status is SAVING, so a
    	// save in progress is not marked cancelled.
    	if( status != PlaylistStatus.SAVING && this.playlistLoader != null &&
    		( this.playlistLoader.isRunning() || this.playlistLoader.isPending() ) )
    	{
    		this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if( this.playlistExpander != null &&
    		( this.playlistExpander.isRunning() || this.playlistExpander.isPending() ) )
    	{
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
	}

	/**
	 * Looks after loading, expanding and saving a playlist.
	 * Intents with action ACTION_LOAD supply the filename in the EXTRA_FILENAME
	 * extra. If loading succeeds, an ACT_PLAYLIST_LOADED broadcast is issued. If
	 * it fails, an ACT_PLAYLIST_NOT_LOADED broadcast comes with an extra
	 * EXTRA_STATUS indicating the problem and an EXTRA_FILENAME designating the
	 * file whose load was requested. A cancelled load or a missing filename
	 * causes an ACT_ERROR broadcast.
	 * Intents with action ACTION_EXPAND are passed the resource IDs of the
	 * string arrays specifying the playlist to be expanded as well as the
	 * filename to which it is to be saved if saving is requested. An
	 * ACT_PLAYLIST_EXPANDED broadcast is issued on success, an ACT_ERROR
	 * broadcast otherwise.
	 * Intents with action ACTION_SAVE save the loaded playlist to the given
	 * filename, issuing an ACT_PLAYLIST_SAVED broadcast when finished, or
	 * ACT_ERROR if there was an error.
	 */
	@Override
	@SuppressWarnings("ResultOfMethodCallIgnored")
	protected void onHandleIntent( Intent intent )
	{
		// A null intent is ignored.
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				Playlist playlist = null;

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without this extra the 24-hour default applies; 0 means any age.
				long maxPlaylistAgeMillisecs =
						intent.getLongExtra( EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
											 DEFAULT_MAX_PLAYLIST_AGE_MILLISECS );
				if( filename != null && !"".equals( filename ) )
				{
					playlist = loadPlaylist( filename, maxPlaylistAgeMillisecs );

					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// mid-load still leads to CANCELLED_LOADING. In that case loadedPlaylist is
					// not replaced.
					if( this.cancelled ||
						( playlistLoader != null && playlistLoader.isCancelled() ) ||
						( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null);

					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							//A playlist was loaded
							//General broadcast of success in loading into our app
							Intent broadcast = new Intent();
							broadcast.setAction( ACT_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							//For direct access:
							loadedPlaylist = playlist;
							broadcast.putExtra( EXTRA_FILENAME, filename );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
					}
					else
					{
						// EXTRA_STATUS here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction( ACT_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( EXTRA_STATUS, this.status.name() );
						broadcast.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( broadcast );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				boolean performSave = false;

				this.setStatus( PlaylistStatus.EXPANDING );
				
				// The static field is read once, so the whole expansion uses one playlist even if
				// setLoadedPlaylist runs meanwhile.
				Playlist loadedPlaylist = Radio118937_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;
				if( loadedPlaylist == null )
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
				else
				{
					String playlistId = loadedPlaylist.id;
					// Each resource extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename disables saving. A null filename with the save flag still
					// reaches savePlaylist, which reports ERROR_SAVING.
					performSave =
							( "".equals( filename ) ) ?
								false :
								(intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));
	
					if( this.cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, loadedPlaylist.id );
						return;
					}
					else if( loadedPlaylist != null )
					{
						Resources resources = this.getResources();
						if( resources != null )
						{
							playlistExpander =
									new Playlist.PlaylistBuilder( loadedPlaylist.id,
												   				  loadedPlaylist.name );
							if( playlistExpander != null )
							{
								String[] filesIds = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] mediaTypes = resources.getStringArray( typesResId );
								//We need to give it these properties of the loaded playlist
								playlistExpander.version = loadedPlaylist.version;
								playlistExpander.apiVersion = loadedPlaylist.apiVersion;
								playlistExpander.timestamp = loadedPlaylist.timestamp;
								playlistExpander.source = loadedPlaylist.source;
								playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
								expandedPlaylist =
									playlistExpander.addTracks( filesIds, titles,
											   		    descriptions, mediaTypes ).
											   	     build();
							}
						}
					}
	
					// The builder's cancel flag wins even if build() returned a playlist.
					if( playlistExpander != null && playlistExpander.isCancelled() )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistId );
					}
					else if( expandedPlaylist != null )
					{
						//A playlist was expanded
						this.setStatus( PlaylistStatus.EXPANDED );
						//Tell the audio service
						AudioService.onPlaylistExpanded( loadedPlaylist /* old playlist */ );
						if( expandedPlaylist != null )
						{
							//General broadcast of success in expanding
							Intent br = new Intent();
							br.setAction( ACT_PLAYLIST_EXPANDED );
							br.addCategory( Intent.CATEGORY_DEFAULT );
							//For direct access:
							Radio118937_PlaylistManager.loadedPlaylist = expandedPlaylist;
							br.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( br );
						}
						if( performSave )
						{
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, playlistId );
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when nothing is loaded.
				this.setStatus( PlaylistStatus.SAVING );
				savePlaylist( Radio118937_PlaylistManager.loadedPlaylist,
								intent.getStringExtra( EXTRA_FILENAME ) );
				//savePlaylist broadcasts ACT_PLAYLIST_SAVED or ACT_ERROR.
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				//Cancellation is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand( final Intent intent, int flags, int startId )
    {
        // A cancel is acted on here, on the main thread, before queueing. Otherwise it would wait
        // behind the request it is meant to stop. cancelled is never reset, but a new instance
        // starts false.
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
        	this.cancelled = true;

        	if( this.playlistLoader != null )
        	{
	        	this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if( this.playlistExpander != null )
        	{
	        	this.playlistExpander.cancel();
        	}
        	// Stopping the service also ends the worker thread.
        	this.stopSelf();
        }

        // CANCEL intents are still queued here, and onHandleIntent treats them as a no-op.
        return super.onStartCommand( intent, flags, startId );
    }
}
