/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time. It
 * reports progress two ways: a status persisted in private SharedPreferences, and local
 * broadcasts. A LOAD reads a file and, if it is fresh enough, stores the result in the static
 * loadedPlaylist and passes it to AudioService. An EXPAND takes that stored playlist as a
 * skeleton, adds tracks from four string-array resources, stores the result back and may then save
 * it. A CANCEL is caught in onStartCommand and flags the current loader and expander;
 * onHandleIntent checks these flags after each long step.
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

public class Radio118767_PlaylistManager extends IntentService {
	// IntentService handles its intents one at a time on a separate worker thread.
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each EXPAND and kept afterwards, so onStartCommand and onDestroy can cancel the
	 * latest one.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Replaced by each load and each save, so a CANCEL reaches whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	// Playlist instance shared with the UI within this process
	private static Playlist loadedPlaylist;
	
	private final static String sClassName = Radio118767_PlaylistManager.class.getSimpleName();
	private final static String sPackagePrefix = "com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must both use
	 * the constants below.
	 */
	private final static String sExtraPrefix = "com.renlavik.radiopetrecere2016.PlaylistManager.";
	/**
	 * Names the preferences file whose "STATUS" key setStatus writes and readStatus reads.
	 */
	private final static String sSharedPrefsTag = "com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager";
	
	private class IntentName {
		static final String LOAD	= sPackagePrefix + "action.LOAD";
		static final String EXPAND	= sPackagePrefix + "action.EXPAND";
		static final String SAVE	= sPackagePrefix + "action.SAVE";
		static final String CANCEL = sPackagePrefix + "action.CANCEL";
	}
	
	private class BroadcastName {
		static final String BASE_BROADCAST	= sPackagePrefix + "broadcast"; 
		static final String ERROR			= BASE_BROADCAST + ".ERROR";
		static final String PLAYLIST_LOADED		= BASE_BROADCAST + ".PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED	= BASE_BROADCAST + ".PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_SAVED		= BASE_BROADCAST + ".PLAYLIST_SAVED";
		static final String PLAYLIST_EXPANDED	= BASE_BROADCAST + ".PLAYLIST_EXPANDED";
	}
	
	private class Extra {
		static final String MAX_AGE_MILLISECS = sExtraPrefix + "extra.MAX_AGE_MILLISECS";
		static final String STATUS	= sExtraPrefix + "extra.STATUS";		
		static final String FILENAME = sExtraPrefix + "extra.FILENAME";
		static final String PLAYLIST_ID = sExtraPrefix + "extra.PLAYLIST_ID";
		/**
		 * The four resource ids default to 0 when absent, so an EXPAND intent must carry all of
		 * them for getStringArray to find arrays.
		 */
		static final String STATIC_FILES_ID	= sExtraPrefix + "extra.FILES_RES_ID";
		static final String STATIC_TITLES_ID = sExtraPrefix + "extra.TITLES_RES_ID";
		static final String STATIC_DESCRIPTIONS_ID = sExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
		static final String STATIC_TRACK_TYPES_ID	= sExtraPrefix + "extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = sExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	}	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio118767_PlaylistManager() {
		super(sClassName);
	}
	
	/**
	 * maxAge is 0 here, which turns off the age check in loadPlaylist, so any readable file is
	 * accepted; the 24-hour default in onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio118767_PlaylistManager.IntentName.LOAD,
				                   null, context, Radio118767_PlaylistManager.class);
		intent.putExtra(Radio118767_PlaylistManager.Extra.FILENAME, filename);
		long maxAge = 0;
		intent.putExtra(Radio118767_PlaylistManager.Extra.MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Radio118767_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is passed to valueOf,
	 * which throws if it matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getSharedPrefsTag(),
																			Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String nameOfStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(nameOfStatus);
		}	
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers without a service instance can
	 * poll it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	private static String getSharedPrefsTag() {
		return sSharedPrefsTag;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent, which every broadcast path depends on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// A CANCEL intent is handled here right away, before any queued intents
	// reach onHandleIntent().
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio118767_PlaylistManager.IntentName.CANCEL.equals(action)) {
				// Setting the flag before stopSelf means code still running on the worker thread
				// sees the cancellation when it checks this.cancelled.
				cancelled = true;
				// Cancel any operation in progress
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and it reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any operation in progress here
		if (this.status != PlaylistStatus.SAVING) {
			// A playlist being saved is left to finish so its data is not lost
			if (this.loader != null) {
				// Only a loader that has not finished is marked, so a completed load keeps its
				// final state.
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {		
		Playlist playlist = null;
		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (IntentName.LOAD.equals(action)) {
			// Persisted before any work, so isLoadingOrExpanding is true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(Extra.FILENAME);
			// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day).
			long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// A null filename is left out of the ERROR broadcast; an empty one is sent as "".
				broadcastError(filename, null);
				return;
			}
			
			// Checked after loadPlaylist returns, so a cancellation that arrives mid-load turns
			// even a returned playlist into CANCELLED_LOADING.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							   || (this.expander != null && this.expander.isCancelled())) {
				// The loading operation has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (playlist != null) {
					// The UI may or may not still be listening for the broadcast, so
					// the playlist is also kept where onResume() can pick it up.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BroadcastName.PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(Extra.FILENAME, filename);
						broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
						// The local Broadcast never leaves the app.
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// The STATUS extra carries the reason set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastName.PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
					broadcast.putExtra(Extra.STATUS, this.status.name());
					broadcast.putExtra(Extra.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} // end of handling of LOAD intent
		else if (IntentName.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Reads the shared static once, so the rest of the expansion works on one snapshot
			// even if another caller replaces it.
			Playlist skeletonPlaylist = loadedPlaylist;
			
			if (skeletonPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = skeletonPlaylist.id;
						
			int staticFilesResourceId = intent.getIntExtra(Extra.STATIC_FILES_ID, 0);
			int staticTitlesResourceId = intent.getIntExtra(Extra.STATIC_TITLES_ID, 0);
			int staticDescriptionsResourceId = intent.getIntExtra(Extra.STATIC_DESCRIPTIONS_ID, 0);
			int staticTrackTypesResourceId = intent.getIntExtra(Extra.STATIC_TRACK_TYPES_ID, 0);

			// A missing FILENAME gives null, which passes the empty-string test below, so a
			// requested save then ends in savePlaylist's ERROR_SAVING branch.
			String filename = intent.getStringExtra(Extra.FILENAME);

			// Save the expanded playlist only when asked to and the filename is not empty
			boolean saveAfterExpanding =
					!"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedSkeleton = null;

			// A CANCEL that arrived before this point stops the work before any resources are
			// read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError( null,  skeletonPlaylist.id);
				return;
			}
			else if (skeletonPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder takes only id and name; the other metadata is copied from the
					// skeleton just below.
					this.expander = new Playlist.PlaylistBuilder( skeletonPlaylist.id,
								                       skeletonPlaylist.name);
					if (this.expander != null) {
						String[] staticFiles = res.getStringArray(staticFilesResourceId);
						String[] staticTitles = res.getStringArray(staticTitlesResourceId);
						String[] staticDescriptions = res.getStringArray(staticDescriptionsResourceId);
						String[] staticTrackTypes = res.getStringArray(staticTrackTypesResourceId);

						// Copy the additional data of the skeleton playlist into the expander
						this.expander.version 		= skeletonPlaylist.version;
						this.expander.apiVersion = skeletonPlaylist.apiVersion;
						this.expander.timestamp= skeletonPlaylist.timestamp;
						this.expander.source  = skeletonPlaylist.source;
						this.expander.ownerClassName = skeletonPlaylist.ownerClassName;

						// The four arrays are passed in a fixed order: files, titles,
						// descriptions, track types.
						expandedSkeleton = this.expander.addTracks(staticFiles, staticTitles, staticDescriptions,
				                                           staticTrackTypes).build();
					}
				}
			}
			
			// Checked after build(), so a cancelled expansion throws away its result even when
			// build() returned a playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				// The expanding operation has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError( null,  playlistId);
				return;
			}
						
			if (expandedSkeleton != null) {
				// The status moves to EXPANDED before the save below, which then moves it to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Let AudioService know the skeleton playlist has been expanded.
				AudioService.onPlaylistExpanded(skeletonPlaylist);
					
				if (expandedSkeleton != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastName.PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The UI may or may not still be listening for the broadcast, so
					// the playlist is also kept where onResume() can pick it up.
					loadedPlaylist = expandedSkeleton;
					broadcast.putExtra(Extra.PLAYLIST_ID, expandedSkeleton.id);
					// The local Broadcast never leaves the app.
					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs after the EXPANDED broadcast, so listeners see the expanded
				// playlist before it reaches the file.
				if (saveAfterExpanding) {
					savePlaylist(expandedSkeleton, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError( null,  playlistId);
			}
			
		} // end of handling of EXPAND intent
		else if (IntentName.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(Extra.FILENAME);
			// Saves whatever the static holds, which may be a playlist set through
			// setLoadedPlaylist; if it is null, the result is ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} // end of handling of SAVE intent
		else if (IntentName.CANCEL.equals(action)) {
			// Cancellation is already handled in onStartCommand()
		}
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
	 * through a new loader and broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader means onDestroy finds the save's loader, which it leaves alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);		    		
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastName.PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
					broadcast.putExtra(Extra.FILENAME, filename);
					// The local Broadcast never leaves the app.
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		return;
	}

	/**
	 * Returns the playlist only when the file loads, was not cancelled or failed, and is within
	 * maxAgeMillis; each null path except loader failure or cancellation first sets a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load(), so the time spent reading does not count toward
				// the file's age.
				long whenAttempted = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				// Example: attempted at 1,000,000, timestamp 900,000, so the age is 100,000 ms;
				// with the one-day limit this is fresh.
				long lastModified = loader.timestamp;
				long ageOfPlaylistInMillis = whenAttempted - lastModified;
				// A maxAgeMillis of 0 or less skips the check; a positive limit also rejects a
				// negative age, meaning a timestamp later than the attempt.
				if (maxAgeMillis > 0) {
					if (ageOfPlaylistInMillis < 0 || ageOfPlaylistInMillis > maxAgeMillis) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				Playlist playlist = this.loader.getPlaylist(this);
				// FRESH is set only after getPlaylist() succeeds.
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to AudioService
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
	 * Updates the field first, because broadcastError reads this.status; commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in private Shared Preferences so that only the components
		// of this app can read it.
		SharedPreferences sharedPrefs = getSharedPreferences(getSharedPrefsTag(),
															 Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
		return; 
	}

	/**
	 * Every caller sets the status just before calling, so the STATUS extra holds the outcome
	 * being reported.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BroadcastName.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extra.STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		// The local Broadcast never leaves the app.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gives other classes the prefix used for the action and broadcast names.
	 */
	public static String getPackagePrefix() {
		return sPackagePrefix;
	}


}
