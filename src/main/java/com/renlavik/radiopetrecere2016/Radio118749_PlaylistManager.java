/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources. SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND
 * and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist stored. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which readStatus and the is...
 * helpers read from other components.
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

public class Radio118749_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; a later EXPAND or SAVE intent, even in a new
	 * instance, sees the playlist stored by an earlier one.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays set for the rest of this
	 * instance's queue.
	 */
	private volatile boolean cancelled;
	
	public Radio118749_PlaylistManager() {
		super("Radio118749_PlaylistManager");
	}
	
	/**
	 * The max age of 0 is treated by loadPlaylist as no age limit, so any file that loads
	 * successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.LOAD", null, context, Radio118749_PlaylistManager.class);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which again cancels a running or
            	// pending builder.
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the age limit defaults to 86400000 ms (24 hours);
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename))  {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                } else {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked only after the load returns, so a playlist read
	                // before the CANCEL arrived is dropped and never becomes current.
	                if (cancelled ||
	                	((loader != null) && loader.isCancelled()) ||
	                	((expander != null) && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	                }
	                else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
	                } else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
	                	return;
	                }
                }
            } else if ("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so the rest of the expansion works on one
                // playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                Playlist result = null;
                final String playlistId = playlist.id;
                // All four resource ids must be supplied; a missing one defaults to 0, which
                // getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = 
                	!"".equals(filename) && intent.getBooleanExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
                } else if (playlist != null) {
	                Resources resources = getResources();
	                if (resources != null) {
	                    // The new builder copies the current playlist's id, name and metadata, and
	                    // the four arrays supply its tracks. Storing it in the field lets
	                    // onStartCommand and onDestroy cancel it.
	                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                    if (expander != null) {
		                    final String[] files = resources.getStringArray(filesResId);
		                    final String[] titles = resources.getStringArray(titlesResId);
		                    final String[] descriptions = resources.getStringArray(descriptionsResId);
		                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    expander.version = playlist.version;
		                    expander.apiVersion = playlist.apiVersion;
		                    expander.timestamp = playlist.timestamp;
		                    expander.source = playlist.source;
		                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                    }
	                }
                }
				// Builder cancellation takes precedence over a built result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not the built
					// result.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
				}
            } else if ("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME"));
            } else if ("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a write in progress is not
		// cancelled. A builder is cancelled whenever it is running or pending.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads and passes the age check, and sets FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. It returns null in every other case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when this request
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
	            final long ageMillis = now - loader.timestamp;
				// A limit of zero or less accepts any age. Otherwise the age must lie between 0
				// and the limit inclusive, so a timestamp in the future counts as stale. Example:
				// limit 86400000 and age 90000000 gives STALE and null.
				if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The playlist is wrapped in a new loader that replaces the field; onDestroy sees the SAVING
	 * status and does not cancel it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is already updated when the following
	 * step runs.
	 */
	private void setStatus(PlaylistStatus playListStatus) {
		status = playListStatus;
		final SharedPreferences sp = getSharedPreferences("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", playListStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so receivers can tell which stage
	 * failed. The filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public static String getPrefix() {
		return "com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = 
			contextWrapper.getSharedPreferences("com.renlavik.radiopetrecere2016.Radio118749.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = 
				PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
}
