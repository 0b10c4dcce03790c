/*
 * Runs playlist work on a background worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back. Each
 * request arrives as an Intent and is handled in onHandleIntent. Progress is recorded by
 * setStatus, both in a volatile field and in private SharedPreferences, so other components can
 * poll it through readStatus and the is* helpers. Outcomes go out as LocalBroadcastManager
 * broadcasts, and a loaded or expanded playlist is kept in the static sharedPlaylist. Cancel
 * requests are acted on in onStartCommand on the main thread, so they can flag the loader or
 * expander while a worker call is still running.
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

public class Radio118770_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of every action and broadcast name below; receivers filtering on those names depend
	 * on this exact string.
	 */
	public static String getActionPrefix() {
		return "com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.";
	}
	
	/**
	 * Declared before the names built from it because static fields initialize in textual order;
	 * placed later, it would still be null when they concatenate it, giving names that start with
	 * "null".
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use a shorter prefix than the actions and are not derived from ACTION_PREFIX, so
	 * they must be matched exactly as written.
	 */
	private static final String EXTRA_FILENAME = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The loaded broadcast carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and the playlist itself
     * is read through getCurrentPlaylist.
     */
    private static final String BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The error broadcast always carries EXTRA_STATUS and adds the filename or playlist id only
	 * when one is known.
	 */
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Default maximum age of a saved playlist: one day
	private static final long DATA_VALIDITY_MILLISECS = 86400000L;

    // Sticky stuff
    private static final String STICKY_PREFS_NAME = "com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and from which readStatus parses it back with
	 * valueOf.
	 */
	private static final String STICKY_PREFS_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist outlives the service instance; LOAD, EXPAND and setCurrentPlaylist
	 * write it, and EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save; the main thread cancels it by setting its state field
	 * directly.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	public Radio118770_PlaylistManager() {
		super("Radio118770_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, whereas a load intent without
	 * this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio118770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0: the saved playlist is accepted whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted value rather than the service field, so it works from any component even
     * when no service instance exists; returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STICKY_PREFS_NAME, MODE_PRIVATE);

        if(prefs != null && prefs.contains(STICKY_PREFS_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STICKY_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
	    // Set here because every result path in onHandleIntent sends through it, and onCreate runs
	    // before any intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * savePlaylist reuses playlistLoader as the writer, which is why a loader is only flagged
     * cancelled when no save is under way; the expander is cancelled in either case.
     */
    @Override
	public void onDestroy() {
		// Don't cancel a save in progress
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancels are handled here on the main thread because onHandleIntent handles intents one at a
	 * time and would reach this one only after the current work ends. The intent is still passed
	 * to super, so it is queued as well and reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if(playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if(playlistExpander != null) {
    				playlistExpander.cancel();	
    			}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch first sets an in-progress status so that pollers see the work, and then reports
	 * the outcome by broadcast.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			//----------------------------------------------------------
			// LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DATA_VALIDITY_MILLISECS);
				Playlist result = null;
				// A null or empty filename skips reading altogether and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMillis);
					// A cancel flag, or a cancelled loader or expander, turns even a successful
					// load into CANCELLED_LOADING, so the result is neither stored nor announced.
					if(!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
						if(result != null) {
				        	if(result != null) {
						    	Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_ACTION);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	
						    	if(result != null) {
						    		// Store it statically
						    		sharedPlaylist = result;
						        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						    	}
						        broadcastManager.sendBroadcast(broadcastIntent);
				        	}
						}
						else {
					    	// No playlist and no cancel: EXTRA_STATUS carries what loadPlaylist
					    	// left, which is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
					    	// the loader reported failure.
					    	Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//----------------------------------------------------------
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of expansion.
				final Playlist current = sharedPlaylist;
				if(current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				String currentPlaylistId = current != null ? current.id : null;
				// Callers must supply all four ids: a missing one defaults to 0, and
				// getStringArray throws Resources.NotFoundException for an id that does not exist.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// !"".equals(null) is true, so a null filename with the flag set still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					// Nothing to do
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if(current != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The builder starts from the current id and name, and the metadata copied
						// next keeps the original version, timestamp, source and owner on the
						// expanded playlist.
						playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
						if(playlistExpander != null) {
							String files[] = resources.getStringArray(filesResourceId);
							String titles[] = resources.getStringArray(titlesResourceId);
							String descriptions[] = resources.getStringArray(descriptionsResourceId);
							String trackTypes[] = resources.getStringArray(trackTypesResourceId);
							playlistExpander.version = current.version;
							playlistExpander.apiVersion = current.apiVersion;
							playlistExpander.timestamp = current.timestamp;
							playlistExpander.source = current.source;
							playlistExpander.ownerClassName = current.ownerClassName;
							// result stays null if getResources returned nothing, which leads to
							// ERROR_EXPANDING below.
							result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancelled while expanding
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					// A cancel that arrives during addTracks or build discards result even if it
					// was produced.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);	
					// AudioService receives the playlist as it was before expansion, and result
					// replaces sharedPlaylist just below.
					AudioService.onPlaylistExpanded(current);
					//----------------------------------------------------------
					// BROADCAST_ACTION_PLAYLIST_EXPANDED
			        //Broadcast about the expanded playlist
			        if(result != null) {
				    	Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Store it statically
				        sharedPlaylist = result;
				    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
			        }

			        //----------------------------------------------------------
					// SAVE AFTER EXPANDING
			        if(saveAfterExpanding) {
			        	// Saving overwrites the EXPANDED status with SAVING, then SAVED or
			        	// ERROR_SAVING.
			        	savePlaylist(result, filename);
			        }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			//----------------------------------------------------------
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist current = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			}
			//----------------------------------------------------------
			// CANCEL
            else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
        }
    }

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. Otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING set for
	 * those cases, or status left at LOADING when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field before load starts so the main-thread cancel paths can reach it
		// during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken just before reading, so age is measured from now back to the timestamp the
				// loader finds in the file.
				final long fileDate = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//Intentional no-op, handled by the caller
				}
				else {
					final long fileAge = fileDate- playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms earlier, fileAge
					// is 90000000, which exceeds the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is stale too, while maxAge 0 accepts any
					// age.
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(final Playlist current, final String filename) {
    	if(current != null && filename != null && !"".equals(filename)) {
    		// Set again here because the EXPAND path arrives with EXPANDED, and onDestroy needs to
    		// see SAVING to spare the writer.
    		setStatus(PlaylistStatus.SAVING);
    		// The new loader wraps the playlist for writing and replaces any earlier loader in the
    		// field.
    		playlistLoader = new Playlist.PlaylistLoader(current);
    		if (playlistLoader == null) {
    			return;
    		}
    		try {
	    		playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//----------------------------------------------------------
				// SAVED -> PLAYLIST_SAVED
				//Broadcast the saved playlist's filename
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
    	// Set status field explicitely 
		this.status = status;
		// Create Shared Preferences
		SharedPreferences sticky = getSharedPreferences(STICKY_PREFS_NAME, MODE_PRIVATE);
		if(sticky != null) {
			SharedPreferences.Editor editor = sticky.edit();
			if(editor != null) {
				editor.putString(STICKY_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever setStatus last recorded, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
