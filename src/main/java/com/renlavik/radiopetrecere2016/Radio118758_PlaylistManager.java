/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file with an optional age limit, expanding the current playlist with tracks from string-array
 * resources, and saving it to a file. Each job moves a PlaylistStatus through setStatus, which
 * keeps it in a volatile field and in SharedPreferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can query it from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * replaces the static currentPlaylist that later expand and save jobs read. Cancel intents are
 * acted on in onStartCommand on the main thread, flagging the loader and expander the worker
 * thread is using.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio118758_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, and every broadcast below goes through it, so none can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * loader, expander, cancelled and status are written on the worker thread but read in
	 * onStartCommand and onDestroy on the main thread, hence volatile; loader is replaced by each
	 * load and by each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so within the same service instance any later
	 * load reports CANCELLED_LOADING and any later expand returns early.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	public Radio118758_PlaylistManager() {
		super("Radio118758_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread while onHandleIntent jobs run one after another
	    // on the worker thread, so a cancel handled here reaches a job that is already running
	    // instead of waiting behind it in the queue.
	    if (intent != null) {
	        final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
    			if (expander != null) {
    				expander.cancel();
    			}

				// stopSelf leads to onDestroy, which cancels again any loader or expander still
				// pending or running.
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {

		// While saving, loader holds the saving loader created in savePlaylist, so it is left
		// alone and only a loading loader is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())
				) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())
				) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private static final String ACTION_LOAD = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.action.CANCEL";

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, context, Radio118758_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Matches the start of the ACTION_ and broadcast action strings, but not of the EXTRA_ keys,
	 * which use a different prefix.
	 */
	public static String getPrefix() {
		return "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: a file timestamped two days before the
				// load starts has an age of 172,800,000 ms, above 86,400,000, so the load ends
				// STALE.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				setStatus(PlaylistStatus.LOADING);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel that arrives mid-load turns any
					// result, even a loaded playlist, into CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							{
							    Intent loadIntent = new Intent();
							    loadIntent.setAction(ACTION_PLAYLIST_LOADED);
							    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // The playlist becomes current before the broadcast is sent, so a
							    // receiver calling getCurrentPlaylist sees it.
							    currentPlaylist = playlist;
									loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	  							broadcastManager.sendBroadcast(loadIntent);
							}
						}
					} else {
						// Reached when no playlist came back without a cancel; status then holds
						// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader
						// reported failure without throwing.
						Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole job works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist reference = currentPlaylist;
				Playlist playlist = null;
				if (reference == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String loadedPlaylistId = reference.id; 
					// Each of the four resource ids defaults to 0, which is never a valid resource
					// id, so callers must supply all four as string-array resources.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and then
					// savePlaylist ends in ERROR_SAVING after the expand succeeds.
					final boolean saveAfterExpanding = 
							("".equals(filename)) ? false :
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, reference.id);
						return;
					} else if (reference != null) {
						Resources res = getResources();
						if (res != null) {
							// A fresh builder per job, taking id and name from the current
							// playlist; the copied source, versions and timestamp carry over
							// unchanged into the expanded result.
							expander = new Playlist.PlaylistBuilder(
									reference.id, reference.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.source = reference.source;
								expander.version = reference.version; 
								expander.apiVersion = reference.apiVersion; 
								expander.timestamp = reference.timestamp;
								// A cancel sent from the main thread during addTracks or build is
								// picked up by the isCancelled check that follows.
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion, and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(reference);
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						// The save runs inside this same job after the EXPANDED broadcast, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and ends in ERROR_SAVING when there is no current
				// playlist or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
				// handled in onStartCommand
				
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field before loading so onStartCommand and onDestroy can cancel it while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				final long startMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to do here
				} else {
					// Age counts from when loading started; with maxAgeMillis above 0 the file is
					// stale when older than the limit or when its timestamp lies in the future,
					// giving a negative age.
					final long ageMillis = startMillis - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sets
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file ends with a null playlist and NOT_FOUND; any other IOException
				// ends with ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; any other case, or an IOException from
	 * save, leaves saved false and ends in ERROR_SAVING plus an error broadcast, while success
	 * ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
			if (playlist != null) {
					if (filename != null) {
						if (!"".equals(filename)) {

							setStatus(PlaylistStatus.SAVING);
							// Replaces the loader field, so a later cancel or onDestroy sees this
							// saving loader.
							loader = new Playlist.PlaylistLoader(playlist);
							if (loader != null) {
								
								try {
									
									loader.save(this, filename);
									saved = true;
									
									setStatus(PlaylistStatus.SAVED);
									
									Intent loadIntent = new Intent();
									loadIntent.setAction(ACTION_PLAYLIST_SAVED);
									loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
									loadIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(loadIntent);
									
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
			}
			if (saved == false) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status matches the
	 * in-memory one as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit(); if (spe != null) {
				spe.putString(PREF_STATUS, status.name());
				spe.commit();
			} 
		} 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf accepts the stored value because
	 * setStatus writes only enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				readStatus = PlaylistStatus.valueOf(
						sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
	    return readStatus;
	}
	
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				readStatus = PlaylistStatus.valueOf(
						sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
	    return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				readStatus = PlaylistStatus.valueOf(
						sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}	    
		return (readStatus == PlaylistStatus.EXPANDING);
	}	

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				readStatus = PlaylistStatus.valueOf(
						sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}	    
		// EXPANDING also counts as saving, since an expand job may save afterwards.
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}	

    /**
     * Each error broadcast carries the current status name so receivers can tell which step ended
     * it; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String loadedPlaylistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (loadedPlaylistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Status is kept in its own private preferences file under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_ERROR = "com.renlavik.radiopetrecere2016.Radio118758.PlaylistManager.broadcast.ERROR";	
	
}
