/*
 * Runs a radio screen that lists a playlist's tracks and controls playback. It binds to
 * AudioService for playback and to AudioCacheService for per-track cache records. The playlist is
 * either built straight from resource arrays or loaded or expanded by the
 * Radio118935_PlaylistManager service. That service reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist for both the list and the audio service.
 * Playback changes come back the same way to AudioServiceReceiver, which updates the title,
 * elapsed time, play/pause buttons and blinking. Services are bound and receivers registered in
 * onStart and released in onStop, and CacheSyncTask reconciles cache records with files on disk in
 * the background.
 */
package com.renlavik.radiopetrecere2016;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; refreshPlaylistAdapter
 * passes it three times when it builds the PlaylistAdapter.
 */
public class Radio118935 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. WRITE_SETTINGS_REQUEST is the
	 * request code that onActivityResult matches when the system write-settings screen returns.
	 */
	private static final int SHOW_TRACK_INFO_MESSAGE = 2;
	private static final int SHOW_PROGRESS_MESSAGE = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private static boolean isRadio = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is the only
	 * place that consults it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set by onToolbarSwatchReady only when a real swatch color arrives (not -1), and also painted
	 * as the background of the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
	 * it, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

/**
 * Holds the last text passed to setTrackTitle even when no view exists yet. It survives recreation
 * through the instance state, and the Stopped handling compares it with the no_track string to
 * decide whether a stale title must be blanked.
 */
private String statusText;
private AudioService audioService;									// The audio service used to control playback.
/**
 * Non-null means registered: onStart creates and registers it only when null, and onStop
 * unregisters it and nulls it, so it is registered once per start.
 */
private AudioServiceReceiver audioServiceReceiver;
/**
 * Set from bindService's return value in onStart and again by cacheConnection; onStop unbinds only
 * while it is true.
 */
private boolean cacheBound;

/**
 * Null until cacheConnection fires and again after onStop. Context-menu handlers that need it fall
 * back to starting AudioCacheService with an intent while it is null.
 */
private AudioCacheService audioCacheService;

private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;

private CacheSyncTask infoTask;							// The task that synchronizes the list with the cache state.

/**
 * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills its sections,
 * and onSaveInstanceState reads the scroll offset from it.
 */
private View trackInfoView;

// Track info dialog state.
int trackInfoScrollY;
/**
 * Filled by fillTrackInfo, read by onPrepareDialog and round-tripped through the saved instance
 * state so a recreated dialog shows the same text. fillTrackInfo sets artist, album and year to
 * empty strings, so onPrepareDialog hides those sections for freshly loaded info.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

/**
 * The item whose info is being fetched. Group 6 of the context menu sets it before showing the
 * progress dialog, onPrepareDialog starts the fetch for it, and showTrackInfo clears it. It is
 * saved as a parcelable so that onCreate can force a fresh playlist load after recreation.
 */
AudioItem pendingInfoItem;
/**
 * The info task in flight. Cancelling the progress dialog or destroying the activity cancels it.
 */
TrackInfoTask infoLoadTask;
/**
 * Written from info task callbacks and saved under "LastBad7Html". A live stream whose URI equals
 * it skips the remote fetch, and its dialog opens with empty stats.
 */
volatile String lastFailedUrl;

/**
 * True when the resource arrays say the playlist must be expanded by the playlist manager. It
 * decides whether a refresh action appears, whether onStop saves the playlist, and whether
 * onRestart reloads it.
 */
private boolean playlistExpandable;
private boolean autoPlayPending;						// If we should start playing automatically after the playlist loads.
private boolean retainingInstance;						// True if we are capturing our UI elements for configuration change.

protected RecyclerView recyclerView;					// The list view of audio items which the user navigates.
protected LinearLayoutManager layoutManager;

private MenuItem refreshMenuItem;						// The refresh button in the Action Bar.
private boolean progressPending;					// True if we should start the refresh animation when the View is ready.
private boolean needRefreshAction;					// If the Action Bar should include a refresh button.
/**
 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers clear
 * it. When restored as true, onCreate reloads the playlist with a max age of 0.
 */
boolean showingTrackInfo;

private Playlist playlist;											// The playlist shown in the list.

private CacheLoader pendingStatusTask;

/**
 * These view references are looked up lazily with findViewById when first needed. onStop nulls
 * trackTitleView and seekBar so they are looked up again after the next start.
 */
private SeekBar seekBar;
private TextView currentTimeView;					
private TextView trackTitleView;
private ImageButton playButton;						
private ImageButton pauseButton;
private ImageButton stopButton;

/**
 * -1 means unset, and onCreate replaces it with the default station. Share falls back to this
 * station's name when there is no track text.
 */
int stationId = -1;
/**
 * The pending sound request (1 ringtone, 2 notification, 3 alarm) and its row index. They are kept
 * across the permission dialog and the system settings screen, with -1 meaning none, and every
 * outcome path resets both to -1.
 */
private int pendingPermissionRequest = -1;
private int pendingPermissionItem = -1;

private PlayerType playerMode = PlayerType.STREAM;					// Use "stream" audio by default.
private Toast toast = null;

/**
 * Both are overwritten by applyToolbarColor, which onCreate calls before the controls are tinted.
 */
private int themeColor = -536870913;			// The custom color to theme the UI.
private int accentColor = -536870913;	// The custom color to use for visual cues.

private boolean serviceBound = false;						// True if we are connected to an already-running audio service.
private boolean serviceBindPending = false;				// True if we are waiting for the audio service to bind.

// Feature state.
private boolean ringtoneAllowed = false;					// If the Set Ringtone context menu item should be shown.
private boolean notificationAllowed = false;				// If the Set Notification Sound context menu item should be shown.
private boolean alarmAllowed = false;						// If the Set Alarm Sound context menu item should be shown.
private boolean shareAllowed = true;						// If the Share context menu item should be shown.
private boolean shareOnActionBar = true;				// If the Share item should be shown on the action bar.

private boolean blinkVisible = false;						// True if the currentTimeView should be visible on the next update.
/**
 * Bound to the looper of the thread that constructs the activity. Task callbacks use it to post
 * dialog changes onto that thread.
 */
private final Handler handler = new Handler();
private int rotation = -1;								// The current orientation of the device.
private int autoPlayTrack = -1;							// If we need to start playback of a specific track when service connects.

/**
 * Reconciles this screen's playlist with the one the service already holds, then performs any
 * pending auto-play. It runs after every successful bind, so re-entering the screen while audio
 * plays adopts the running playlist instead of replacing it.
 */
private ServiceConnection playbackConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder exposes the service through serviceReference; the code below checks
		// audioService for null before using it.
		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		serviceBound = true;
		isProgressEnabled();
		refreshPlayerUi();

		// If the player is paused, start the UI in the blink state.
		if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			startBlinking();

		if (playlist != null && audioService != null)
		{
			// Make sure we have the correct service playlist instance.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// When the service already holds an equivalent playlist, its instance replaces
				// ours, so the current index and player state shown match what is actually
				// playing. The adapter is repointed at that same object.
				if (playlist.isSameAs(servicePlaylist))
				{
					// The playlist is already in the service, so use the service's copy.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheSyncEnabled());
					isCacheSyncEnabled();

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				// Service has an empty playlist, so set it to ours.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(isCacheSyncEnabled());
			}
			isCacheSyncEnabled();

			// Auto-play is allowed only when it cannot interrupt this playlist. With the service
			// stopped it is true; paused on a different playlist it is true; paused on this
			// playlist or playing it is false, so a paused session is resumed by the user rather
			// than restarted at another track.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
			// A specific track from the launch intent wins over the generic first-track auto-play.
			// Both flags are cleared even when auto-play was not allowed, so the attempt happens
			// at most once.
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			if (autoPlayPending)
			{
				if (canAutoPlay)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		serviceBound = false;
	}
};

/**
 * On connect, the cache service is pointed at its working file, asked to load this screen's saved
 * cache, and then a sync pass refreshes the list's cache indicators.
 */
private ServiceConnection cacheConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		cacheBound = true;

		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.requestLoad("Radio118935_cache.dat");
		syncCache();
		isCacheSyncEnabled();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// The pending status task is dropped because it depends on the cache service that just
		// went away.
		cacheBound = false;
		pendingStatusTask = null;
		isCacheSyncEnabled();
	}
};

/**
 * Blinker runs this repeatedly while playback is paused. Each run applies the current blinkVisible
 * value and then flips it, so the elapsed time alternates between shown and hidden. stopBlinking
 * forces it visible again.
 */
private Blinker blinker = new Blinker(new Runnable(){
        	    public void run()
        	    {
        	    		if (currentTimeView != null)
        	    		{
        	    			if (blinkVisible)
        	    				currentTimeView.setVisibility(View.VISIBLE);
        	    			else
        	    				currentTimeView.setVisibility(View.INVISIBLE);
        	    			blinkVisible = !blinkVisible;
        	    		}
        	    }
        	});

/**
 * Shows the service's position once and re-posts itself every 1000 ms while the service reports
 * playing. When playback stops it is not re-posted, so the loop ends by itself.
 */
private Runnable progressUpdater = new Runnable()
{
	public void run()
	{
		if (audioService != null)
		{
			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				// A position of -1 means the service has none; the bar gets -1 and the text falls
				// back to "0:00".
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				return;
			}

			// Without a seek bar, the same update goes only to the time text, re-posted on that
			// view instead.
			isProgressEnabled();
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1)
				setCurrentTimeText(formatTime(seekPosition));
			else
				setCurrentTimeText("0:00");

			if (audioService.isPlaying())
				currentTimeView.postDelayed(progressUpdater, 1000L);
		}
	}
};

@Override
protected boolean isParentReachable()
{
	// Asks the shared helper whether the parent screen can be reached from here, passing
	// "material".
	return activityHelper.isReachable(this, "material");
}
@Override
public String[] getParentClassNamesArray()
{
	// The parent screen class names come from a string-array resource.
	return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
 * gives "Song (A, 1999)". If the item shares its URI, " " plus the URI is appended. An item with
 * no title falls back to its URI alone. The result is wrapped in the listening_to string, and is
 * empty when there is nothing to show.
 */
private String buildNowPlayingText(AudioItem item)
{
	String nowPlaying = "";
	if (item != null)
	{
		String name = item.title;
		if (name != null && name.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Parenthetical details appear only for fields that are non-empty. Example: no artist,
			// album "B", year "2000" gives "Song (B, 2000)"; none of the three leaves the bare
			// title.
			if (hasArtist || hasAlbum || hasYear)
			{
				StringBuilder builder = new StringBuilder(name);
				builder.append(" (");
				if (hasArtist)
				{
					builder.append(artist);
					if (hasAlbum)
						builder.append(", ").append(album);
					if (hasYear)
						builder.append(", ").append(year);
				}
				else if (hasAlbum)
				{
					builder.append(album);
					if (hasYear)
						builder.append(", ").append(year);
				}
				else if (hasYear)
				{
					builder.append(year);
				}
				builder.append(")");
				name = builder.toString();
			}
			
			// Add the item's URI when it should be shared.
			if (item.isRemote())
			{
				StringBuilder builder = new StringBuilder(name);
				// name always has at least the title here, so a space is added before the URI.
				if (name.length() > 0)
					builder.append(" ");
				builder.append(item.uri);
				name = builder.toString();
			}
			
			nowPlaying = name;
		}
		else
		{
			// No title: the URI alone is used, and if that is empty too the method returns "".
			String uri = item.uri;
			if (uri != null && uri.length() > 0)
				nowPlaying = item.uri;
		}
	}

	return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
}

/**
 * Records the request, then checks the storage permission. If it is already granted, the sound is
 * set at once and the pending values are cleared. Otherwise the user is asked, with a rationale
 * dialog first when the platform advises one, and onRequestPermissionsResult finishes the job with
 * the stored item index.
 */
private void requestSettingsPermission(int permissionRequest, int itemIndex)
{
	pendingPermissionRequest = permissionRequest;
	pendingPermissionItem = itemIndex;
	
	int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	{
		// We don't have permission, so see if we should show a rationale for asking.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
		            public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the request code from the
								// field stored above rather than from the parameter.
								ActivityCompat.requestPermissions(Radio118935.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
								
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
			        }
				},
				new DialogInterface.OnCancelListener()
				{
			        public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
			        }
				});
		}
		else
		{
			// No permission rationale needed, so just ask for permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
		}
	}
	else
	{
		switch (permissionRequest)
		{
			case 1:		// ringtone
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:		// notification
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:		// alarm
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
}

/**
 * Used when the app cannot yet change system settings. It explains why, then opens the system
 * write-settings screen for this app's package. onActivityResult rechecks the permission and
 * resumes requestSettingsPermission with the stored request and item.
 */
private void showWriteSettingsRequest(int permissionRequest, int itemIndex)
{
	pendingPermissionRequest = permissionRequest;
	pendingPermissionItem = itemIndex;

	showPermissionDialog(
		getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}
						
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
						
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
				}
	        }
		},
		new DialogInterface.OnCancelListener()
		{
	        public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
	        }
		});
}

/**
 * Asks the playlist manager service to read the saved JSON playlist. The answer arrives as a
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms, which is 24 hours,
 * or 0 to force the not-loaded path so the list is expanded afresh.
 */
private void loadPlaylist(long maxAgeMillis)
{
	Intent loadIntent = new Intent("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.action.LOAD", null, this, Radio118935_PlaylistManager.class);
	loadIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118935_playlist.json");
	loadIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(loadIntent);
}

/**
 * Shows the Track Info dialog.
 * 
 * @param item The item to show track information for.
 * @param stats The stats for Shoutcast streams.
 */
private void showTrackInfo(final AudioItem item, final ListenerStats stats)
{
	// The in-flight fields are cleared at once so a cancel or a state save no longer sees a fetch
	// running. The dialog changes are posted to the handler because this is reached from task
	// callbacks.
	infoLoadTask = null;
	pendingInfoItem = null;
	if (handler != null)
	{
		handler.post(new Runnable(){
		    public void run()
			{
		    	// Always dismiss the progress dialog.
		    	removeDialog(SHOW_PROGRESS_MESSAGE);
		    	fillTrackInfo(item, stats);
		    	trackInfoScrollY = 0;
	    		showingTrackInfo = true;
		    	showDialog(SHOW_TRACK_INFO_MESSAGE);
		    	isDifferentFromLastFailed(item.uri);
			}
		});
	}
}

private void fillTrackInfo(AudioItem item, ListenerStats stats)
{
	String shoutcastInfo;
	// The stats are compared by reference with the shared empty value; only real stats produce the
	// listener section.
	if (stats != null && stats != ListenerStats.empty())
	{
		String separator = System.getProperty("line.separator");
		// When the stream reports a title, it follows the item title after a blank line. Example:
		// "Radio X" with stream title "Live" becomes "Radio X", an empty line, then "Live".
		trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title + separator + separator + stats.getStreamTitle() : item.title;

		StringBuilder builder = new StringBuilder();
		// A non-zero online field selects the online wording; zero selects offline.
		int online = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
		builder.append(getString(online));
		builder.append(separator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)));
		builder.append(separator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)));
		builder.append(separator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)));
		builder.append(separator).append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)));

		shoutcastInfo = builder.toString();
	}
	else
	{
		trackInfoTitle = item.title;
		shoutcastInfo = "";
	}

	trackInfoShoutcast = shoutcastInfo;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
}

/**
 * Both buttons get the same click listener, which tells them apart by the which argument.
 * Dismissing with back goes to the cancel listener instead.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
{
	new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
}

/**
 * Exactly one of play and pause is visible where both views exist. Pause shows only when the
 * argument is true and the service is playing this playlist. Example: the service is playing
 * another playlist, so play shows even if true is passed.
 */
private void updatePlayButtons(boolean checkPauseAllowed)
{
	boolean canPause = checkPauseAllowed && isCurrentPlaylistPlaying();
	
	if (playButton == null)
		playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null)
	{
		if (canPause)
			playButton.setVisibility(View.GONE);
		else
		{
			playButton.setVisibility(View.VISIBLE);
		}
	}
	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null)
	{
		if (canPause)
		{
			pauseButton.setVisibility(View.VISIBLE);
		}
		else
			pauseButton.setVisibility(View.GONE);
	}
}

private static boolean isVisualizerEnabled()
{
	return false;
}

/**
 * Resolves the name through the cache service's file path. The result is false when the service is
 * unbound or the name is null or empty.
 */
private boolean isCachedFilePresent(String fileName)
{
	AudioCacheService cacheService = audioCacheService;
	return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
}

/**
 * A null URL gives false, so callers never start a remote fetch for it.
 */
private boolean isDifferentFromLastFailed(String url)
{
	return url != null && !url.equals(lastFailedUrl);
}

private static String formatTime(int position)
{
	return TimeFormatter.format(position);
}

/**
 * Hands a newly loaded playlist to the service while keeping the track the service is on. If the
 * service holds a different playlist that is not equivalent to the new one, the method returns and
 * the service keeps its own. If the service still holds our old instance, no index mapping is
 * needed. If the service has no playlist, the new one is set without copying any state.
 */
private void syncServicePlaylist(Playlist newPlaylist)
{
	if (audioService != null && newPlaylist != null)
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepareComparison();
			if (!servicePlaylist.isSameInstance(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// Keep the service's current track if it has one.
				int trackIndex = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if it points at the item the service
				// reports as current. Otherwise that item is looked up in the new list, first as
				// an object, then by URI. Example: the service is on item X, which now sits at
				// index 2 in the new list, so the new list's current index becomes 2.
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						trackIndex = newPlaylist.indexOf(audioItem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(audioItem.uri);
					}
					else
						trackIndex = -1;
				}

				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// Copies the service's playing, paused or stopped state so list indicators match the
			// service.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}

/**
 * One Toast is reused, so rapid messages replace its text instead of queuing. Null or empty
 * messages show nothing.
 */
private void showToast(String message)
{
	if (message != null && message.length() > 0)
	{
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
}

private static boolean isProgressEnabled()
{
	return true;
}

private void applyToolbarColor(int toolbarColor)
{
	// Set the theme color since we use it so frequently.
	if (toolbarColor == -1)
	{
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
	}
	else
		themeColor = toolbarColor;

	// Use the theme color as the default accent color.
	accentColor = themeColor;
	int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	if (resId != 0)
		accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
	
	ImageView playView = (ImageView)findViewById(R.id.play);
	if (playView != null)
		playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

	ImageView pauseView = (ImageView)findViewById(R.id.pause);
	if (pauseView != null)
		pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

	TextView trackTitleView = (TextView)findViewById(R.id.track_title);
	if (trackTitleView != null)			
		trackTitleView.setTextColor(themeColor);

	TextView currentTimeView = (TextView)findViewById(R.id.time_current);
	if (currentTimeView != null)			
		currentTimeView.setTextColor(themeColor);

	ImageView stopView = (ImageView)findViewById(R.id.stop);
	if (stopView != null)
		stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
}

/**
 * Checks run in this order: external storage is mounted, a playlist exists, the index gives an
 * item, the item is not a live stream, and a ringtone needs a phone. Each failing check shows a
 * toast and stops. On success, SetRingtoneService gets the item, the playlist folder and the sound
 * type; its outcome is broadcast to SetRingtoneReceiver.
 */
private void setSoundFromItem(int itemIndex, int type)
{
	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		return;
	}

	if (playlist != null)
	{
		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);

		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
					
			if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
	else
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}

private void setCurrentTimeText(String text)
{
	if (currentTimeView == null)
		currentTimeView = (TextView)findViewById(R.id.time_current);
	if (currentTimeView != null)
		currentTimeView.setText(text);
}

private static boolean isNowPlayingEnabled()
{
	return true;
}

/**
 * Selects the row, pushes this playlist to the service with auto-start off, and starts the service
 * with its play action and the track index. If not yet bound, it binds with the same intent, and
 * onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
 */
private void playTrack(int itemIndex)
{
	if (playlist != null)
		playlist.setCurrentIndex(itemIndex);

	AudioItem item = null;
	// The item is read through the adapter, so nothing plays before refreshPlaylistAdapter has
	// created one.
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	if (adapter != null)
		item = (AudioItem)adapter.getItem(itemIndex);
	if (item != null && audioService != null)
	{
		// Make sure service has correct playlist and options.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", itemIndex);
		startService(playIntent);

		// refreshPlayerUi sets the title only while this reference is null, so clearing it makes
		// the new track's now-playing text appear.
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlayerUi();
	} 
}

/**
 * The text is stored even when no view is found yet, so it can still be saved and restored.
 */
private void setTrackTitle(String text)
{
	statusText = text;
	if (trackTitleView == null)
		trackTitleView = (TextView)findViewById(R.id.track_title);
	if (trackTitleView != null)
		trackTitleView.setText(text);
}

/**
 * Always false, so each setAutoStart(isCacheSyncEnabled()) call passes false.
 */
private static boolean isCacheSyncEnabled()
{
	return false;
}

private static Playlist.RepeatMode getDefaultRepeatMode()
{
	return Playlist.RepeatMode.OFF;
}

/**
 * Maps the three RingtoneManager types to display names for the error toasts. Any other type
 * throws IllegalArgumentException.
 */
private String getSoundTypeName(int type)
{
	switch (type)
	{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
	}
}

private static String getAnalyticsEventName()
{
	return "Radio".toLowerCase() + "_event";
}

/**
 * Runs on a background thread and reads the activity's playlist and services directly. It brings
 * each item's cache record in line with files on disk and the service's current track. The result
 * tells onPostExecute whether the list must be redrawn. activity must be assigned before execute,
 * as syncCache does.
 */
final class CacheSyncTask extends AsyncTask
{
	Radio118935 activity;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		 boolean hasChanged = false;

		 Playlist playlist = activity.playlist;
		 AudioCacheService cache = activity.audioCacheService;
		 if (playlist != null && cache != null)
		 {
			 // Network conditions are read once per pass, so every item in a pass is judged the
			 // same way.
			 boolean wifiEnabled = NetworkState.isWifi();
			 boolean networkEnabled = NetworkState.isDownloadAllowed();

			 if (activity.audioService != null)
			 {
				 // The audio service is active.
				 boolean hasCurrentTrack = playlist.isSameAs(activity.audioService.getPlaylist());
				 AudioItem currentItem = hasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = playlist.size();
				for (int i = 0; i < itemCount; i++)
				{
					if (isCancelled())
						break;

					 AudioItem item = playlist.getItem(i);
					 if (item != null)
					 {
						 String fromUri = item.uri;
						 boolean isCurrentTrack = item.matches(currentItem);

						 // Check if the cached state needs refresh.
						if (cache.hasItem(fromUri))
						{
							CacheItem cacheItem = cache.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								// Check if a pinned item is no longer on the device.
								if (!(wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									cache.setCached(fromUri, false);
									hasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								 // Check if a downloaded item is no longer present on device.
								 if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								 	cache.setCached(fromUri, true);
								 else
								 	cache.setStatus(fromUri, CacheItem.CacheState.NONE);										 
								 hasChanged = true;
							 }

							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued item is re-submitted only when downloads are allowed and
							// the item is downloadable and not a live stream.
							if (networkEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Re-download a queued item.
								if (item.isDownloadable() && !item.type.isLiveStream())
									cache.enqueueDownload(item.uri);
							} 
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) && (!hasCurrentTrack || !isCurrentTrack))
							{
								// Stop all items except the current track.
								cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								hasChanged = true;
							} 
						}

						// Mark the current track as playing, streaming or paused.
						if (hasCurrentTrack && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									cache.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									cache.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								hasChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								cache.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								hasChanged = true;
							}
						}
					}
				}
			}
			else
			{
				// The service isn't active, so only check for lost pinned or downloaded files.
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount; i++)
				{
					 if (isCancelled())
						  break;

					AudioItem item = playlist.getItem(i);
					 if (item != null)
					 {
						 String fromUri = item.uri;
						if (cache.hasItem(fromUri))
						{
							CacheItem cacheItem = cache.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								cache.setCached(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								 if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								 	cache.setCached(fromUri, true);
								 else
								 {
								 	// An item we thought was downloaded is no longer on device.
								 	cache.setStatus(fromUri, CacheItem.CacheState.NONE);
								 }
							}
							hasChanged = true;
						}					
					}
				}				
			}
		}
		else if (activity.playlist != null)
		{
			AudioCacheService cacheService = activity.audioCacheService;
		}
		
		// The result indicates if the visible state of the playlist items has changed.
		return new Boolean(hasChanged);
	 }
	
	@Override
	protected final void onCancelled()
	{
	}

	/**
	 * Runs on the main thread. The adapter is redrawn only when the pass finished uncancelled and
	 * changed something.
	 */
	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean hasChanged = (Boolean)result;
		if (!isCancelled() && hasChanged && activity.recyclerView != null)
		 {
		 	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		 	if (adapter != null)
		 		adapter.notifyDataSetChanged();
		 }
	}
}

/**
 * Builds a bare playlist descriptor (path, shuffle mode, repeat OFF, owner class) and hands it to
 * the manager as the current playlist. It then asks the manager to expand it from the four
 * resource arrays and save the result as JSON. The result arrives as PLAYLIST_EXPANDED or ERROR,
 * and both stop the refresh animation started below.
 */
private void expandPlaylist()
{
	Intent expandIntent = new Intent("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio118935_PlaylistManager.class);

	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.path = "Radio118935/radio_playlist_499202_389039_118935"; 
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getPlaylistMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.ownerClassName = getClass().getName();
	Radio118935_PlaylistManager.setCurrentPlaylist(builder.build());

	// Start the service's expansion of the playlist.
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118935_track_files);
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118935_track_titles);
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118935_track_descriptions);
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118935_track_types);
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118935_playlist.json");
	expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandIntent);

	// Start the refresh button animation.
	updateRefreshAction();	
}

/**
 * Runs the cache sync task over the list as it is now, replacing a pass still running.
 */
private void syncCache()
{
	if (infoTask != null)
		infoTask.cancel(true);
	infoTask = new CacheSyncTask();
	infoTask.activity = this;
	infoTask.execute();
}

/**
 * Creates the adapter on first use and otherwise repoints it at the current playlist. It then
 * starts a cache sync and scrolls to the position saved by savePlaybackState. If the service is
 * connected, it performs the pending auto-play under the same rule as onServiceConnected;
 * whichever of the two runs first with both a playlist and a service clears the flags, so
 * auto-play happens once.
 */
private void refreshPlaylistAdapter()
{							
	// Update the current playlist view.
	if (recyclerView == null)
		return;

	if (recyclerView.getAdapter() == null)
	{
		PlaylistAdapter adapter = new PlaylistAdapter(
			this, this, this,
			playlist,
			R.layout.audio_list_row_radio118935);
		recyclerView.setAdapter(adapter);
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		 	adapter.setPlaylist(playlist);
	}

	syncCache();

	// Restore the saved list position.
	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	if (preferences != null)
	{
		int firstIndex = preferences.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(firstIndex);
	}

	if (playlist != null && audioService != null)
	{
		if (autoPlayTrack >= 0)
		{
			// Make sure we don't try to auto-play the service's current track.
			Playlist audioPlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			// Make sure we don't try to auto-play the service's current track.
			Playlist audioPlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(0);
			autoPlayPending = false;
		}			
	}
}

private SharedPreferences getAudioPreferences()
{
	return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * The mode is taken from our playlist first, then from the service, and falls back to SEQUENTIAL.
 */
private Playlist.ShuffleMode getPlaylistMode()
{
	Playlist.ShuffleMode mode = null;
	if (mode == null)
	{
		if (playlist != null)
			mode = playlist.shuffleMode;
		else if (audioService != null)
			mode = audioService.getShuffleMode();
		else
			mode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return mode;
}

/**
 * Applies the mode to our playlist and to the service's playlist, which may be the same object. It
 * stores the mode's name under PLAYLIST_MODE in the audio preferences and toasts only when a
 * message is given; the options menu passes null.
 */
private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
{
	if (playlist != null)
		playlist.shuffleMode = mode;

	Playlist servicePlaylist = null;
	if (audioService != null)
		servicePlaylist = audioService.getPlaylist();
	if (servicePlaylist != null)
		servicePlaylist.shuffleMode = mode;

	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0)
		showToast(message);
}

/**
 * Like setPlaylistMode, but the service is updated through setRepeatMode rather than by writing
 * its playlist's field. The name is stored under REPEAT_MODE.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message)
{
	if (audioService != null)
		audioService.setRepeatMode(mode);
	if (playlist != null)
		playlist.repeatMode = mode;

	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0)
		showToast(message);
}

/**
 * Writes the first fully visible row, with NO_POSITION stored as 0, for refreshPlaylistAdapter to
 * scroll back to. It also stores the playlist's player state and current index. Nothing is written
 * before the layout manager exists.
 */
private void savePlaybackState()
{
	// Write the playback state to the preferences.
	if (layoutManager != null)
	{
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

private boolean isCurrentPlaylistPlaying()
{
	// The current playlist is playing if we have a service and playlist,
	// and the service's playlist matches ours. 
	return audioService != null &&
		playlist != null &&
		playlist.isSameAs(audioService.getPlaylist());
}

/**
 * Does nothing until the time view has been found. Otherwise it forces the text visible so a stop
 * mid-blink does not leave it hidden.
 */
private void stopBlinking()
{
	if (blinker != null && currentTimeView != null)
	{
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

/**
 * API 23 and later need a runtime grant to change system settings; earlier versions are treated as
 * allowed.
 */
private boolean canWriteSettings()
{
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		return Settings.System.canWrite(this);
	else
		return true;
}

private boolean isPhone()
{
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A missing telephony service counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only
	// tablet, counts as not a phone.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Expands the refresh item's action view when the menu exists. Before the menu exists it sets
 * progressPending, and onCreateOptionsMenu replays the call.
 */
private void updateRefreshAction()
{
	boolean needProgress = false;
	if (refreshMenuItem != null)
	{
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}
	else
		needProgress = true;
	progressPending = needProgress;
}

private void resetProgress()
{
	if (seekBar == null)
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null)
		seekBar.setProgress(0);
	setCurrentTimeText("0:00");
}

private void stopRefreshAnimation()
{
	if (refreshMenuItem != null)
	{
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	progressPending = false;
}

/**
 * Does nothing unless the service is playing this playlist. It sets the title only when no title
 * view is cached, shows the position or "0:00", starts progressUpdater one second later while
 * playing, and shows pause only while playing.
 */
private void refreshPlayerUi()
{
	if (audioService != null && isCurrentPlaylistPlaying())
	{
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int seekPosition = audioService.getPosition();
			setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

			if (audioService.isPlaying() && currentTimeView != null)
				currentTimeView.postDelayed(progressUpdater, 1000L);
		}
		else
			setCurrentTimeText("0:00");

    	// Update the play buttons to show a pause icon.
		updatePlayButtons(audioService.isPlaying());
	}
}

/**
 * The manager reads the playlist from its static current-playlist slot, so it is set before the
 * SAVE intent is started.
 */
private void savePlaylist()
{
	Intent saveIntent = new Intent("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.action.SAVE", null, this, Radio118935_PlaylistManager.class);
	saveIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118935_playlist.json");
	Radio118935_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveIntent);
}

private void startBlinking()
{
	if (blinker != null)
		blinker.start();
}

@Override
public void onItemClick(int itemIndex)
{
	// Negative indexes, such as a row that has no position, are ignored.
	if (itemIndex < 0)
		return;
	
	// Play the selected track.
	playTrack(itemIndex);
	
	getAnalyticsEventName();
	getActivityTitleForAnalytics();
}

/**
 * The group id carries the action and the item id carries the row index; onContextItemSelected
 * reads both back. With the field defaults in this class, only track info and share are added, and
 * track info only when the row has an item.
 */
@Override public void onCreateContextMenu(ContextMenu menu, int itemIndex)
{
	if (playlist != null && playlist.isValidIndex(itemIndex))
	{
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && isPhone())
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
	}
}

@Override 
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Radio118935_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Radio";
}

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

@Override
protected boolean isDetailActivity()
{
	return false;
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

/**
 * Back from the write-settings screen: if the permission is now granted and a request is pending,
 * it continues to the storage permission step; otherwise the pending request is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode)
	{
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
					requestSettingsPermission(pendingPermissionRequest, pendingPermissionItem);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;
			
		default:
			break;
	}	
    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed()
{		
	super.onBackPressed();
}

@Override
public void onClick(View view)
{
	if (view != null)
	{
		int viewId = view.getId();
		// Play re-sends this playlist and asks the service to play its current index, or 0 when
		// there is no playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Make sure service has correct playlist and options.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int playTrack = 0;
				if (playlist != null)
					playTrack = playlist.getCurrentIndex();				
				playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", playTrack);
				playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Prev and next are forwarded to the service only while it plays this playlist.
			// Otherwise only the local selection moves and the list is redrawn; nothing starts
			// playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}	
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it
			// starts from OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
}

@Override
public boolean onContextItemSelected(final MenuItem menuItem)
{
	int itemIndex = menuItem.getItemId();
	// An item id of -1 carries no row, so the parent class handles it.
	if (itemIndex == -1)
		return super.onContextItemSelected(menuItem);

	int menuGroupId = menuItem.getGroupId();
	// Track info only records the item and shows the progress dialog; onPrepareDialog for that
	// dialog starts the actual fetch.
	if (menuGroupId == 6)
	{
		// Track info.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				item.type.isLiveStream();
				pendingInfoItem = item;
				showDialog(SHOW_PROGRESS_MESSAGE);
			}
		}
		return true;
	}

	Intent intent = null;
	switch (menuGroupId)
	{
		case 1:		// Set Ringtone.
			if (ringtoneAllowed)
			{
				// Sound requests first need the system-settings permission, then storage
				// permission, before setSoundFromItem runs.
				if (canWriteSettings())
					requestSettingsPermission(1, itemIndex);
				else
					showWriteSettingsRequest(1, itemIndex);
				return true;
			}
			break;
			
		case 2:		// Set Notification Sound.
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestSettingsPermission(2, itemIndex);
				else
					showWriteSettingsRequest(2, itemIndex);
				return true;
			}
			break;
			
		case 3:		// Set Alarm Sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestSettingsPermission(3, itemIndex);
				else
					showWriteSettingsRequest(3, itemIndex);
				return true;
			}
			break;
			
		case 4:		// Share
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						String nowPlaying = buildNowPlayingText(item);
						// A row with no usable text is shared as listening to the station's name.
						String body = nowPlaying.length() == 0
							? getString(R.string.listening_to, StationNames.getName(this, stationId))
							: nowPlaying;

			            // Create a share intent.
			            final Intent shi = new Intent(Intent.ACTION_SEND);
			            shi.setType("text/plain");
			            shi.putExtra(Intent.EXTRA_TEXT, body);

			            intent = shi;																											 
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				

				if (intent != null)
				{
					startActivity(intent);																											 
					return true;
				}							
			}
			break;
			
		case 11:	// Download and play.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Two separate ids are drawn so the load PendingIntent and the play
					// PendingIntent get different request codes; PendingIntents that differ only
					// in extras would otherwise match.
					int requestCode = IdGenerator.next();
					Playlist audioPlaylist = playlist;
					String title = item.title; 

					// The intent passes the track and playlist back to the service.
					intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

					if (audioPlaylist != null)
						intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", audioPlaylist.id);
					intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118935_PlaylistManager.getKeyPrefix());

					if (title != null && !title.isEmpty())
						intent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);

					// The service needs the intent to load the playlist.
					Intent loadIntent = Radio118935_PlaylistManager.createLoadIntent(this, "Radio118935_playlist.json");
					intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent resultIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (resultIntent != null)
					{
						// With a bound cache service the download starts directly; without one,
						// AudioCacheService is started with the same URI and the play
						// PendingIntent to fire when it finishes.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true, resultIntent);
						}
						else
						{
							// Create the download intent for the cache service.
							Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", resultIntent);
							startService(cacheIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}					
				}
			}
			break;
			
		case 12:	// Download.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Download without auto-play: queued on the bound service, or sent as a
					// DOWNLOAD intent with AUTOPLAY false.
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(item.uri);
						return true;
					}

					Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
					cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
					startService(cacheIntent);
					return true;
				}
			}
			break;
			
		case 13:	// Cancel download.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			}
			break;
			
		case 14:	// Play.
		case 15:
			playTrack(itemIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
			
		case 16:	// Pause.
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows fall through and are still reported as handled.
				boolean isPlaying = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex);
				if (isPlaying)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
			
		case 17:	// Stop.
			if (audioService != null && playlist != null)
			{
				boolean isPlaying = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex);
				if (isPlaying)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;					
				}
			}
			break;
			
		case 18:	// Reset the cached item.
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// Resetting the current track also resets the player. The saved progress goes to 0
				// only when the cache service is bound, and the list is redrawn only if something
				// changed.
				boolean isPlaying = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex);
				if (isPlaying)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPlayer();
					
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					changed = true;
				}
					
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 19:	// Delete from cache.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteDownload(item.uri);
						return true;
					}

					Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
					startService(cacheIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
	}
	
	// Known groups whose conditions failed still report the item as handled.
	return true;
}

/**
 * Builds the controls and the list, then restores dialog and refresh state and decides whether to
 * auto-play. It then either builds the playlist from resources, asks the manager to load it, or
 * waits for a load already running, before setting the volume stream, loading the ad and tinting
 * the controls.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	// Get the local broadcast manager.
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
	// Show the title.
	setToolbarTitle(R.string.Radio118935_activity_title);

	// Inflate the audio controls.
	ViewStub controlsHost = (ViewStub)findViewById(R.id.music_controls);
	if (controlsHost != null)
	{
		controlsHost.setLayoutResource(R.layout.radio_controls);			
		controlsHost.setInflatedId(View.NO_ID);
		// If the stub yields no layout, the controls area is hidden.
		if (controlsHost.inflate() == null)
		{
			// Hide the controls.
			controlsHost.setVisibility(View.GONE);
		}
	}		

	// Remember our buttons for state updates.
	if (playButton == null)
		playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null)
		playButton.setOnClickListener(this);
	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null)
		pauseButton.setOnClickListener(this);
	if (stopButton == null)
		stopButton = (ImageButton)findViewById(R.id.stop);
	if (stopButton != null)
		stopButton.setOnClickListener(this);
	
	// Set up the recycler view.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (stationId == -1)
		stationId = StationNames.getDefaultStationId(this);

	boolean needsShout;
	// needsShout is true when the info dialog was showing or an info fetch was pending, and it
	// forces the playlist to be reloaded with a max age of 0.
	if (savedInstanceState != null)
	{
		needsShout = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = needsShout;
		lastFailedUrl = savedInstanceState.getString("LastBad7Html");
		pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		if (pendingInfoItem != null)
			needsShout = true;

		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null)
			setTrackTitle(statusText);
		
		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	else
		needsShout = false;

	boolean fromNotification = false;
	Intent intent = getIntent();
	if (intent != null)
	{
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		fromNotification = intent.getBooleanExtra("fromNotification", false);
	}
	// Auto-play is only for a fresh launch. Example: recreation after rotation has saved state, so
	// false; a launch from the notification is also false, so a running session is not restarted.
	autoPlayPending = savedInstanceState == null && !fromNotification;

	// Check if the playlist manager is loading or expanding.
	if (!Radio118935_PlaylistManager.isLoadingOrExpanding(this))
	{
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio118935_track_types, R.array.Radio118935_track_files);					
		if (playlistExpandable)
		{
			needRefreshAction = true;

			// Load the saved playlist, or force a reload if track info was being shown.
			long oldestAllowed = 86400000L;
			// Normally a saved playlist up to 24 hours old is accepted; 0 makes any saved copy too
			// old.
			if (showingTrackInfo || needsShout)
				oldestAllowed = 0L;

			loadPlaylist(oldestAllowed);
		}
		else
		{
			// Use the built-in resources.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.path = "Radio118935/radio_playlist_499202_389039_118935"; 
			Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Radio118935_track_files,
					R.array.Radio118935_track_titles,
					R.array.Radio118935_track_descriptions,
					R.array.Radio118935_track_types);
			resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			resourceBuilder.shuffleMode = getPlaylistMode();
			resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
			resourceBuilder.ownerClassName = getClass().getName();
			playlist = resourceBuilder.build();
							
			refreshPlaylistAdapter();
		}
	}
	else
	{
		// After recreation the restored expandable flag is kept; it is recomputed only on a fresh
		// start.
		if (savedInstanceState == null)
			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio118935_track_types, R.array.Radio118935_track_files);

		// Start the progress icon.
		if (Radio118935_PlaylistManager.isExpanding(this))
			updateRefreshAction();
	}
	
	setVolumeControlStream(AudioManager.STREAM_MUSIC);	

	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (disp != null)
		rotation = disp.getRotation();
	
	applyToolbarColor(-1);
}

@Override
protected Dialog onCreateDialog(int id)
{
    Dialog dialog;
    
    switch (id)
    {
	    case SHOW_TRACK_INFO_MESSAGE:
	    {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog fills it each time the dialog is
			// shown and onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			final Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
			            }
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
			        public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
			        }
					})
				.create();

			dialog = trackInfoDialog;
	    }
	    break;
	    
	    case SHOW_PROGRESS_MESSAGE:
	    {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and clears the pending
					// item, so a restored state does not restart it. removeDialog drops the
					// instance, and the next showDialog builds a new one.
					if (infoLoadTask != null)
					{
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;

						removeDialog(SHOW_PROGRESS_MESSAGE);						
					}
				}
			});

			dialog = progressDialog;
	    }
	    break;
	    
	    default:
	        dialog = super.onCreateDialog(id);
		    break;
    }
    
    return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.radio_list_options_menu, menu);

	// Share is forced onto the action bar with its icon; otherwise it is removed from the menu.
	if (shareOnActionBar)
	{
		MenuItem item = menu.findItem(R.id.share);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
		menu.removeItem(R.id.share);
	
	// The refresh item is kept only when the playlist is expandable, and an animation requested
	// before the menu existed is started now.
	if (needRefreshAction)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending)
			updateRefreshAction();
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(menuInflater, menu, false);	
}

@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();

	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override protected void onDestroy()
{
	// The info task is cancelled and the service reference dropped; unbinding already happened in
	// onStop.
	if (infoLoadTask != null)
	{
		infoLoadTask.cancel(true);
		infoLoadTask = null;
	}
	pendingInfoItem = null;

	// Null out our service reference; we no longer need it.
	audioService = null;

	super.onDestroy();
}

@Override public boolean onOptionsItemSelected(MenuItem item)
{
	boolean result = false;
	
	switch (item.getItemId())
	{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
		case R.id.refresh:
			// The list position is saved first so the reloaded list can scroll back to it.
			savePlaybackState();
			// Start the expansion process.
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			else
				result = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			else
				result = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			else
				result = false;
			break;
			
		case R.id.share:
		{
			String body = "";
			
			// If there is a current track, share it.
			if (audioService != null && audioService.hasTrack())
			{
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
					body = getString(R.string.listening_to, currentTrack);

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote())
				{
					if (body.length() > 0)
						body = body + " ";
					body = body + item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// We aren't playing yet, so share the selected track.
				body = buildNowPlayingText(playlist.getCurrentItem());
			}
						
			String text = body.length() == 0
				? getString(R.string.listening_to, StationNames.getName(this, stationId))
				: body;
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
			break;
		}
						
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items return false after applying the mode, so the parent class also
			// receives the selection.
			result = false;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;

		default:
			result = false;
			break;
	}

	// If we didn't handle the item, let the parent try.
	if (!result)
	{
		if (super.onOptionsItemSelected(item))
			result = true;
	}
	
	return result;
}

@Override protected void onPause()
{
	super.onPause();

	// The list position and player state are saved on every pause so refreshPlaylistAdapter can
	// restore them.
	savePlaybackState();
	retainingInstance = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
	    case SHOW_TRACK_INFO_MESSAGE:
	    {
	        // Each of the five sections is shown only when its text is non-empty, and its heading
	        // and divider line are hidden with it.
	        if (showingTrackInfo && trackInfoView != null)
	        {
	        	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
	        	if (titleView != null)
	        		titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	        	{
	        		if (artistHeading != null)
	        			artistHeading.setVisibility(View.VISIBLE);
	        		if (artistLine != null)
	        			artistLine.setVisibility(View.VISIBLE);
	        		if (artistView != null)
	        		{
	        			artistView.setText(trackInfoArtist);
			    		artistView.setVisibility(View.VISIBLE);	        			
	        		}
	        	}
	        	else
	        	{
	        		if (artistHeading != null)
	        			artistHeading.setVisibility(View.GONE);
	        		if (artistLine != null)
	        			artistLine.setVisibility(View.GONE);
	        		if (artistView != null)
	        			artistView.setVisibility(View.GONE);
	        	}
	        	
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	        	{
	        		if (albumHeading != null)
	        			albumHeading.setVisibility(View.VISIBLE);
	        		if (albumLine != null)
	        			albumLine.setVisibility(View.VISIBLE);
	        		if (albumView != null)
	        		{
	        			albumView.setText(trackInfoAlbum);
		        		albumView.setVisibility(View.VISIBLE);	        			
	        		}
	        	}
	        	else
	        	{
	        		if (albumHeading != null)
	        			albumHeading.setVisibility(View.GONE);
	        		if (albumLine != null)
	        			albumLine.setVisibility(View.GONE);
	        		if (albumView != null)
	        			albumView.setVisibility(View.GONE);
	        	}
	        	
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0)
	        	{
	        		if (yearHeading != null)
	        			yearHeading.setVisibility(View.VISIBLE);
	        		if (yearLine != null)
	        			yearLine.setVisibility(View.VISIBLE);
	        		if (yearView != null)
	        		{
	        			yearView.setText(trackInfoYear);
	        			yearView.setVisibility(View.VISIBLE);        			
	        		}
	        	}
	        	else
	        	{
	        		if (yearHeading != null)
	        			yearHeading.setVisibility(View.GONE);
	        		if (yearLine != null)
	        			yearLine.setVisibility(View.GONE);
	        		if (yearView != null)
	        			yearView.setVisibility(View.GONE);
	        	}
	        	
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	        	{
	        		if (shoutcastHeading != null)
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		if (shoutcastLine != null)
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		if (shoutcastView != null)
	        		{
	        			shoutcastView.setText(trackInfoShoutcast);
	        			shoutcastView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (shoutcastHeading != null)
	        			shoutcastHeading.setVisibility(View.GONE);
	        		if (shoutcastLine != null)
	        			shoutcastLine.setVisibility(View.GONE);
	        		if (shoutcastView != null)
	        			shoutcastView.setVisibility(View.GONE);
	        	}
	        	
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	        	{
	        		if (descriptionHeading != null)
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		if (descriptionLine != null)
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		if (descriptionView != null)
	        		{
	        			descriptionView.setText(trackInfoDescription);
	        			descriptionView.setVisibility(View.VISIBLE);

			        	// Restore the saved scroll position.
			        	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			        	if (scrollView != null)
			        	{
				            // The scroll is posted so it runs after the dialog has laid out the
				            // text; scrolling before layout would have no effect.
				            scrollView.post(new Runnable() { 
				                public void run() {          	    		
				                	scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            }); 		        		
			        	}
	        		}
	        	}
	        	else
	        	{
	        		if (descriptionHeading != null)
	        			descriptionHeading.setVisibility(View.GONE);
	        		if (descriptionLine != null)
	        			descriptionLine.setVisibility(View.GONE);
	        		if (descriptionView != null)
	        			descriptionView.setVisibility(View.GONE);
	        	}
	        }
	    }
	    break;
	    
	    case SHOW_PROGRESS_MESSAGE:
	    	// Starts the fetch that suits the item: listener stats for a live stream whose URL has
	    	// not failed before, embedded metadata for an asset, and stream metadata otherwise.
	    	// Every callback ends in showTrackInfo, which removes this dialog. With no pending
	    	// item, as after recreation once the fetch was done, the dialog is just removed.
	    	if (pendingInfoItem != null)
	    	{
		    	final AudioItem item = pendingInfoItem;
		    	if (item.type.isLiveStream())
				{
		    		if (isDifferentFromLastFailed(item.uri))
		    		{
		    			pendingInfoItem = item;
		    			RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener()
		    			{
		    				@Override
		    				public void onStatsLoaded(ListenerStats result)
		    				{
		    		    		ListenerStats stats = (ListenerStats)result;
		    		    		// A failed or empty result records the URL, so the next request
		    		    		// for it skips the network and shows the dialog directly.
		    		    		if (stats == null || stats == ListenerStats.empty())
		    		    			lastFailedUrl = item.uri;
		    		    		showTrackInfo(item, stats);
		    		    	}

		    				@Override
		    				public void onStatsFailed()
		    				{
		    					// Failure goes through the same path with null stats, so it
		    					// records the URL and still shows the dialog.
		    					onStatsLoaded(null);
		    				}
		    			};
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoLoadTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
		    		}
		    		else
		    		{
		    			// This URL failed before, so just show what we have.
		    			showTrackInfo(item, ListenerStats.empty());
		    		}
			    }
			    else
			    {
		    		pendingInfoItem = item;
			    	TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
		    			@Override
		    			public void onTrackInfoLoaded(String title, String album, String artist, String year)
		    			{
		    				// For files and assets, only a failed read counts as failure. Stats
		    				// are always null here, so no listener stats section is shown.
		    				showTrackInfo(item, null);
		    	    	}

		    			@Override
		    			public void onTrackInfoFailed()
		    			{
		    				lastFailedUrl = item.uri;
		    				showTrackInfo(item, null);
		    			}
					};

					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoLoadTask = assetTask;
						try
						{
							// Open the asset with either just its name or a path that includes the folder.
							String assetPath = item.uri;
							String folder = playlist.folder;
							// A non-empty folder is prefixed. Example: folder "music" and URI
							// "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
							String pathname = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
							AssetFileDescriptor afd = getAssets().openFd(pathname);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, no dialog is shown; the fetch state
							// is cleared and the progress dialog removed.
							e.printStackTrace();
							
							infoLoadTask = null;
							pendingInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable(){
								    public void run()
									{
								    	// Remove the progress dialog since we are done.
								    	removeDialog(SHOW_PROGRESS_MESSAGE);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoLoadTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
			    }
	    	}
	    	else
	    	{
	    		if (handler != null)
	    		{
	    			handler.post(new Runnable(){
	    			    public void run()
	    				{
	    			    	// Remove the progress dialog.
	    			    	removeDialog(SHOW_PROGRESS_MESSAGE);
	    			    }
	    			});
	    		}
	    	}
	    	break;

	    default:
	    	break;
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	// Request codes 1 to 3 come from requestSettingsPermission, and the stored row index is used.
	// The pending values are cleared afterwards whatever the result.
	switch (requestCode)
	{
		case 1:	// ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:	// notification
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:	// alarm
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}

	pendingPermissionRequest = -1;
	pendingPermissionItem = -1;
}

@Override protected void onRestart()
{
	super.onRestart();
	
	// While stopped, the manager may have finished work. An expanded status triggers a new
	// expansion, and a saved status reloads the saved copy with the 24-hour limit.
	if (playlistExpandable)
	{
		AdManager.refresh();

		// Check if our playlist was saved or expanded while the activity was stopped.
		PlaylistStatus currentStatus = Radio118935_PlaylistManager.readStatus(this);
		if (currentStatus == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (currentStatus == PlaylistStatus.SAVED)
			loadPlaylist(86400000L);
	}
}

@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override protected void onResume()
{
	super.onResume();
}

@Override public Object onRetainCustomNonConfigurationInstance()
{
	// Set when the activity is about to be recreated for a configuration change; onPause clears it
	// again.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	
	// Save the persistent state.
	if (pendingInfoItem != null)
		outState.putParcelable("GettingTrackInfo", pendingInfoItem);

	outState.putString("LastBad7Html", lastFailedUrl);

	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read only while the info dialog shows; otherwise no offset is written,
	// and onCreate restores 0.
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

@Override protected void onStart()
{
	super.onStart();

	// The player type is re-read on each start.
	playerMode = PodcastPreferences.getPlayerType(this);

	// A bind is started only if none is active or pending, so repeated starts do not stack
	// bindings.
	if (!serviceBound && !serviceBindPending)
	{
		serviceBindPending = true;

		Intent playIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this, AudioService.class);
		playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
		bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	if (!cacheBound)
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	// Register the audio service notification receiver.
	if (audioServiceReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");				
		filter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
		filter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
		filter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		audioServiceReceiver = new AudioServiceReceiver();

		if (audioServiceReceiver != null)
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	}

	// Register the ringtone receiver.
	if (setRingtoneReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");				
		filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		setRingtoneReceiver = new SetRingtoneReceiver();

		if (setRingtoneReceiver != null)
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	}

	// Register the playlist manager receiver.
	if (playlistManagerReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_LOADED");				
		filter.addAction("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistManagerReceiver = new PlaylistManagerReceiver();

		if (playlistManagerReceiver != null)
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	// Brings the controls up to date right away, even before the service connects.
	refreshPlayerUi();
}

@Override protected void onStop()
{
	super.onStop();

	// Save the playlist to storage.
	if (playlistExpandable && !Radio118935_PlaylistManager.isSavingOrExpanding(this))
		savePlaylist();
	
	if (infoTask != null)
	{
		infoTask.cancel(true);
		infoTask = null;
	}

	if (cacheBound)
	{
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
	}

	// Unbind from the audio service.
	if (serviceBound || serviceBindPending)
	{
		unbindService(playbackConnection);
		serviceBound = false;
		serviceBindPending = false;
	}

	// Unregister the audio service notification receiver.
	if (audioServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

	// Unregister the ringtone receiver.
	if (setRingtoneReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}

	// Unregister the playlist manager receiver.
	if (playlistManagerReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}	
	
	// Null out the view references.
	trackTitleView = null;
	// Dropping these references makes them be looked up again after the next start.
	seekBar = null;

	// Stop any refresh indicator.
	stopRefreshAnimation();	
}

@Override
protected void onToolbarSwatchReady(int color, int swatchColor)
{
	// -1 means no swatch color, so the controls keep their background; the tint is still
	// reapplied.
	if (color != -1)
	{
		toolbarColor = color;
		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		if (controls != null)
			controls.setBackgroundColor(toolbarColor);
	}
	applyToolbarColor(swatchColor);
}

@Override
protected void onUserLeaveHint()
{
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}

public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}

/**
 * On LOADED or EXPANDED, the manager's current playlist replaces ours, with repeat set OFF and the
 * current shuffle mode kept. It is synced to the service and the list is rebuilt, and LOADED also
 * saves it back. NOT_LOADED falls back to expanding, and an expansion error stops the refresh
 * animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context contextReceiver, Intent intent)
	{
		String action = intent.getAction();
		if ("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Update the service if it has no playlist or its playlist matches ours.
			boolean autoPlay = false;
			// Whether to hand the new list to the service is decided before our playlist is
			// replaced: only when the service has none or has one equivalent to the old list.
			if (audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.isSameAs(playlist))
					autoPlay = true;
			}
			
			Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
			Playlist externalPlaylist = Radio118935_PlaylistManager.getCurrentPlaylist();
			if (externalPlaylist != null)
			{
				playlist = externalPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);
				refreshPlaylistAdapter();
				savePlaylist();

				if (autoPlay)
				{
			    	// autoPlay is true only when audioService was non-null above, so the service
			    	// is present here.
			    	audioService.setPlaylist(playlist);
			    	audioService.playerType = 3;
				}

				isVisualizerEnabled();
				isProgressEnabled();
				refreshPlayerUi();
				
				if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					startBlinking();

				isCacheSyncEnabled();
			}
		}
		else if ("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// The list wasn't found on storage or is too old, so expand it.
			expandPlaylist();
		}
		else if ("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Update the service if it has no playlist or its playlist matches ours.
			boolean autoPlay = false;
			if (audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.isSameAs(playlist))
					autoPlay = true;
			}
			
			Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			Playlist externalPlaylist = Radio118935_PlaylistManager.getCurrentPlaylist();
			if (externalPlaylist != null)
			{
				playlist = externalPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;	

				syncServicePlaylist(playlist);
				refreshPlaylistAdapter();

				if (autoPlay)
				{				
			    	audioService.setPlaylist(playlist);
			    	audioService.playerType = 3;
				}

				isCacheSyncEnabled();
			}

			// Stop the refresh indicator.
			stopRefreshAnimation();
		}
		else if ("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.renlavik.radiopetrecere2016.Radio118935.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// The status string must be a PlaylistStatus name; Enum.valueOf throws
				// IllegalArgumentException for any other value.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						// Stop the refresh indicator.
						stopRefreshAnimation();
						break;

					default:
						break;
				}
			}
		}
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		isCacheSyncEnabled();
	}
}

/**
 * Maps service broadcasts onto the controls, ignoring all of them while the service plays another
 * playlist. Preparing shows the new title and pause with the time at zero; Stopped resets progress
 * and shows play; Playing refreshes the UI; Paused shows play and starts blinking. Every state
 * change then redraws the list's play indicators.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Only respond if we are the current playlist.
		if (!isCurrentPlaylistPlaying())
			return;

		if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
			intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);

			switch (AudioService.PlayerState.valueOf(state))
			{
				case Preparing:
					if (audioService != null)
					    setTrackTitle(audioService.getNowPlayingText());

					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();

					// The audio service is not playing, so any previous streaming item title is wrong.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					isVisualizerEnabled();
					isProgressEnabled();
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				default:
					break;
			}

			// Force an update of any track play state indicators.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action))
		{
			if (seekBar != null)
			{
				int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(formatTime(position));
			}
			else
			{
				isProgressEnabled();
				int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
				setCurrentTimeText(formatTime(position));
			}
		}
		else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			isNowPlayingEnabled();
			String text = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no_track string. While the service is stopped, any other text
			// is replaced by an empty title, unless the title shown is already no_track.
			if (text == null || text.length() == 0)
				text = getString(R.string.no_track);
			else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
			{
				// The audio service is not playing, so any previous streaming item title is wrong.
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
			}
			setTrackTitle(text);
		}
		else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action))
		{
		}
		else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action))
		{
			String errorMessage = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
			// A service error message replaces the track title.
			if (errorMessage != null)
				setTrackTitle(errorMessage); 
		}
	}
}
}
