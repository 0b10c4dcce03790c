/*
 * Runs playlist work on the IntentService worker thread. Load-from-file, expand-from-resources and
 * save-to-file requests arrive as intents and are handled one at a time in onHandleIntent, while a
 * cancel request is caught earlier in onStartCommand on the main thread. Each state change goes
 * through setStatus, which keeps the status in a volatile field and also persists it to private
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can query it
 * from elsewhere. The static currentPlaylist holds the latest loaded or expanded playlist, which
 * expand and save then read, and results are reported through local broadcasts carrying filename,
 * playlist id or status extras.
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

public class Radio119123_PlaylistManager extends IntentService
{
	/**
	 * Names both the shared-preferences file that stores the status and the base of every action
	 * and broadcast string below.
	 */
	private static final String PREFS_BASE = "com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String ACTION_PREFIX = PREFS_BASE + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Action and broadcast strings both start with PREFS_BASE plus a dot, so a caller can match
	 * any of them by this prefix.
	 */
	public static String getActionPrefix() { return PREFS_BASE + "."; }

	private static final String BROADCAST_ACTION_PREFIX = PREFS_BASE + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; it mirrors the persisted STATUS preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Extra keys use their own prefix, not PREFS_BASE, so callers must use these constants rather
	 * than building keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The worker thread assigns the current loader and builder, and onStartCommand and onDestroy
	 * read them on the main thread to cancel in-flight work.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by the cancel action and checked after loading and before building in the expand path.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance, which may be destroyed between queued
	 * intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so the handlers depend on onCreate
	 * having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio119123_PlaylistManager() { super("Radio119123_PlaylistManager"); }

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio119123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null for stale, missing, unreadable, cancelled or failed loads. Stale, missing and
	 * I/O errors set their own status, but a cancelled or failed loader leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the load, so the age is measured against the request time rather
				// than the end of a slow read.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long fileAge = now - playlistFile.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day), a timestamp 90,000,000 ms
					// old is stale. A timestamp in the future gives a negative age and is also
					// treated as stale.
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent publishes it
					// and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException ex1) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ex1) { ex1.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, not the field, so it works from any context without the service
	 * instance. It returns UNKNOWN when nothing is stored, and Enum.valueOf throws if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING. Storing the loader in
	 * playlistFile lets onDestroy see it, but onDestroy skips cancelling while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field first, then commits synchronously, so a readStatus call elsewhere sees the
	 * new value once this returns. The blocking write lands on the worker thread for calls from
	 * onHandleIntent.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left to finish, but a load is marked cancelled, and a pending or
		// running expansion is cancelled regardless of status.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Persisted before the filename check, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24*60*60*1000 = 86,400,000 ms (one day) when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel flag (the service's own, the loader's or the builder's) turns the outcome
			// into CANCELLED_LOADING, even if a playlist was read.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. It is
			// still LOADING when the loader failed or was cancelled without an exception.
			if (loadedPlaylist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (loadedPlaylist == null) return;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced only on success and before the broadcast, so receivers calling
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot, so a concurrent setCurrentPlaylist cannot swap the source
			// partway through.
			final Playlist srcPlaylist = currentPlaylist;
			if (srcPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = srcPlaylist.id;
			Playlist expandedPlaylist = null;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs the flag set and a filename other than the empty string. A null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// The single-pass loop lets each break jump to the result checks with expandedPlaylist
			// still null, which ends in ERROR_EXPANDING.
			do
			{
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				Resources resources = getResources();
				if (resources == null) break;
				// Kept in a field so the cancel action or onDestroy can cancel this build from the
				// main thread.
				playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
				if (playlistExpander == null) break;
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// Carries over the source's version, api version, timestamp and source into the
				// expanded playlist.
				playlistExpander.version = srcPlaylist.version;
				playlistExpander.apiVersion = srcPlaylist.apiVersion;
				playlistExpander.timestamp = srcPlaylist.timestamp;
				playlistExpander.source = srcPlaylist.source;
				playlistExpander.ownerClassName = srcPlaylist.ownerClassName;
				expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			} while (false);
			// Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the source playlist, before currentPlaylist is replaced by the
			// expanded one.
			AudioService.onPlaylistExpanded(srcPlaylist);
			if (expandedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Runs after the expanded broadcast, and savePlaylist's SAVED or ERROR_SAVING status
			// then overwrites EXPANDED.
			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds when this queued intent is handled, not when it
			// was sent.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, unlike the queued onHandleIntent, so cancel
	 * takes effect while the worker is busy. The cancel intent is still passed to super, which
	 * queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = ((intent != null) ? intent.getAction() : null);
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
