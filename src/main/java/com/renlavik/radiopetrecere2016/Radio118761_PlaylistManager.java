/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each step records a PlaylistStatus in private
 * shared preferences, which other components poll through readStatus and the isXxx helpers. A load
 * reads a named file with a PlaylistLoader, keeps it only if it is young enough, and stores it in
 * the static currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources
 * with a PlaylistBuilder and may then save it, and a save writes currentPlaylist to a file. Cancel
 * is handled in onStartCommand on the main thread, so it can flag the loader and builder while
 * onHandleIntent is still busy.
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

public class Radio118761_PlaylistManager extends IntentService {
	/**
	 * Root of every action and broadcast name, and through PREFS_NAME also the name of the shared
	 * preferences file that holds the status.
	 */
	private static final String PACKAGE_NAME =
			"com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager";
	private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".";
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}
	/**
	 * 24 h = 86,400,000 ms. It is used only when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS;
	 * createLoadIntent always sends 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	private static final String PREFS_NAME = PACKAGE_NAME;
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PACKAGE_PREFIX =
			PACKAGE_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PACKAGE_PREFIX + "ERROR";
	// Extras use a shorter prefix than actions and broadcasts
	public static final String EXTRA_PREFIX =
			"com.renlavik.radiopetrecere2016.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Static so the playlist outlives a single intent and a single service instance within the
	 * process. EXPAND and SAVE read it, and setCurrentPlaylist and getCurrentPlaylist share it
	 * with other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus committed; broadcastError and the NOT_LOADED broadcast send
	 * this field, not a parameter.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save and kept as a field so that onStartCommand and onDestroy
	 * can reach the loader while it is still working.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio118761_PlaylistManager.ACTION_LOAD, null,
				context, Radio118761_PlaylistManager.class);
		intent.putExtra(Radio118761_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio118761_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because it reads the committed preference,
	 * any context in the app can call it, whether or not the service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLIST_STATUS_KEY)) {
				status = Enum.valueOf(PlaylistStatus.class, settings.getString(PLAYLIST_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * commit() writes synchronously, so a readStatus from another thread that runs right after
	 * this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	public Radio118761_PlaylistManager() {
		super("Radio118761_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While SAVING, the loader is the object writing the file, so its state is left as is; in
		// any other status a running or pending loader is marked CANCELLED. The builder is
		// cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isRunning() || fileLoader.isPending()) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued for the worker.
	 * For CANCEL it sets the flag and cancels the current loader and builder so the work in
	 * progress can notice, then stops the service. The cancel intent is still passed to super and
	 * reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename ends the load with ERROR_LOADING; the error
				// broadcast then has no filename extra when the filename was null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation flag turns the result into CANCELLED_LOADING, even when a
					// playlist came back. This includes the service flag, the loader's state or a
					// builder left over from an earlier expand, and currentPlaylist is then left
					// unchanged.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result leaves status as STALE, NOT_FOUND or ERROR_LOADING. It
						// stays LOADING when the loader reported failure without throwing.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can fetch the playlist
								// with getCurrentPlaylist when they handle it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = originalPlaylist.id;
					// The four ids must name string arrays in this app's resources. They are read
					// below and passed to addTracks as files, titles, descriptions and track
					// types, in that order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation seen before building returns early with CANCELLED_EXPANDING and
					// no builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
									originalPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying these fields keeps the original's version, API version,
								// timestamp, source and owner, so only the track list differs in
								// the expanded playlist.
								expander.version = originalPlaylist.version;
								expander.apiVersion = originalPlaylist.apiVersion;
								expander.timestamp = originalPlaylist.timestamp;
								expander.source = originalPlaylist.source;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Outcomes are checked in order: builder cancelled, then nothing built, then
					// success.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist here means a following SAVE writes the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same worker call, so status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at this moment; a null playlist or a
				// null or empty filename ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * The local status holds only the exception outcomes and is applied after the try, while FRESH
	 * and STALE are set directly. Age is start time minus the loader's timestamp. With a max of
	 * 86,400,000 and a file stamped 2 h before the start, the age is 7,200,000, so the result is
	 * FRESH. A timestamp later than the start gives a negative age and STALE, unless maxAgeMillis
	 * is 0 or less, which accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus status = null;
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before load() so the time spent reading the file does not count toward the
				// playlist's age.
				long startTimestamp = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
					long timestamp = startTimestamp - fileLoader.timestamp;
					if ((maxAgeMillis <= 0L)
							|| ((timestamp >= 0L) && (timestamp <= maxAgeMillis))) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
		}
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}
	/**
	 * Succeeds only when save() returns without an IOException. The new loader wraps the playlist
	 * and becomes fileLoader, so onDestroy and CANCEL act on the writer. Every failure, including
	 * bad arguments, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Reads the status field, so callers set the status first. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE will use without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, not the service field, so they reflect the last
	 * status any instance committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
