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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * each outcome by local broadcast. It also persists its status in SharedPreferences, so clients
 * can read it without binding. CANCEL is handled in onStartCommand on the main thread.
 */
public class Radio118769_PlaylistManager extends IntentService {
	/**
	 * The action we define to ask this service to load a playlist.
	 */
	private static final String ACTION_LOAD =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.LOAD";
	/**
	 * The action we define to ask this service to expand the current playlist.
	 */
	private static final String ACTION_EXPAND =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.EXPAND";
	/**
	 * The action we define to ask this service to save the current playlist.
	 */
	private static final String ACTION_SAVE =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.SAVE";
	/**
	 * The action we define to ask this service to cancel its work.
	 */
	private static final String ACTION_CANCEL =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.CANCEL";

	/**
	 * PLAYLIST_LOADED carries the file name and playlist id. PLAYLIST_NOT_LOADED carries the
	 * status and file name. ERROR carries the status plus, when known, the file name or playlist
	 * id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra to use in an intent to tell us the file name of the playlist to
	 * load or save.
	 */
	private static final String EXTRA_FILENAME =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
	/**
	 * The extra to use in an intent to tell us the maximum age of the playlist
	 * that can be loaded
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds a PlaylistStatus constant's name(), not the enum itself.
	 */
	private static final String EXTRA_STATUS =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name of the SharedPreferences this service persists its status into.
	 */
	private static final String PREFERENCES_NAME =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager";

	/**
	 * Obtains an Intent to load a playlist from a file, can be called from other
	 * components.
	 * <p>
	 * To obtain a playlist from this Intent, send it with
	 * {@link Context#startService(Intent)}, listen for local broadcasts with
	 * {@link #BROADCAST_PLAYLIST_LOADED} as the action, and then call
	 * {@link #getCurrentPlaylist()} to obtain the playlist.
	 * @param context the Context to use to create the Intent
	 * @param fileName the name of the file to load
	 * @return a new Intent that can be used to load a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component, so only this service receives the intent.
		Intent result =
			new Intent(ACTION_LOAD, null, context, Radio118769_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, fileName);
		// Send a maxAge of 0, which means: always load, no matter how old
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * The String that prefixes the names of this service's actions and
	 * broadcasts.
	 */
	private static final String PREFERENCES_PREFIX =
		"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.";
	/**
	 * Obtains the prefix shared by the names of this service's actions and
	 * broadcasts
	 * @return the prefix String
	 */
	public static String getPreferencesPrefix() {
		return PREFERENCES_PREFIX;
	}

	/**
	 * This is the current {@link Playlist}. It's set after a playlist has been
	 * loaded or expanded, or through {@link #setCurrentPlaylist(Playlist)}, and
	 * it's what EXPAND and SAVE act upon
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Sets the current playlist, which EXPAND and SAVE act upon
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// An EXPAND already running keeps the playlist it copied when it started, and replaces
		// this value if it succeeds.
		currentPlaylist = playlist;
	}

	/**
	 * Obtains the current playlist
	 * @return the current playlist, may be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The loader used by the last load or save
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	/**
	 * The builder used by the last expansion
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * This boolean is set to "true" by {@link #onStartCommand(Intent,int,int)}
	 * if it received a CANCEL action.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The status this object is currently into; it's also persisted so that
	 * clients can read it
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtains the last persisted status of this service, you need to provide a
	 * ContextWrapper to get the SharedPreferences it's stored into. If none was
	 * persisted, returns {@link PlaylistStatus#UNKNOWN}.
	 * @param contextWrapper the ContextWrapper to use to get this object's
	 *                       status from its persistent home
	 * @return the PlaylistStatus the service is in
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences serviceStatus =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		// Checking contains() first returns UNKNOWN for a missing key. valueOf throws
		// IllegalArgumentException if the stored text is no longer a constant name, for example
		// after renaming an enum constant.
		if (serviceStatus != null && serviceStatus.contains("STATUS"))
			result = PlaylistStatus.valueOf(
				serviceStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		return result;
	}
	/**
	 * Sets our current status and saves it to the {@link SharedPreferences} we
	 * use for that
	 * @param newStatus the status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is set first because broadcastError reads it rather than the stored
		// value.
		status = newStatus;
		SharedPreferences serviceStatus = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (serviceStatus != null) {
			SharedPreferences.Editor editor = serviceStatus.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() blocks until the write is done, so clients polling getStatus see the
				// new status before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * A convenience method to test if this service is currently expanding a
	 * playlist, according to its persisted status
	 * @param contextWrapper the ContextWrapper to use to get this object's
	 *                       status from its persistent home
	 * @return true if the current status of this object is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A convenience method to test if this service is currently loading or
	 * expanding a playlist, according to its persisted status
	 * @param contextWrapper the ContextWrapper to use to get this object's
	 *                       status from its persistent home
	 * @return true if the current status of this object is LOADING or EXPANDING,
	 *         false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	/**
	 * A convenience method to test if this service is currently saving or
	 * expanding a playlist, according to its persisted status
	 * @param contextWrapper the ContextWrapper to use to get this object's
	 *                       status from its persistent home
	 * @return true if the current status of this object is SAVING or EXPANDING,
	 *         false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	/**
	 * The local broadcast manager we use to send broadcasts to listeners
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Constructs a PlaylistManager
	 */
	public Radio118769_PlaylistManager() {
		// The name given to the worker thread.
		super("Radio118769_PlaylistManager");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Picks up a {@link LocalBroadcastManager} for broadcasting messages back
	 * to listeners
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A CANCEL action is handled here right away, so that the work in progress
	 * on the worker thread can be stopped
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread. That
		// is why the flags written here are volatile and checked by the running work.
		if (
			(intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is stopped by writing its state field; the expander has its own
				// cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Intents still queued are dropped. The one already running finishes on the worker
			// thread and sees the flags set above.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If we're not saving and the loader is still working, it gets cancelled.
	 * A working expander gets cancelled too.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than being cut off. Loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (
			(playlistExpander != null) &&
			(playlistExpander.isRunning() || playlistExpander.isPending())
		)
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves a playlist depending on the Intent's action, and
	 * broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L // one day
				);

				Playlist playlist = null;
				// With no file name nothing is loaded, and currentPlaylist is left unchanged.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// If we've been cancelled, or there has been a cancellation
					// while we were running, we only report the cancellation
					if (
						cancelled ||
						(
							(playlistLoader != null) &&
							playlistLoader.isCancelled()
						) ||
						(
							(playlistExpander != null) &&
							playlistExpander.isCancelled()
						)
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
									EXTRA_FILENAME, filename
								);
								broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id
								);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported an error
							// without throwing.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
								EXTRA_STATUS, status.name()
							);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist in the
				// middle of an expansion.
				Playlist localPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				final String localPlaylistId;
				if (localPlaylist != null) {
					// Kept so the broadcasts below can name the playlist even when expansion
					// fails.
					localPlaylistId = localPlaylist.id;

					int category = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int title = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int description = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty file name disables the save. A null file name with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, localPlaylist.id);
						return;
					} else {
						if (localPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder takes the current playlist's id and name.
								// Path, apiVersion, timestamp, version and owner are copied below, so the
								// expanded playlist keeps the same identity.
								playlistExpander = new Playlist.PlaylistBuilder(
									localPlaylist.id,
									localPlaylist.name
								);
								if (playlistExpander != null) {
									// All four array ids must be supplied. The default 0 is not a
									// resource id, and getStringArray throws
									// Resources.NotFoundException for it.
									final String[] files = resources.getStringArray(category);
									final String[] titles = resources.getStringArray(title);
									final String[] descriptions = resources.getStringArray(description);
									final String[] trackTypes = resources.getStringArray(trackType);

									playlistExpander.path =
										localPlaylist.name;
									playlistExpander.apiVersion =
										localPlaylist.apiVersion;
									playlistExpander.timestamp =
										localPlaylist.timestamp;
									playlistExpander.version =
										localPlaylist.version;
									playlistExpander.ownerClassName =
										localPlaylist.ownerClassName;
									expandedPlaylist = playlistExpander.addTracks(
											files, titles, descriptions, trackTypes
									)
									.build();
								}
							}
						}
					}

					// The expander may have been cancelled while it was running
					if (
						(playlistExpander != null) &&
						playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, localPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(localPlaylist);
							
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, for the same reason as after a
								// load.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id
								);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs within this same intent after the EXPANDED broadcast,
							// so the persisted EXPANDED status quickly becomes SAVING, then SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, localPlaylistId);
						}
					}
				} else {
					// There is no current playlist to expand, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist itself reports ERROR_SAVING when currentPlaylist is null.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a {@link Playlist}
	 * @param fileName the name of the file to load the playlist from
	 * @param maxAgeMillis the maximum age of the playlist in milliseconds, 0 or
	 *                     less for any age
	 * @return the playlist loaded, may be null if it wasn't or if it's too old!
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;

		// A new loader per load, kept in a field so onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the playlist's age.
				final long systemTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// On cancellation or a loader error the status stays LOADING and null is returned;
				// onHandleIntent decides what to report.
				if (! (
					playlistLoader.isCancelled() ||
					playlistLoader.hasFailed()
				)) {
					// Example: timestamp 1,000 and systemTime 86,402,000 give an age of
					// 86,401,000, just over the one-day 86,400,000, so the playlist is STALE. A
					// maxAgeMillis of 0 or less accepts any age, even a negative one.
					long playlistAge = systemTime - playlistLoader.timestamp;
					// A negative age counts as stale too
					if ((maxAgeMillis > 0) && (
							(playlistAge < 0) || playlistAge > maxAgeMillis)
						) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only after FRESH has been persisted.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves a {@link Playlist} to a file and broadcasts the outcome
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (
				(playlist == null) || (filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader from any earlier load, so a later CANCEL acts on this
				// save's loader. onDestroy leaves it alone while the status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);
					
					// Reached only if save() returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						EXTRA_FILENAME, filename
					);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts an error that includes the current <tt>status</tt> of this
	 * object and, when given, a file name and a playlist id
	 * @param fileName the name we broadcast about
	 * @param playlistId the playlistId we broadcast about
	 */
	private void broadcastError(String fileName, String playlistId) {
		// The status sent is the in-memory field, so callers must call setStatus before this.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
