/*
 * Runs a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and sends
 * play, pause, stop, next and previous requests to a bound AudioService as start intents. onStart
 * binds the audio and cache services and registers three local broadcast receivers. onStop saves
 * an expandable playlist, cancels the cache sync task and undoes those bindings and registrations,
 * so the two methods must stay paired. Playlist loading and expansion run in a separate manager
 * service, and its result broadcasts replace mPlaylist, pass it to the audio service and redraw
 * the list. A per-track context menu leads to a track info dialog filled by background tasks,
 * ringtone setting behind permission checks, and cache actions, while CacheSyncTask matches each
 * track's cache state to the files on disk and to playback.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio118769 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Feeds both analytics hooks: getActivityTypeForAnalytics returns it unchanged, and
	 * getAnalyticsEventName lowercases it and appends a suffix, so "Radio" becomes "radio_event".
	 */
	private static final String EVENT_NAME = "Radio";
	private static final String PLAYLIST_ID = "Radio118769";
    /**
     * Path given to every PlaylistBuilder in this class, in onCreate and in expandPlaylist, so
     * both routes produce playlists under the same ID prefix.
     */
    private static final String PLAYLIST_NAME = PLAYLIST_ID + "/" +
			"radio_playlist_499202_389039_118769";
    /**
     * Evaluates to "Radio118769_playlist.json". It is the file name sent to the playlist manager
     * for load, save and expand, and it is passed to createLoadIntent for the cache-and-play path.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_ID + "_playlist.json";
	/**
	 * The cache service connection sets this as the cache service's current file and then asks it
	 * to load CACHE_FILENAME, in that order.
	 */
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = PLAYLIST_ID + "_cache.dat";
	/**
	 * Name of the shared preferences file behind getPrefs, which holds the repeat and shuffle
	 * modes; list position and player state go to the activity's own getPreferences file instead.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES = "com.renlavik.radiopetrecere2016.AudioActivity";
	/**
	 * Both mode keys store an enum name taken from mode.name(); the shuffle mode is written under
	 * the key string "PLAYLIST_MODE".
	 */
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * These three keys are written by savePlaylistPosition; only PREF_KEY_LIST_INDEX is read back,
	 * by refreshPlaylistView, to scroll to the saved row.
	 */
	private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_LIST_INDEX = "listIndex";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; together they rebuild the
	 * track info dialog, the refresh action state and the status line after a restart.
	 */
	private static final String SAVED_STATE_INFO_ITEM = "GettingTrackInfo";
	private static final String SAVED_STATE_SHOWING_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; its value 50
	 * keeps it apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Launch intent extras read in onCreate: a track index to start playing, and a flag for
	 * launches from a notification, which suppresses the autoplay on start.
	 */
	private static final String AUTO_PLAY_TRACK_INDEX_EXTRA = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * IDs for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_PROGRESS = 3;

	// context menu groups; the first three also serve as permission request codes
	private static final int CONTEXT_ID_SET_RINGTONE = 1;
	private static final int CONTEXT_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ID_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_ID_SHARE_TRACK = 4;
	/**
	 * onContextItemSelected switches on these group IDs, while the menu item ID carries the
	 * playlist position of the pressed row.
	 */
	private static final int CONTEXT_ID_TRACK_INFO = 6;
	private static final int CONTEXT_ID_CACHE_TRACK = 11;
	private static final int CONTEXT_ID_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_ID_CANCEL_CACHING_TRACK = 13;
	private static final int CONTEXT_ID_PLAY_TRACK = 14;
	private static final int CONTEXT_ID_CHANGE_TO_AUDIO_CACHE = 15;
	private static final int CONTEXT_ID_CHANGE_TO_STREAMING = 16;
	private static final int CONTEXT_ID_STOP_PLAYING_TRACK = 17;
	private static final int CONTEXT_ID_STOP_CONTENT_SERVICE = 18;
	private static final int CONTEXT_ID_DELETE_CACHE = 19;

	private static boolean sVerbose = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The list shown in the RecyclerView and passed to the audio service; it is replaced whenever
     * the playlist manager broadcasts a loaded or expanded playlist.
     */
    private Playlist mPlaylist;
	private int mToolbarColor;
	/**
	 * -1 until onCreate fills in the default station; the station name is the fallback share text
	 * when no track text is available.
	 */
	int mStationId = -1;
	private String mStatusText;
	/**
	 * Remembers the context group (1 to 3) and row of a ringtone request across permission
	 * prompts; -1 in both means nothing is pending, and each outcome of a prompt resets both.
	 */
	private int mPendingRingtoneType = -1;
	private int mPendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType mPlaybackMode = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so each new message replaces the text of the same
	 * toast instead of queueing another one.
	 */
	private Toast mToast = null;
	/**
	 * Starting values only; applyToolbarColor recomputes both from the toolbar theme or from a
	 * swatch colour.
	 */
	private int mMainColor = -536870913;
	private int mAccentColor = -536870913;
	protected RecyclerView mRecyclerView;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * mServiceBound turns true in onServiceConnected, while mServiceBindPending is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even if the
	 * connection never arrived.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBindPending = false;
	/**
	 * Gate both the context menu entries and their handlers in onContextItemSelected; with the
	 * starting values only sharing is offered.
	 */
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationEnabled = false;
	private boolean mAlarmEnabled = false;
	private boolean mShareTrackEnabled = true;
	/**
	 * True while the track info dialog is on screen; saved across restarts and cleared by the
	 * dialog's OK button and cancel listener.
	 */
	boolean mShowingTrackInfo;
	private TextView mCurrentTimeView;
	private TextView mTrackTitleView;
	private SeekBar mSeekBar;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	/**
	 * Flipped on each Blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean mBlinkVisible = false;
	/**
	 * Used to post dialog changes to the main thread, because the track info callbacks may arrive
	 * from background tasks.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Reads the playback position, shows it, and reposts itself one second later only while the
	 * service reports playing, so it stops by itself once playback pauses or stops.
	 */
	private Runnable mProgressUpdater = new Runnable()
	{
		public void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int position = mAudioService.getPosition();
					// -1 means the service has no position; the time then reads 0:00.
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposting on the seek bar's queue keeps the one-second loop going;
					// updateNowPlaying starts the first run.
					if (mAudioService.isPlaying())
						mSeekBar.postDelayed(mProgressUpdater, 1000);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop reposts on
					// the time view instead.
					int position = mAudioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");

					if (mAudioService.isPlaying())
						mCurrentTimeView.postDelayed(mProgressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mDisplayRotation = -1;
	/**
	 * A track index from the launch intent, or -1; it takes priority over mAutoPlayOnStart, and
	 * both are consumed by whichever of onServiceConnected or refreshPlaylistView first runs with
	 * both a playlist and a service.
	 */
	private int mAutoPlayTrackIndex = -1;
	/**
	 * True only on a fresh launch that did not come from a notification; onCreate sets it.
	 */
	private boolean mAutoPlayOnStart;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * True when the track list is produced by the playlist manager service rather than built
	 * directly from resource arrays; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * The refresh menu item, or null when the menu has not been created or the refresh action is
	 * not needed.
	 */
	private MenuItem mRefeshMenuItem;
	/**
	 * Holds a refresh animation that could not start yet because the menu item did not exist;
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private boolean mRefreshAnimating;
	private boolean mNeedRefreshAction;
	private LocalBroadcastManager mLocalBroadcastManager;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * Bound cache service, or null; the cache context actions call it directly when set and fall
	 * back to start intents when null.
	 */
	private AudioCacheService mAudioCacheService;
	private boolean mCacheServiceBound;
	/**
	 * At most one sync pass runs: syncCache cancels the previous task before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask mCacheSyncTask;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View mTrackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved on restart and restored by a post after the
	 * description is filled.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	private CacheLoader mCacheServiceRef;
	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
	 * as a Parcelable so the fetch can restart after recreation.
	 */
	AudioItem mPendingInfoItem;
	TrackInfoTask mTrackInfoTask;
	/**
	 * URI of the last live stream whose stats came back empty or failed; isNewHtml compares
	 * against it so that stream is not fetched again.
	 */
	volatile String mLastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean mRetaining;
	//--------------------------------------------------------------------------------------------//

	private ServiceConnection mAudioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceReference is dereferenced to reach the
			// running AudioService.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			mServiceBound = true;
			// Called after mAudioService is assigned, because updateNowPlaying does nothing
			// without a service.
			updateNowPlaying();

			if (mAudioService != null)
			{
				// When the service is paused on this activity's playlist, the time display starts
				// blinking at once.
				if (isPlayingPlaylist())
				{
					if (mAudioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (mBlinker != null)
							mBlinker.start();
					}
				}
			}

			if ((mPlaylist != null) && (mAudioService != null))
			{
				Playlist p = mAudioService.getPlaylist();
				// A service with no or an empty playlist receives ours without autostart; a
				// service holding an equivalent playlist has its instance adopted instead, so the
				// list shows the service's current index and state.
				if ((p == null) || (p.size() == 0))
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					mAudioService.setAutoStart(false);
				}
				else if (mPlaylist.isSameAs(p))
				{
					mPlaylist = p;
					mAudioService.playerType = 3;
					mAudioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}

				// Autoplay may start only when the service is stopped, or paused on a different
				// playlist; it never interrupts a track that is playing, nor one of ours that is
				// paused.
				boolean canAutoPlay = mAudioService.isStopped()
						|| (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()));
				// The index request wins over the start-of-launch flag, and both are cleared
				// whether or not playback started, so a later reconnection does not play again.
				if (mAutoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
						playTrackAt(mAutoPlayTrackIndex);
					mAutoPlayTrackIndex = -1;
					mAutoPlayOnStart = false;
				}
				else if (mAutoPlayOnStart)
				{
					if (canAutoPlay)
						playTrackAt(0);
					mAutoPlayOnStart = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			mServiceBound = false;
		}
	};
	private boolean mShowShareAction = true;

	private ServiceConnection mCacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			mCacheServiceBound = true;
			// The index file is set before the load request, and syncCache runs last because the
			// sync task reads mAudioCacheService, which is assigned just above.
			mAudioCacheService.setCurrentFile(CACHE_INDEX_FILENAME);
			mAudioCacheService.requestLoad(CACHE_FILENAME);
			syncCache();
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			mCacheServiceBound = false;
			// mAudioCacheService itself is cleared only in onStop.
			mCacheServiceRef = null;
		}
	};

	/**
	 * Each tick toggles the current time view's visibility; the blinker starts on pause, and
	 * stopBlinking stops it and restores the view.
	 */
	private Blinker mBlinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (mCurrentTimeView != null)
			{
				if (mBlinkVisible)
					mCurrentTimeView.setVisibility(View.VISIBLE);
				else
					mCurrentTimeView.setVisibility(View.INVISIBLE);

				mBlinkVisible = !mBlinkVisible;
			}
		}
	});
	//--------------------------------------------------------------------------------------------//

	protected String getActivityTypeForAnalytics()
	{
		// Base class hooks: analytics type and title, no custom window colour, a toolbar, and not
		// a detail screen.
		return EVENT_NAME;
	}
	//--------------------------------------------------------------------------------------------//

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio118769_activity_title);
	}
	//--------------------------------------------------------------------------------------------//

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	//--------------------------------------------------------------------------------------------//

	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	//--------------------------------------------------------------------------------------------//

	protected boolean isDetailActivity()
	{
		return false;
	}
	//--------------------------------------------------------------------------------------------//

	protected boolean isParentReachable()
	{
		// Reachability of the parent is decided by the shared static helper with the "material"
		// argument.
		return sParentChecker.isReachable(this, "material");
	}
	//--------------------------------------------------------------------------------------------//

	protected boolean isToolbarEnabled()
	{
		return true;
	}
	//--------------------------------------------------------------------------------------------//

	private static String getAnalyticsEventName()
	{
		// For EVENT_NAME "Radio" this returns "radio_event".
		return (EVENT_NAME).toLowerCase() + "_event";
	}
	//--------------------------------------------------------------------------------------------//


	private String getCurrentTrackMessage(AudioItem item)
	{
		// Builds "Title (Artist, Album, Year)" with only the parts present; for example title
		// "Song", artist "A", no album and year "2001" gives "Song (A, 2001)", which is then
		// wrapped in the listening_to string.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// With no artist, album or year the title stays bare, without empty parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else
					{
						// Without an artist the parentheses start with the album, or hold only the
						// year.
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else if (hasYear)
							title += year;
					}

					title += ")";
				}

				// Remote items get their URI appended after a space, so a shared message carries
				// the stream address.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			}
			else
			{
				// An item with no title is described by its URI alone, without parentheses; a null
				// item or one with neither gives the empty string.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					text = item.uri;
			}
		}

		// An empty text stays empty, so callers can fall back to the station name.
		String message = text.length() > 0 ? getString(R.string.listening_to, text) : "";

		return message;
	}
	//--------------------------------------------------------------------------------------------//


	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	//--------------------------------------------------------------------------------------------//

	private void requestRingtonePermission(int ringtoneType, int index)
	{
		// The pending type and row are stored first, because the permission dialog and the result
		// callback read them later rather than the arguments.
		mPendingRingtoneType = ringtoneType;
		mPendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog comes first: OK requests
			// the permission with the context group as request code, while the Cancel button or a
			// dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.
					WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio118769.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										mPendingRingtoneType);
								break;
								
							default:
								mPendingRingtoneType = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						mPendingRingtoneType = -1;
						mPendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, handler, cancelHandler);
			}
			else
			{
				// The context group ID (1 to 3) doubles as the request code, which is how
				// onRequestPermissionsResult knows which sound type to set.
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// With the permission already granted, the context group is mapped to the matching
			// RingtoneManager type and set at once, then the pending request is cleared.
			switch (ringtoneType)
			{
				case CONTEXT_ID_SET_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_ID_SET_NOTIFICATION_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_ID_SET_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			mPendingRingtoneType = -1;
			mPendingTrackIndex = -1;
		}
	}
	//--------------------------------------------------------------------------------------------//


	private void startPlaylistLoad(long maxAge)
	{
		// Asks the playlist manager service to load the saved playlist file, passing maxAge in
		// milliseconds; onCreate passes 0 or one day, and onRestart one day.
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.LOAD", null,
				this, Radio118769_PlaylistManager.class);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	//--------------------------------------------------------------------------------------------//


	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// The fetch counts as finished before the UI work is posted, so a cancel arriving in
		// between has no task to cancel.
		mPendingInfoItem = null;
		mTrackInfoTask = null;
		if (mHandler != null)
		{
			final Radio118769 self = Radio118769.this;
			// Posted to the main thread because this is reached from the stats task's listener;
			// the progress dialog is removed before the info dialog is shown.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					self.removeDialog(DIALOG_ID_PROGRESS);
					
					self.fillTrackInfo(item, stats);
					self.mTrackInfoScrollY = 0;
					self.mShowingTrackInfo = true;
					self.showDialog(DIALOG_ID_TRACK_INFO);
					self.isNewHtml(item.uri);
				}
			});
		}
	}
	//--------------------------------------------------------------------------------------------//


	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcastInfo;
		// Null stats and the value of ListenerStats.empty() (compared by reference) both produce a
		// title-only dialog with no statistics section.
		if ((stats != null) && (stats != ListenerStats.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is added below the item title after a blank line, for
			// example "Station", blank line, "Now Song".
			if (stats.getStreamTitle().length() > 0)
				mTrackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getStreamTitle();
			else
				mTrackInfoTitle = item.title;

			// Any non-zero online value counts as online. The text has five lines: status, current
			// and unique listeners, peak, max listeners, and bitrate.
			int onlineResource = (stats.online != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			shoutcastInfo = getString(onlineResource) + lineSeparator +
					getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners),
							Integer.valueOf(stats.uniqueListeners)) + lineSeparator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) +
					lineSeparator +
					getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		}
		else
		{
			mTrackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		// Artist, album and year are cleared because this path has no tag data, and
		// onPrepareDialog hides a section whose text is empty.
		mTrackInfoShoutcast = shoutcastInfo;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}
	//--------------------------------------------------------------------------------------------//


	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler)
	{
		// The same click handler serves OK and Cancel, so every handler passed in must switch on
		// which button was pressed.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}
	//--------------------------------------------------------------------------------------------//
	
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Both playlist instances are updated because the service may hold a different instance
		// from mPlaylist, then the mode name is saved; a null or empty message shows no toast.
		if (mPlaylist != null)
			mPlaylist.shuffleMode = mode;

		Playlist p = null;
		if (mAudioService != null)
			p = mAudioService.getPlaylist();

		if (p != null)
			p.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	//--------------------------------------------------------------------------------------------//
	
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Like setPlaylistMode, but the service is changed through setRepeatMode rather than a
		// field on its playlist.
		if (mAudioService != null)
			mAudioService.setRepeatMode(mode);

		if (mPlaylist != null)
			mPlaylist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	//--------------------------------------------------------------------------------------------//
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the local receivers through it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio118769_activity_title);

		// Swaps the stub for the radio controls layout; with NO_ID as inflated ID the inflated
		// root keeps the ID from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each control button is optional in the layout, so a missing one is simply not wired.
		mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null)
			mPlayButton.setOnClickListener(this);

		mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(this);

		mStopButton = (ImageButton) findViewById(R.id.stop);
		if (mStopButton != null)
			mStopButton.setOnClickListener(this);


		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Only the first creation fills the station; -1 is the unset marker.
		if (mStationId == -1)
			mStationId = StationNames.getDefaultStationId(this);

		// true when track info was being shown or fetched before the restart
		boolean restoringTrackInfo = false;
		
		// A restored pending info item also counts as restoring, since the platform recreates
		// managed dialogs and onPrepareDialog then restarts the fetch for that item.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_INFO);
			mShowingTrackInfo = restoringTrackInfo;
			mLastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			mPendingInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_INFO_ITEM);
			if (mPendingInfoItem != null)
				restoringTrackInfo = true;
			mTrackInfoTitle = savedInstanceState.getString(SAVED_STATE_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(SAVED_STATE_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(SAVED_STATE_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(SAVED_STATE_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(SAVED_STATE_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			// Puts the last status line back into the title view.
			if (mStatusText != null)
				setTrackTitle(mStatusText);

			mRefreshAnimating =
				savedInstanceState.getBoolean(SAVED_STATE_PROGRESS_VISIBLE);
			mNeedRefreshAction =
				savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			mPlaylistExpandable =
				savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
		}

		boolean playImmediately = false;
		boolean haveSavedState = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Both extras default to "not set": -1 for the index and false for the notification
			// flag.
			mAutoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX_EXTRA, -1);
			playImmediately = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}
		
		if (savedInstanceState != null)
			haveSavedState = true;
		
		// Autoplay on start happens only on a fresh launch not opened from a notification; a
		// recreated activity with saved state does not start playback again.
		if (!haveSavedState && !playImmediately)
			mAutoPlayOnStart = true;
		else
			mAutoPlayOnStart = false;

		// While the manager is already loading or expanding, no new load is started; on a fresh
		// launch the chained assignment sets mPlaylistExpandable and mNeedRefreshAction to the
		// same value.
		if (Radio118769_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				mPlaylistExpandable =
						mNeedRefreshAction =
						Playlist.isExpandable(this,
								R.array.Radio118769_track_types, R.array.Radio118769_track_files);

			// Only an expansion in progress shows the refresh animation; a plain load does not.
			if (Radio118769_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			mPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Radio118769_track_types, R.array.Radio118769_track_files);
			if (mPlaylistExpandable)
			{
				mNeedRefreshAction = true;
				long oneDayAsMilleSecs = 24 * 60 * 60 * 1000;
				long maxAge = 0;
				// The max age is one day (24 * 60 * 60 * 1000 = 86,400,000 ms) normally, and 0
				// when track info is shown or being restored.
				if (!mShowingTrackInfo && !restoringTrackInfo)
					maxAge = oneDayAsMilleSecs;

				startPlaylistLoad(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from four parallel resource arrays;
				// on a fresh activity mPlaylist and mAudioService are still null here, so
				// getPlaylistMode yields SEQUENTIAL.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_NAME;
				builder = builder.fromResources(this, R.array.Radio118769_track_files,
						R.array.Radio118769_track_titles, R.array.Radio118769_track_descriptions,
						R.array.Radio118769_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				mPlaylist = builder.build();

				// Runs before the audio service is bound, so refreshPlaylistView has no service
				// yet and any autoplay waits for onServiceConnected.
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
			mDisplayRotation = display.getRotation();

		// -1 asks applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}
	//--------------------------------------------------------------------------------------------//


	private void applyToolbarColor(int color)
	{
		// -1 is the "use theme" value; when the theme attribute resolves to 0 the previous
		// mMainColor is kept.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				mMainColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			mMainColor = color;

		// The accent defaults to the main colour and is derived from the themed context only when
		// a toolbar theme exists.
		mAccentColor = mMainColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			mAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					mMainColor);

		// SRC_IN repaints each icon in the main colour while keeping its shape from the icon's
		// alpha; the title and time text take the same colour.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(mMainColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(mMainColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(mMainColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(mMainColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(mMainColor, PorterDuff.Mode.SRC_IN);
	}
	//--------------------------------------------------------------------------------------------//


	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A swatch colour of -1 leaves the controls background unchanged, while the text colour is
		// always applied, where -1 again falls back to the theme.
		if (color != -1)
		{
			mToolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(mToolbarColor);
		}

		applyToolbarColor(textColor);
	}
	//--------------------------------------------------------------------------------------------//


	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is reloaded into the same container used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	//--------------------------------------------------------------------------------------------//


	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_ID_TRACK_INFO:
				// The info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position; OK and cancel both clear
				// mShowingTrackInfo so a restart does not reopen it.
				LayoutInflater factory = LayoutInflater.from(this);
				mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mShowingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						mShowingTrackInfo = false;
					}
				}).create();
				
			case DIALOG_ID_PROGRESS:
				// Cancelling the progress dialog aborts the running task and drops the pending
				// item, so a later restart does not fetch it again; with no task nothing is
				// removed.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mPendingInfoItem = null;
							Radio118769.this.removeDialog(DIALOG_ID_PROGRESS);
						}
					}
				});
				
				return progress;
				
			default:
				return super.onCreateDialog(id);
		}
	}
	//-------------------------------------------------------------------------


	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO)
		{
			// Fields are applied only while the flag is set; the platform may prepare a recreated
			// dialog that was already closed.
			if (mShowingTrackInfo && (mTrackInfoView != null))
			{
				TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows the "no title" string rather than a blank line.
					if ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0))
						textView.setText(mTrackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Each section is a heading, a divider line and a text view that are shown
				// together when the value is non-empty and hidden together otherwise; the album,
				// year, stats and description sections below repeat this.
				View heading = mTrackInfoView.findViewById(R.id.artist_heading);
				View line = mTrackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.album_heading);
				line = mTrackInfoView.findViewById(R.id.album_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.year_heading);
				line = mTrackInfoView.findViewById(R.id.year_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// This section shows the listener statistics text built by fillTrackInfo.
				heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				line = mTrackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.description_heading);
				line = mTrackInfoView.findViewById(R.id.description_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the new description has
						// been laid out.
						final ScrollView scrollView =
								(ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_ID_PROGRESS)
		{
			// Preparing the progress dialog starts the fetch; the path depends on the item: live
			// stream stats, asset tags, or tags read from a stream URI.
			final AudioItem item = mPendingInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URI already failed skips the network and shows the
					// dialog with empty stats.
					if (isNewHtml(item.uri))
					{
						mPendingInfoItem = item;
						RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener()
						{
							public void onStatsLoaded(ListenerStats stats)
							{
								// Null stats mark this URI as bad and are replaced by the empty
								// value; a failure calls the same path with null.
								if (stats == null)
								{
									mLastBadHtml = item.uri;
									stats = ListenerStats.empty();
								}

								showTrackInfo(item, stats);
							}

							public void onStatsFailed()
							{
								onStatsLoaded(null);
							}
						};
						RemoteInfoTask task = new RemoteInfoTask(streamListener);
						mTrackInfoTask = task;
						task.execute(new String[]{item.uri});
						// Each fetch path returns early, so the dismiss post at the end runs only
						// when there is no pending item.
						return;
					}

					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				mPendingInfoItem = item;
				// Shared by the asset and stream tasks: it clears the fetch state, removes the
				// progress dialog and fills the fields, falling back to the item's own title when
				// the tag title is null or empty.
				TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
				{
					public void onTrackInfoLoaded(String title, String album, String artist, String year)
					{
						mTrackInfoTask = null;
						mPendingInfoItem = null;
						removeDialog(DIALOG_ID_PROGRESS);

						mTrackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
						mTrackInfoArtist = artist;
						mTrackInfoAlbum = album;
						mTrackInfoYear = year;
						mTrackInfoShoutcast = "";
						mTrackInfoDescription = item.description;
						mTrackInfoScrollY = 0;
						mShowingTrackInfo = true;
						showDialog(DIALOG_ID_TRACK_INFO);
					}

					public void onTrackInfoFailed()
					{
						// A failed read shows the dialog with the item title and description only,
						// because the null artist, album and year hide their sections.
						onTrackInfoLoaded(null, null, null, null);
					}
				};
				// Local items are read from the app's assets. Any other item goes to
				// StreamInfoTask with its uri.
				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(metadataListener);
					mTrackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = mPlaylist.folder;
						// Asset path is folder + "/" + uri when the playlist has a folder, for
						// example "music" and "a.mp3" give "music/a.mp3", and the bare URI
						// otherwise.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mTrackInfoTask = null;
						mPendingInfoItem = null;
						if (mHandler != null)
						{
							mHandler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_ID_PROGRESS);
									fillTrackInfo(item, ListenerStats.empty());
									mTrackInfoScrollY = 0;
									mShowingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				StreamInfoTask task = new StreamInfoTask(metadataListener);
				mTrackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// in a post, after this prepare call returns.
			if (mHandler != null)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_ID_PROGRESS);
					}
				});
			}
		}
	}
	//-------------------------------------------------------------------------

	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (mShowShareAction)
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

		// The refresh item is kept only when a refresh action is needed; a pending animation
		// starts now that the item exists.
		if (mNeedRefreshAction)
		{
			mRefeshMenuItem = menu.findItem(R.id.refresh);
			if (mRefreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			mRefeshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}
	//-------------------------------------------------------------------------

	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = false;
		handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}
	//-------------------------------------------------------------------------

	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Share text priority: the service's now-playing text (unless it is the no_track
			// string) plus the URI of a remote item, then the playlist's current item, then the
			// station name.
			case R.id.share:
				String message = "";
				if ((mAudioService != null) && (mAudioService.hasTrack()))
				{
					String title = mAudioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem item2 = mAudioService.getCurrentItem();
					if ((item2 != null) && (item2.isRemote()))
					{
						if (message.length() > 0)
							message += " ";

						message += item2.uri;
					}
				}
				else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1))
				{
					AudioItem nowPlaying = mPlaylist.getCurrentItem();
					message = getCurrentTrackMessage(nowPlaying);
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this,
							mStationId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
						show();
				handled = true;
				break;

			case R.id.stop:
				if (mAudioService != null)
				{
					// Stop goes through a service start intent with the service's stop action
					// rather than a direct call.
					Intent intent = new Intent(mAudioService.getStopAction(),
							null, this, mAudioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// The shuffle entries leave handled false, so the base class also receives the item
			// afterwards.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes apply only when a playlist exists; otherwise the item falls
				// through to the base class.
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	//-------------------------------------------------------------------------

	
	protected void onDestroy()
	{
		// A running info task is cancelled so its callback finds nothing to update.
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}

		mPendingInfoItem = null;
		mAudioService = null;
		super.onDestroy();
	}
	//-------------------------------------------------------------------------

	
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause so the scroll row and player state survive the activity being
		// stopped.
		savePlaylistPosition();

		mRetaining = false;
	}
	//-------------------------------------------------------------------------

	
	private SharedPreferences getPrefs()
	{
		// Private preferences file under a fixed name, separate from the per-activity file used by
		// savePlaylistPosition.
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
	}
	//-------------------------------------------------------------------------

	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Fallback order: this activity's playlist, then the service's shuffle mode, then
		// SEQUENTIAL; the first check always passes because mode starts as null.
		Playlist.ShuffleMode mode = null;
		
		if (mode == null)
		{
			if (mPlaylist != null)
				mode = mPlaylist.shuffleMode;
		}
		
		
		if (mode == null)
		{
			if (mAudioService != null)
				mode = mAudioService.getShuffleMode();
		}
		
		if (mode == null)
			mode = Playlist.ShuffleMode.SEQUENTIAL;

		return mode;
	}
	//-------------------------------------------------------------------------

	
	private void savePlaylistPosition()
	{
		if (mLayoutManager != null)
		{
			// The first fully visible row is saved, and 0 when none is fully visible, such as with
			// an empty list.
			int visiblePos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePos == RecyclerView.NO_POSITION)
				visiblePos = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_KEY_LIST_INDEX, visiblePos);
					if (mPlaylist != null)
					{
						editor.putString(PREF_KEY_PLAYER_STATE, mPlaylist.playerState.name());
						editor.putInt(PREF_KEY_CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	//-------------------------------------------------------------------------

	
	private boolean isPlayingPlaylist()
	{
		// True only when the service holds a playlist that isSameAs ours; most playback UI updates
		// and broadcasts are ignored otherwise.
		boolean playing = ((mAudioService != null) && (mPlaylist != null) &&
				(mPlaylist.isSameAs(mAudioService.getPlaylist())));

		return playing;
	}
	//-------------------------------------------------------------------------

	
    private void startRefreshAnimation()
    {
		// Expands the refresh item's action view when the item exists and clears the flag; without
		// the item the flag stays true so onCreateOptionsMenu can start the animation later.
		boolean stopped = true;
		if (mRefeshMenuItem != null)
		{
			MenuItemCompat.expandActionView(mRefeshMenuItem);
			stopped = false;
		}

		mRefreshAnimating = stopped;
    }
    //----------------------------------------------------------------------------------------------

	
    private void stopRefreshAnimation()
    {
		// Also clears the pending flag, so a later onCreateOptionsMenu will not restart the
		// animation.
		if (mRefeshMenuItem != null)
			MenuItemCompat.collapseActionView(mRefeshMenuItem);

		mRefreshAnimating = false;
    }
    //------------------------------------------------------------------------

	private void stopBlinking()
	{
		// The time view is made visible again because the blinker may have stopped on an invisible
		// phase.
		if ((mBlinker != null) && (mCurrentTimeView != null))
		{
			mBlinker.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}
	//------------------------------------------------------------------------

	private void resetProgress()
	{
		// The seek bar is looked up lazily because onStop drops the cached reference.
		if (mSeekBar == null)
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);

		if (mSeekBar != null)
			mSeekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}
	//------------------------------------------------------------------------

	private void updateNowPlaying()
	{
		// Only acts for this activity's playlist; the title is set only when the cached title view
		// is null, which playTrackAt forces by clearing it.
		if (mAudioService != null)
		{
			if (isPlayingPlaylist())
			{
				if (mAudioService.hasTrack())
				{
					if (mTrackTitleView == null)
						setTrackTitle(mAudioService.getNowPlayingText());

					int position = mAudioService.getPosition();
					String textCurrentTime = "0:00";
					if (position != -1)
						textCurrentTime = TimeFormatter.format(position);

					setCurrentTimeText(textCurrentTime);
					// Starts the one-second progress loop; while paused the time stays fixed at
					// the current position.
					if (mAudioService.isPlaying())
					{
						if (mCurrentTimeView != null)
							mCurrentTimeView.postDelayed(mProgressUpdater, 1000);
					}
				}
				else
					setCurrentTimeText("0:00");

				updatePlayPauseButtons(mAudioService.isPlaying());
			}
		}
	}

    private static boolean hasTelephony(Context context)
    {
		// Defaults to true when no TelephonyManager is available; a phone type of NONE marks a
		// device without telephony.
		boolean haveTelephony = true;
		final TelephonyManager tm =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				haveTelephony = false;
		}

		return haveTelephony;
    }

    private static boolean canWriteSettings(Context context)
	{
		// Before Android 6.0 no runtime check applies, so writing system settings is assumed
		// allowed; from 6.0 Settings.System.canWrite decides.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(context);

		return canWrite;
	}


	/**
	 * Asks the playlist manager to save the current playlist to its file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.SAVE", null,
				this, Radio118769_PlaylistManager.class);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist itself reaches the manager through a static setter before the service
		// starts, because the intent carries only the file name.
		Radio118769_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}
		

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	//--------------------------------------------------------------------------------------------//
	
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
		// Each entry uses the action as group and the row position as item ID, which
		// onContextItemSelected reads back; the ringtone entry also requires telephony.
		if ((mPlaylist != null) && (mPlaylist.isValidIndex(position)))
		{
			AudioItem item = mPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_ID_TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (mRingtoneEnabled && hasTelephony(this))
			{
				menu.add(CONTEXT_ID_SET_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (mNotificationEnabled)
			{
				menu.add(CONTEXT_ID_SET_NOTIFICATION_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (mAlarmEnabled)
			{
				menu.add(CONTEXT_ID_SET_ALARM_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (mShareTrackEnabled)
			{
				menu.add(CONTEXT_ID_SHARE_TRACK, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
    }
    //--------------------------------------------------------------------------------------------//

	
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		int index = contextItem.getItemId();
		// An item ID of -1 carries no row, so it is left to the base class.
		if (index == -1)
			return super.onContextItemSelected(contextItem);

		switch (contextItem.getGroupId())
		{
			case CONTEXT_ID_TRACK_INFO:
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(index);
					if (item != null)
					{
						item.type.isLiveStream();
						// Showing the progress dialog is what starts the fetch, through
						// onPrepareDialog reading this pending item.
						mPendingInfoItem = item;
						showDialog(DIALOG_ID_PROGRESS);
					}
				}
				break;

			case CONTEXT_ID_SET_RINGTONE:
				if (mRingtoneEnabled)
				{
					// From Android 6.0, write-settings access comes first; once granted,
					// onActivityResult resumes the stored request with the storage permission
					// step.
					if (canWriteSettings(this))
						requestRingtonePermission(CONTEXT_ID_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(CONTEXT_ID_SET_RINGTONE, index);
				}
				break;

			case CONTEXT_ID_SET_NOTIFICATION_SOUND:
				if (mNotificationEnabled)
				{
					if (canWriteSettings(this))
						requestRingtonePermission(CONTEXT_ID_SET_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(CONTEXT_ID_SET_NOTIFICATION_SOUND, index);
				}
				break;

			case CONTEXT_ID_SET_ALARM_SOUND:
				if (mAlarmEnabled)
				{
					if (canWriteSettings(this))
						requestRingtonePermission(CONTEXT_ID_SET_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(CONTEXT_ID_SET_ALARM_SOUND, index);
				}
				break;

			case CONTEXT_ID_SHARE_TRACK:
				if (mShareTrackEnabled)
				{
					Intent intent = null;
					if (mPlaylist != null)
					{
						AudioItem item = mPlaylist.getItem(index);
						if (item != null)
						{
							String message = getCurrentTrackMessage(item);
							// An item without title or URI gives an empty message, which falls
							// back to the station name.
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										StationNames.getName(this, mStationId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
               	   
					if (intent != null)
						this.startActivity(intent);
				}
				break;

			case CONTEXT_ID_CACHE_TRACK:
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(index);
					// Only downloadable, non-live tracks are cached; the play intent is wrapped in
					// a PendingIntent so the cache service can start playback when the download is
					// done.
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load intents do not replace each other or earlier ones.
						int id = IdGenerator.next();
						Playlist p = mPlaylist;
						String trackTitle = item.title;
						Intent intentToSend = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY",
								null, this, AudioService.class);
						intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
						intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

						if (p != null)
							intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID",
									p.id);

						intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
								Radio118769_PlaylistManager.getPreferencesPrefix());

						if ((trackTitle != null) && (!trackTitle.isEmpty()))
							intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", trackTitle);

						Intent loadIntent = Radio118769_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						// A load intent for the saved playlist file travels with the play intent,
						// under the PLAYLIST_LOAD_INTENT extra.
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						intentToSend.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, id,
								intentToSend, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD start intent with autoplay enabled.
							if (mAudioCacheService != null)
							{
								mAudioCacheService.download(item.uri, false, true,
										pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
										pendingIntent);
								this.startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case CONTEXT_ID_DOWNLOAD_TRACK:
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(index);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						if (mAudioCacheService != null)
						{
							// Plain download: queued without a play intent, and the fallback
							// intent sets autoplay to false.
							mAudioCacheService.enqueueDownload(item.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;

			case CONTEXT_ID_CANCEL_CACHING_TRACK:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if ((mPlaylist != null) && (mAudioCacheService != null))
				{
					AudioItem item = mPlaylist.getItem(index);
					if (item != null)
						mAudioCacheService.cancelDownload(item.uri);
				}

				break;

			// Both actions start the chosen row through playTrackAt.
			case CONTEXT_ID_PLAY_TRACK:
			case CONTEXT_ID_CHANGE_TO_AUDIO_CACHE:
				playTrackAt(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_ID_CHANGE_TO_STREAMING:
				if ((mAudioService != null) && (mPlaylist != null))
				{
					boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
					// Only the current track of the playlist being played is paused; other rows
					// are left alone.
					if (isCurrentPlaylist && mPlaylist.isCurrentIndex(index))
					{
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);
						Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
								null, this, mAudioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;

			case CONTEXT_ID_STOP_PLAYING_TRACK:
				if ((mAudioService != null) && (mPlaylist != null))
				{
					boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
					if (isCurrentPlaylist && mPlaylist.isCurrentIndex(index))
					{
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);
						Intent stopIntent = new Intent(mAudioService.getStopAction(),
								null, this, mAudioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;

			case CONTEXT_ID_STOP_CONTENT_SERVICE:
				if ((mAudioService != null) && (mPlaylist != null))
				{
					boolean needReload = false;
					boolean isCurrentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
					// For the current track the player is reset and its saved progress zeroed; for
					// other rows only the progress is zeroed, which needs the cache service, and
					// the list is then redrawn.
					if (isCurrentPlaylist && mPlaylist.isCurrentIndex(index))
					{
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);
						mAudioService.resetPlayer();
						if (mAudioCacheService != null)
							mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);

						needReload = true;
					}
					else if (mAudioCacheService != null)
					{
						mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);
						needReload = true;
					}

					if (needReload)
					{
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case CONTEXT_ID_DELETE_CACHE:
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(index);
					if (item != null)
					{
						// Like downloads, deletion calls the bound service directly or falls back
						// to a DELETE start intent.
						if (mAudioCacheService != null)
						{
							mAudioCacheService.deleteDownload(item.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(contextItem);
		}
		
		return true;
	}
	//--------------------------------------------------------------------------------------------//


	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings(this))
			{
				// The stored request resumes only when both type and row are set; without the
				// write-settings permission both are cleared.
				if ((mPendingRingtoneType != -1) && (mPendingTrackIndex != -1))
					requestRingtonePermission(mPendingRingtoneType, mPendingTrackIndex);
			}
			else
			{
				mPendingRingtoneType = -1;
				mPendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	//--------------------------------------------------------------------------------------------//
	
		
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen an expanded playlist is expanded again, and a saved one is
		// reloaded if older than one day.
		if (mPlaylistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio118769_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long oneDayAsMilliSecs = 24 * 60 * 60 * 1000;
				startPlaylistLoad(oneDayAsMilliSecs);
			}
		}
	}
	//-------------------------------------------------------------------------

	
	protected void onResume()
	{
		super.onResume();
	}
	//-------------------------------------------------------------------------

	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	//-------------------------------------------------------------------------

	
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause resets the flag.
		mRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//-------------------------------------------------------------------------

	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is written only when set; onCreate treats its presence as a fetch to
		// restart.
		if (mPendingInfoItem != null)
			outState.putParcelable(SAVED_STATE_INFO_ITEM, mPendingInfoItem);

		outState.putString(SAVED_STATE_LAST_BAD_HTML, mLastBadHtml);

		outState.putBoolean(SAVED_STATE_SHOWING_INFO, mShowingTrackInfo);

		// The scroll offset is read live from the dialog view only while it is showing; otherwise
		// the last stored value is kept.
		if (mShowingTrackInfo && (mTrackInfoView != null))
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}

		outState.putString(SAVED_STATE_INFO_TITLE, mTrackInfoTitle);
		outState.putString(SAVED_STATE_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(SAVED_STATE_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(SAVED_STATE_INFO_YEAR, mTrackInfoYear);
		outState.putString(SAVED_STATE_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(SAVED_STATE_INFO_DESCRIPTION, mTrackInfoDescription);

		outState.putBoolean(SAVED_STATE_PROGRESS_VISIBLE, mRefreshAnimating);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, mPlaylistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, mStatusText);
	}
	//--------------------------------------------------------------------------------------------//
		
		
	@Override
	protected void onStart()
	{
		super.onStart();

		mPlaybackMode = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start; the START action intent also carries the player type
		// extra.
		if (!mServiceBound && !mServiceBindPending)
		{
			mServiceBindPending = true;
			Intent bindIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, mAudioServiceConnection, 
					Context.BIND_AUTO_CREATE);
		}
		// bindService's return value is stored, so a failed bind leaves the flag false and the
		// next onStart tries again.
		if (!mCacheServiceBound)
			mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when null, and onStop nulls it after
		// unregistering, so a restart never registers one twice.
		if (mAudioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
		}

		if (mSetRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
				mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver,
						filter);
		}
		
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver,
						filter);
		}

		// Before the service connects this does nothing; onServiceConnected calls it again.
		updateNowPlaying();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context group that asked; a grant sets the matching sound type
		// for the stored row, and the pending request is cleared in every case.
		int index = -1;
		int ringtoneType = -1;
		switch (requestCode)
		{
			case CONTEXT_ID_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					index = mPendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, ringtoneType);
				}
				break;

			case CONTEXT_ID_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					index = mPendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, ringtoneType);
				}
				break;

			case CONTEXT_ID_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					index = mPendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, ringtoneType);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		mPendingRingtoneType = -1;
		mPendingTrackIndex = -1;
	}
	//--------------------------------------------------------------------------------------------//

	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		// Stores the request, then offers the system screen for this package's write-settings
		// access; the result returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
		mPendingRingtoneType = ringtoneType;
		mPendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						mPendingRingtoneType = -1;
						mPendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				mPendingRingtoneType = -1;
				mPendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, handler, cancelHandler);
	}
	//--------------------------------------------------------------------------------------------//
	
	
	private void adoptPlaylist(Playlist playlist)
	{
		// Passes a new playlist to the service without losing the current track; when the service
		// plays an unrelated playlist that is not ours, the method returns and the service keeps
		// it.
		if ((mAudioService != null) && (playlist != null))
		{
			AudioItem item;
			Playlist oldPlaylist = mAudioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareComparison();
				// Callers have already set mPlaylist to the new list, so this checks whether the
				// service's list is that very instance, in which case no index remapping is
				// needed.
				if (!oldPlaylist.isSameInstance(mPlaylist))
				{
					if (!oldPlaylist.isSameAs(playlist))
					{
						return;
					}

					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is reused only if it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by URI.
					if ((currentIndex == -1) ||
							!AudioItem.areSame(oldPlaylist.getItem(currentIndex), mAudioService.getCurrentItem()))
					{
						item = mAudioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = playlist.indexOfUri(item.uri);
						}
						else
							currentIndex = RecyclerView.NO_POSITION;
					}

					if (playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}

				// The new list takes over the service's player state before being handed over.
				playlist.playerState = mAudioService.getPlayerState();
			}

			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}
	//--------------------------------------------------------------------------------------------//
	
	
	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
		{
			if (mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (mToast != null)
			{
				mToast.setText(message);
				mToast.show();
			}
		}
	}
	//--------------------------------------------------------------------------------------------//
	
	
	/**
	 * Runs the cache sync task over the list as it is now, replacing a pass still running.
	 */
	private void syncCache()
	{
		if (mCacheSyncTask != null)
			mCacheSyncTask.cancel(true);

		mCacheSyncTask = new CacheSyncTask();
		// The activity is set before execute because the background pass reads the playlist and
		// services through it.
		mCacheSyncTask.activity = this;
		mCacheSyncTask.execute();
	}
	//--------------------------------------------------------------------------------------------//

	private void refreshPlaylistView()
	{
		if (mRecyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist, then the cache state
		// is synced against it.
		if (mRecyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, mPlaylist, R.layout.audio_list_row_radio118769);
			mRecyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(mPlaylist);
		}

		syncCache();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaylistPosition, or the top when nothing was saved.
			final int index = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(index);
		}

		if ((mPlaylist != null) && (mAudioService != null))
		{
			if (mAutoPlayTrackIndex >= 0)
			{
				Playlist p = mAudioService.getPlaylist();
				boolean isPlaylistPlaying = mPlaylist.isSameAs(p);
				// A pending autoplay starts only while the service is stopped, or paused on a
				// different playlist. Either way the request is consumed.
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isPlaylistPlaying))
					playTrackAt(mAutoPlayTrackIndex);

				mAutoPlayTrackIndex = -1;
				mAutoPlayOnStart = false;
			}
			else if (mAutoPlayOnStart)
			{
				Playlist p = mAudioService.getPlaylist();
				boolean isPlaylistPlaying = mPlaylist.isSameAs(p);
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !isPlaylistPlaying))
					playTrackAt(0);

				mAutoPlayOnStart = false;
			}
		}
	}
	//--------------------------------------------------------------------------------------------//

	private void setCurrentTimeText(String currentPosition)
	{
		// Lazily re-finds the view, since the layout may not have had it when first asked.
		if (mCurrentTimeView == null)
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);

		if (mCurrentTimeView != null)
			mCurrentTimeView.setText(currentPosition);
	}
	//--------------------------------------------------------------------------------------------//


	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while our playlist is playing; exactly one of play and pause
		// is visible.
		boolean showPauseButton = (isPlaying && isPlayingPlaylist());
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);

		if (mPlayButton != null)
		{
			if (showPauseButton)
				mPlayButton.setVisibility(View.GONE);
			else
				mPlayButton.setVisibility(View.VISIBLE);
		}

		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);

		if (mPauseButton != null)
		{
			if (showPauseButton)
				mPauseButton.setVisibility(View.VISIBLE);
			else
				mPauseButton.setVisibility(View.GONE);
		}
	}
	//--------------------------------------------------------------------------------------------//
	
	
	private void setTrackTitle(String title)
	{
		// The text is kept in mStatusText so onSaveInstanceState can restore the status line.
		mStatusText = title;
		if (mTrackTitleView == null)
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (mTrackTitleView != null)
			mTrackTitleView.setText(title);
	}
	//--------------------------------------------------------------------------------------------//
	
	
	public void onClick(View view)
	{
		if (view == null)
			return;

		if (view.getId() == R.id.play)
		{
			if (mAudioService != null)
			{
				// Play hands our playlist to the service and starts at the playlist's current
				// index, or 0 without a playlist.
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = 3;
				Intent playIntent = new Intent(mAudioService.getPlayAction(),
						null, this, mAudioService.getClass());
				int index = 0;
				if (mPlaylist != null)
					index = mPlaylist.getCurrentIndex();

				playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
				this.startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (view.getId() == R.id.pause)
		{
			if (mAudioService != null)
			{
				Intent stopIntent = new Intent(mAudioService.getPauseAction(),
						null, this, mAudioService.getClass());
				this.startService(stopIntent);
			}
		}
		else if (view.getId() == R.id.stop)
		{
			if (mAudioService != null)
			{
				Intent stopIntent = new Intent(mAudioService.getStopAction(),
						null, this, mAudioService.getClass());
				this.startService(stopIntent);
			}
		}
		else if (view.getId() == R.id.prev)
		{
			// When the service plays our playlist, previous and next go to the service; otherwise
			// only the playlist's own position moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				Intent playIntent = new Intent(mAudioService.getPrevAction(),
						null, this, mAudioService.getClass());
				this.startService(playIntent);
			}
			else if (mPlaylist != null)
			{
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
						show();
		}
		else if (view.getId() == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent playIntent = new Intent(mAudioService.getNextAction(),
						null, this, mAudioService.getClass());
				this.startService(playIntent);
			}
			else if (mPlaylist != null)
			{
				mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
						show();
		}
		else if (view.getId() == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.
						audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.
						audio_shuffle_is_off));
		}
		else if (view.getId() == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, reading the mode from
			// the playlist.
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if ((mPlaylist != null) && (mPlaylist.repeatMode != null))
				mode = mPlaylist.repeatMode;
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.
							repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.
							repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	//--------------------------------------------------------------------------------------------//

	private void expandPlaylist()
	{
		// Sends the manager an empty playlist with this screen's settings through the static
		// setter, plus the resource IDs of the four track arrays; the manager fills it, saves it,
		// and broadcasts PLAYLIST_EXPANDED, whose handler stops the animation.
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio118769_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Playlist playlist = builder.build();
		Radio118769_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio118769_track_files);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio118769_track_titles);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.
			Radio118769_track_descriptions);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio118769_track_types);

		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}
	//--------------------------------------------------------------------------------------------//

	private void setAsRingtone(int index, int type)
	{
		String sdCardState = Environment.getExternalStorageState();
		// Requires mounted external storage, a valid row and a non-live track; a true ringtone
		// also requires telephony, while notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(sdCardState))
		{
			AudioItem item = null;
			if (mPlaylist != null)
			{
				if (mPlaylist.isValidIndex(index))
					item = mPlaylist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony(this) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER",
									mPlaylist.folder);
							intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	//--------------------------------------------------------------------------------------------//

	private String getRingtoneTypeName(int type)
	{
		int textId;
		// Every caller in this class passes one of the three RingtoneManager types; any other
		// value throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}
	//--------------------------------------------------------------------------------------------//

	private void playTrackAt(int index)
	{
		// The playlist index is set first so the service and the list agree on the current row;
		// the item itself is fetched through the adapter.
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (mAudioService != null))
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoStart(false);
			Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this,
					mAudioService.getClass());
			playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached title view makes updateNowPlaying write the new track's title.
			mTrackTitleView = null;
			// If the service is not yet bound, the play intent is also used to bind it; otherwise
			// the display is updated at once.
			if (!mServiceBound)
			{
				mServiceBindPending = true;
				bindService(playIntent, mAudioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}
	//--------------------------------------------------------------------------------------------//
	
	
	protected void onStop()
	{
		super.onStop();
		
		if (mPlaylistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding it.
			if (!Radio118769_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, because the task reads
		// mAudioCacheService from the background thread.
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		if (mCacheServiceBound)
		{
			unbindService(mCacheServiceConnection);
			mCacheServiceBound = false;
			mAudioCacheService = null;
		}

		if (mServiceBound || mServiceBindPending)
		{
			unbindService(mAudioServiceConnection);
			mServiceBound = false;
			mServiceBindPending = false;
		}

		if (mAudioServiceReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		if (mSetRingtoneReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		
		if (mPlaylistManagerReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		
		// View references are dropped so they are looked up again after the next start.
		mTrackTitleView = null;
		mSeekBar = null;

		stopRefreshAnimation();
	}
	//--------------------------------------------------------------------------------------------//

	protected void onUserLeaveHint()
	{
		// intentionally empty
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}
	//--------------------------------------------------------------------------------------------//

	private boolean isCached(String path)
	{
		// The field is read once into a local because this runs on the sync task's background
		// thread while onStop may clear the field.
		AudioCacheService cacheService = mAudioCacheService;
		return (cacheService != null) && (path != null) && (path.length() > 0) &&
				new File(cacheService.getFilePath(path)).exists();
	}
	//--------------------------------------------------------------------------------------------//

	private boolean isNewHtml(String trackUri)
	{
		// A null URI counts as not new; for example, with mLastBadHtml set to a stream's URI, the
		// same URI returns false and any other returns true.
		boolean newHtml =
				((trackUri != null) && (!trackUri.equals(mLastBadHtml)));
		return newHtml;
	}
	//--------------------------------------------------------------------------------------------//

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action);
		}
	}
	//--------------------------------------------------------------------------------------------//
	
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// On a loaded playlist: the old list's state decides isCurrentPlaylist before
			// mPlaylist is replaced, shuffle carries over from the old list, repeat resets to OFF,
			// then the new list is adopted, shown, saved and given to the service.
			if ("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// are we playing now? if so, we will want to send it an updated playlist later on
				boolean isCurrentPlaylist = (mAudioService != null) &&
						((mAudioService.getPlaylist() == null) ||
						(mAudioService.getPlaylist().isSameAs(mPlaylist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio118769_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(mPlaylist);
					refreshPlaylistView();

					savePlaylist();
					
					if (isCurrentPlaylist)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}

					updateNowPlaying();

					if (mAudioService != null)
					{
						if (isPlayingPlaylist())
						{
							// A service already paused on the new list starts the time display
							// blinking, as on connection.
							if (mAudioService.getPlayerState() == AudioService.PlayerState.Paused)
							{
								if (mBlinker != null)
									mBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// With no saved playlist, the list is expanded again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// are we playing now? if so, we will want to send it an updated playlist later on
				boolean isCurrentPlaylist = (mAudioService != null) &&
						((mAudioService.getPlaylist() == null) ||
						(mAudioService.getPlaylist().isSameAs(mPlaylist)));
				// Same as a load, except there is no save here, since the expand request asked the
				// manager to save, and the refresh animation ends.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio118769_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(mPlaylist);
					refreshPlaylistView();
					
					if (isCurrentPlaylist)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.renlavik.radiopetrecere2016.Radio118769.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status name is parsed with valueOf; only an expansion error needs
					// handling here, to stop the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
	//----------------------------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; the task reads the playlist, the services and isCached
		 * through it.
		 */
		Radio118769 activity;

		protected final Object doInBackground(Object[] args)
		{
			// Returns whether any cache entry changed, which tells onPostExecute whether the list
			// must be redrawn.
			boolean changed = false;
			AudioCacheService cacheService = activity.mAudioCacheService;
			Playlist playlist = activity.mPlaylist;
			if ((playlist != null) && (cacheService != null))
			{
				// Network state is read once per pass; a cached flag survives only when on WiFi
				// and the file exists.
				boolean onWiFi = NetworkState.isWifi();
				boolean networkAvail = NetworkState.isDownloadAllowed();
				if (activity.mAudioService != null)
				{
					AudioItem currentAudioItem;
					// The current item only matters when the service plays this same playlist;
					// otherwise an empty item is used, which no row is expected to match.
					boolean sameAsCurrent =
							playlist.isSameAs(activity.mAudioService.getPlaylist());
					if (sameAsCurrent)
						currentAudioItem = activity.mAudioService.getCurrentItem();
					else
						currentAudioItem = AudioItem.empty();

					final int count = playlist.size();
					// The loop checks for cancellation on each row so a replaced or stopped task
					// ends early.
					for (int i = 0; i < count && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean sameAudioItem = item.matches(currentAudioItem);
							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A cached flag whose file is not confirmed is cleared.
								if (cacheItem.cached)
								{
									boolean isCached = onWiFi && activity.isCached(cacheItem.fileName);
									if (!isCached)
									{
										cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = onWiFi && activity.isCached(cacheItem.fileName);
									if (isCached)
									{
										cacheService.setCached(uri, true);
									}
									else
									{
										cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are enqueued again while downloads are allowed, but
								// only downloadable non-live tracks.
								if (networkAvail && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										cacheService.enqueueDownload(item.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!sameAsCurrent || !sameAudioItem))
								{
									cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// The current track's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (sameAsCurrent && sameAudioItem)
							{
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
									{
										cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.mAudioService.isPaused())
								{
									cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
								}
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the cached and downloaded flags are
					// checked against the files.
					final int count = playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean isCached = onWiFi && activity.isCached(cacheItem.fileName);
									if (!isCached)
									{
										cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = onWiFi && activity.isCached(cacheItem.fileName);
									if (isCached)
									{
										cacheService.setCached(uri, true);
									}
									else
									{
										cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.mPlaylist != null)
			{
				AudioCacheService service = activity.mAudioCacheService;
			}

			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only for an uncancelled pass that changed
		 * something.
		 */
		protected final void onPostExecute(Object obj)
		{
			Boolean result = (Boolean) obj;
			if (!this.isCancelled())
			{
				boolean changed = result.booleanValue();
				if (changed && (activity.mRecyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//----------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	//----------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so this screen does not show another
			// screen's playback.
			if (!isPlayingPlaylist())
				return;

			if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
				intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
				// An unknown or missing state name makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					case Preparing:
						// Preparing shows the new title and the pause button and resets the
						// progress to 0:00.
						if (mAudioService != null)
							setTrackTitle(mAudioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null)
							mSeekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// On stop the title is blanked unless it already shows the no_track text.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// Playing restarts the progress loop through updateNowPlaying.
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused blinks the time display until the next state change.
						if (mBlinker != null)
							mBlinker.start();
						break;

					default:
						break;
				}

				// Every state change redraws the rows, whose look depends on the playback state.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and time text follow the position sent by the service, defaulting
				// to 0.
				int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
				if (mSeekBar != null)
					mSeekBar.setProgress(position);

				setCurrentTimeText(TimeFormatter.format(position));
			}
			else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0))
				{
					// Non-empty text is blanked while the player is stopped and the status is not
					// no_track; null or empty text becomes no_track.
					if ((mAudioService != null) &&
							(mAudioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
							(mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if (!"com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action) &&
					"com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the status line; a missing message
				// leaves it as it is.
				String message = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
}
