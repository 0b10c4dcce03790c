/*
 * Runs playlist work one request at a time on a background worker: loading a playlist file and
 * checking its age, expanding the last loaded playlist with tracks from string-array resources,
 * and saving a playlist to a file. Each outcome is reported through local broadcasts carrying the
 * filename, playlist id or status. The current status is also written to shared preferences, so
 * the static helpers can read it from any context. The static lastPlaylist passes the result of a
 * load on to a later expand or save request. Cancel requests are caught in onStartCommand, so they
 * reach the loader and builder of the job already running.
 */
package com.renlavik.radiopetrecere2016;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.renlavik.radiopetrecere2016.PlaylistStatus.*;

public class Radio118765_PlaylistManager extends IntentService {
	public Radio118765_PlaylistManager() {
		super("Radio118765_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which makes loadPlaylist skip the staleness
	 * check and accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio118765_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Default maximum age, one day in milliseconds, for a load request that carries no age extra.
	 */
	private static final long CACHE_EXPIRE_TIME = AlarmManager.INTERVAL_DAY;
	/**
	 * Set in onCreate and used for every broadcast, so results are delivered only inside this
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.Radio118765.PlaylistManager.";
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Extras use a prefix without the "Radio118765." part.
	private static final String EXTRA_PREFIX = "com.renlavik.radiopetrecere2016.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name is the action prefix with its trailing dot removed.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Shared across requests and with callers: a successful load or expand stores its playlist
	 * here, and expand and save read from it.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Reads the persisted status, so it reflects the latest setStatus call of any instance; a
	 * missing key yields UNKNOWN. setStatus stores name(), so valueOf maps the string back to its
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(final Playlist lastPlaylist) {
		Radio118765_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == SAVING) || (status == EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The current loader and builder are kept in fields so that a cancel request or onDestroy can
	 * stop the job in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status set; the broadcasts read it for their status extra.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit falls back to one day; createLoadIntent passes
				// 0 to turn the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_EXPIRE_TIME);
				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested first, because a cancelled loader makes loadPlaylist
					// return null, which would otherwise be reported as not loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast: Playlist not loaded
						final Intent intentOut = new Intent();
						// A null result without cancellation carries the status that loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
						// why.
						intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						intentOut.putExtra(EXTRA_STATUS, status.name());
						intentOut.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentOut);
					} else {
						// Broadcast: Playlist loaded
						if (playlist != null) {
							final Intent intentOut = new Intent();
							intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							// Published in lastPlaylist so later expand and save requests work on
							// it; receivers get only the filename and id.
							lastPlaylist = playlist;
							intentOut.putExtra(EXTRA_FILENAME, filename);
							intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentOut);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Read once into a local; the rest of this branch uses that reference even if
				// lastPlaylist is replaced.
				final Playlist original = lastPlaylist;
				if (original != null) {
					final String playlistId = original.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Everything but the tracks is copied from the original, so the
							// expanded playlist keeps its id, name, version, API version,
							// timestamp and source.
							builder = new Playlist.PlaylistBuilder(original.id, original.name);
							if (builder != null) {
								final String[] fileStrings = resources.getStringArray(filesResId);
								final String[] titleStrings = resources.getStringArray(titlesResId);
								final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								builder.version = original.version;
								builder.apiVersion = original.apiVersion;
								builder.timestamp = original.timestamp;
								builder.source = original.source;
								expanded = builder.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					// Tested before the null check, so a cancelled builder reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {  // success
						setStatus(EXPANDED);
						// AudioService receives the original playlist here, not the expanded one.
						AudioService.onPlaylistExpanded(original);
						// Broadcast: Playlist expanded
						if (expanded != null) {
							final Intent intentOut = new Intent();
							intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expanded;
							intentOut.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intentOut);
						}
						// Save playlist (optionally).
						if (save) {
							// The status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING, each with its own broadcast.
							savePlaylist(expanded, filename);
						}
					}
				} else {
					// Expanding needs an earlier load or expand to have filled lastPlaylist.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever lastPlaylist holds; if it is null, ERROR_SAVING is broadcast.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader stored in the loader field, so a cancel request can mark
	 * it cancelled, while onDestroy leaves it alone during SAVING.
	 */
	private void savePlaylist(final Playlist saved, final String filename) {
		if ((saved == null) || (filename == null) || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(saved);
			if (loader == null) {
				return;
			}
			try	{
				// SAVED and its broadcast follow only if save returns without throwing an
				// IOException.
				loader.save(this, filename);
				// Broadcast: Playlist saved
				setStatus(SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each request arrives, before it is queued, so a cancel
		// reaches the job the worker is running now instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still running or pending is marked cancelled unless the status is
		// SAVING, so an ongoing save is left untouched.
		if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status extra comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough. Every other
	 * path returns null, most of them setting NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				final long age = time - loader.timestamp;
				// Example: with maxAge at one day (86,400,000 ms), a file stamped 30 hours earlier
				// gives an age of 108,000,000 ms, so the status is STALE and the result null. A
				// future timestamp gives a negative age and is also stale, and maxAge 0 skips the
				// test.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
				// errors.
				setStatus(NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}
}
