/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist. Each request records a status in a field and in private shared preferences,
 * so the static status queries can read it from any component. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error carrying the status name. A cancel request is
 * handled in onStartCommand on the main thread, which flags the running loader and expander for
 * the worker to notice.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio118759_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every request and broadcast action below; getActionPrefix exposes it so receivers
	 * can match the same strings.
	 */
	private static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager" + ".";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on only in onStartCommand; when the same intent later reaches onHandleIntent it
	 * matches no branch and is ignored.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.renlavik.radiopetrecere2016.PlaylistManager" + ".";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Read only for expand requests; saving also needs a filename that is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String PREFERENCES_NAME = "com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and readStatus parses it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand changes these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Radio118759_PlaylistManager()
	{
		// The name given to IntentService names its worker thread; status stays UNKNOWN until the
		// first request sets it.
		super(Radio118759_PlaylistManager.class.getSimpleName());
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio118759_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
	 * unreadable. Only a successful load sets FRESH, notifies AudioService and returns a playlist;
	 * a cancelled or failed load leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus status = null;
		
		if(playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from the start of the
				// request and not after a slow read.
				final long millis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return(null);
				
				final long ageInMillis = millis - playlistLoader.timestamp;
				// Applies only for a positive max age, and a future timestamp also counts as
				// stale. Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
				// which is fresh under one day; a timestamp of 1,200,000 gives -200,000, which is
				// STALE.
				if((maxAgeInMillis > 0) && (ageInMillis < 0 || ageInMillis > maxAgeInMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return(null);
				}
				
				playlist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				return(playlist);
			}
			catch(final FileNotFoundException e)
			{
				// Caught before the wider IOException so that a missing file is reported as
				// NOT_FOUND rather than as a read error.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only after one of the two exceptions, so status is always one of the values
			// set above.
			setStatus(status);
		}
		
		return(playlist);
	}
	
	/**
	 * Reads the status last written by any instance of the service and returns UNKNOWN when
	 * nothing has been stored yet. The static queries below rely on it, so they work without a
	 * running service instance.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
			if(preferences.contains(Radio118759_PlaylistManager.PREF_STATUS))
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return(status);
	}
	
	public static String getActionPrefix()
	{
		return Radio118759_PlaylistManager.ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio118759_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast with the filename. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch(final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus called right afterwards from another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		{
			final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if(preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putString(PREF_STATUS, status.name());
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The status name lets receivers tell which failure or cancellation occurred; filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(Radio118759_PlaylistManager.currentPlaylist);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish. A pending or running expansion is cancelled in every case.
		if(this.status != PlaylistStatus.SAVING)
			if(this.playlistLoader != null)
				if(this.playlistLoader.isPending() || this.playlistLoader.isRunning())
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if(this.playlistExpander != null)
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Each branch records its in-progress status first, so the static queries report LOADING,
	 * EXPANDING or SAVING while the work runs.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and goes straight to ERROR_LOADING and an
				// error broadcast.
				if(sourceFile != null && !"".equals(sourceFile))
				{
					final Playlist playlist = loadPlaylist(sourceFile, maxAgeInMillis);
					
					// Checked before the result, so even a playlist that did load is reported as
					// CANCELLED_LOADING and is not stored.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFile, null);
						
						return;
					}
					
					if((this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFile, null);
						
						return;
					}
					
					if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Radio118759_PlaylistManager.currentPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, sourceFile);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						
						return;
					}
					
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, sourceFile);
					
					this.broadcastManager.sendBroadcast(notLoadedIntent);
					
					return;
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(sourceFile, null);
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist, expansion ends in ERROR_EXPANDING with an error
				// broadcast that carries no id.
				final Playlist playlist = getCurrentPlaylist();
				
				if(playlist != null)
				{
					final String playlistId = playlist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename is not equal to the empty string, so it still enables
					// saving; savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// The builder takes the current playlist's id and name and copies its
							// version, api version, timestamp, source and owner class. It then
							// gets the tracks from the four string arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(this.playlistExpander != null)
							{
								final String[] sourceFileNames = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								this.playlistExpander.version = playlist.version;
								this.playlistExpander.apiVersion = playlist.apiVersion;
								this.playlistExpander.timestamp = playlist.timestamp;
								this.playlistExpander.source = playlist.source;
								this.playlistExpander.ownerClassName = playlist.ownerClassName;
								
								expandedPlaylist = this.playlistExpander
										.addTracks(sourceFileNames, trackTitles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked even when build returned a playlist, so a cancel that arrives during
					// expansion throws the result away.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
					
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before the broadcast,
							// and it is saved afterwards only when the request asked for it.
							Radio118759_PlaylistManager.currentPlaylist = expandedPlaylist;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
						
						return;
					}
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Recording SAVING here also keeps onDestroy from cancelling the loader while the
				// save runs.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still on the worker. Every intent, cancel included, is still handed to
	 * IntentService to queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if(this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if(this.playlistExpander != null)
					this.playlistExpander.cancel();
				
				this.stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
	
}
