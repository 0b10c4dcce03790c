/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and passes
 * every playback command to AudioService as an intent. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop undoes all of this. The
 * receivers update the title, buttons, timer and list from service broadcasts. The playlist is
 * built from resource arrays, or, when those arrays are expandable, loaded, expanded and saved by
 * Radio118767_PlaylistManager. That manager service passes finished playlists back through its
 * static setLoadedPlaylist/getLoadedPlaylist pair and reports through broadcasts. Track info,
 * ringtone and download requests start from the per-track context menu, whose group id picks the
 * action and whose item id carries the track index.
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

import com.renlavik.radiopetrecere2016.AudioService.PlayerState;
import com.renlavik.radiopetrecere2016.Playlist.AdvanceReason;
import com.renlavik.radiopetrecere2016.Playlist.PlaylistBuilder;
import com.renlavik.radiopetrecere2016.Playlist.PlaylistSource;
import com.renlavik.radiopetrecere2016.Playlist.RepeatMode;
import com.renlavik.radiopetrecere2016.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio118767 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
	 * share text uses it to name the station when a track gives no text.
	 */
	int stationId = -1;
	private static boolean isEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses
	 * it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	private int toolbarColor;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int CONFIRM_PERMISSIONS_REQUEST_CODE = 50;
	/**
	 * Together with pendingTrackIndex, keeps a ringtone request alive across the write-settings
	 * screen and the storage permission dialog. Here 1, 2 and 3 are the context menu groups for
	 * ringtone, notification and alarm, and -1 means nothing is pending; each outcome path resets
	 * both fields to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Set to true only in onServiceConnected and cleared in onStop or when the service
	 * disconnects; the UI refresh paths check audioService instead.
	 */
	private boolean serviceBound = false;
	/**
	 * Set to true when bindService is called, so a second onStart before the connection arrives
	 * does not bind again. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Holds the return value of bindService, so it is true from the call onward, not only once the
	 * connection arrives.
	 */
	private boolean cacheServiceBound;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds.
	 * onContextItemSelected checks them again before it acts on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Toggled on each blinker tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and restored in
	 * onCreate, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Created with the activity, so it posts to that thread's looper. The track info callbacks use
	 * it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below are what dialog 2 shows. They are saved and restored with the
	 * instance state, so an open dialog comes back with the same text and scroll offset after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the progress dialog (id 3) waits for track info. It is saved as
	 * GettingTrackInfo, and onCreate treats a restored value as a fetch in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch now running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose stats fetch failed, or null. It is volatile so a write
	 * from any thread is seen by the next read in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays are expandable; only then is the playlist handled by the playlist
	 * manager (load, expand and save) instead of being built once from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh launch that did not come from the notification. Once it is cleared,
	 * auto-play of track 0 is not tried again.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and null again when refresh is not offered;
	 * startRefreshing and stopRefreshing only animate it when it exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner request made before the menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 should be on screen. It is cleared by that dialog's OK and
	 * cancel handlers, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * The activity's own playlist. When the service already holds an equal playlist, the
	 * connection callback replaces this with the service's instance so both share one cursor.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by whichever runs
	 * first with both a playlist and a bound service: the service connection or updateAdapter.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(final View itemView) {
		if (itemView != null) {
			final int viewId = itemView.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first, so the TRACK_INDEX extra indexes into
					// the same list the user sees.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Service commands are used only when the service holds a playlist equal to this
				// one; otherwise a command would skip within a different list.
				if (isPlayingPlaylist()) {
					final Intent previousIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(previousIntent);
				} else {
					// Without a playing service, moving the cursor only changes which row the
					// adapter shows as current.
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one tap from such a mode goes
				// back to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist counts as
				// OFF, so the first tap asks for ONE_TRACK; setRepeatMode still saves the
				// preference even with no playlist.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1, 2 and 3 share one flow. On API 23 and later, write-settings access is
			// needed first; after that, setRingtoneOrRequestPermission handles the storage
			// permission and starts the service.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}

					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}

					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}

					return true;
				}
				break;
			// Shares the selected track's text. When getNowPlayingText returns an empty string (no
			// title and no uri), the text names the station instead; with a missing item or
			// playlist, a toast is shown and nothing is shared.
			case 4:
				if (shareEnabled) {
					String str = null;
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							final String nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								str = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
							} else {
								str = nowPlaying;
							}
							shareIntent = new Intent("android.intent.action.SEND");
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", str);
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Group 18 resets the stored progress of a track to 0. For the track the service is
			// on, it also resets the player with auto-start off; for any other track, it needs the
			// cache service to be bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					final boolean samePlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					final boolean isCurrentTrack = samePlaylist
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentTrack) {
						changed = true;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
						}
					} else {
						if (audioCacheService != null) {
							changed = true;
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// With the cache service bound, the download is deleted directly; otherwise a DELETE
			// intent starts the service with the uri.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent(
									"com.renlavik.radiopetrecere2016.AudioCache.action.DELETE", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.renlavik.radiopetrecere2016.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}

						return true;
					}
				}
				break;
			// Group 6 only records the item and opens progress dialog 3; onPrepareDialog then
			// starts the fetch that suits the item type.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads a track and plays it once it is cached. The play request is
			// wrapped in a PendingIntent that the download is given to fire later; live streams
			// and items that cannot be downloaded are ignored.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents with equal intents and the same request code are treated
						// as one, so a shared code would let a later track's intent overwrite an
						// earlier one's extras.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						// The intent that will be executed after the current
						// track is cached:
						final Intent playIntent = new Intent(
								"com.renlavik.radiopetrecere2016.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.renlavik.radiopetrecere2016.extra.TRACK_INDEX",
								itemId);
						playIntent.putExtra(
								"com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
								Radio118767_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.renlavik.radiopetrecere2016.extra.TITLE", title);
						}
						// The play intent also carries a second PendingIntent, with its own
						// request code, that starts the playlist manager's load of the station's
						// json file.
						final Intent loadIntent = Radio118767_PlaylistManager
								.createLoadIntent(this, "Radio118767_playlist.json");
						playIntent.putExtra(
								"com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));
						// Flag 0 means an existing PendingIntent with the same request code and
						// equal intent would be reused unchanged; the unique request code keeps
						// each one separate.
						final PendingIntent postCacheIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);
						// When no PendingIntent can be made, nothing is queued and a toast reports
						// that the audio service could not be started.
						if (postCacheIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true, postCacheIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.renlavik.radiopetrecere2016.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
								downloadIntent
										.putExtra(
												"com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
												postCacheIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 queues a download with AUTOPLAY false, so the track is only cached.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent(
									"com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.renlavik.radiopetrecere2016.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			// Group 13 needs a bound cache service; there is no intent path for cancelling.
			case 13:
				if (playlist != null
						&& audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the track, the same way a tap on the row does.
			case 15:
			case 14:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Groups 16 and 17 pause or stop only when the row is the service's current track in
			// an equal playlist; for any other row nothing is sent.
			case 16:
				if (audioService != null && playlist != null) {
					final boolean samePlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					final boolean isCurrentTrack = samePlaylist
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					final boolean samePlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					final boolean isCurrentTrack = samePlaylist
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}

		final AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone needs a phone radio, so devices without one never see this entry.
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio118767_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final String[] items = getResources().getStringArray(
				R.array.activity_000_classes);
		return items;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached.
		final boolean hasParent = activityHelper.isReachable(this, "material");
		return hasParent;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case CONFIRM_PERMISSIONS_REQUEST_CODE: {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneOrRequestPermission(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The item is captured so later spinner calls can animate it. A spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean startedFromNotification = false;
		boolean fetchingInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio118767_activity_title);

		// Inflates the radio controls in place of the stub. If inflation gives no view, the stub
		// is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			final View mainView = stub.inflate();
			if (mainView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Station id stays at the default unless something has already set it.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// Restores the state that onSaveInstanceState wrote; the key names must match those in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means a track info fetch was running. onCreate then loads the playlist
			// with a max age of 0 instead of 24 hours.
			fetchingInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack names a track to play once the service connects; fromNotification blocks
		// auto-play of the first track.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		// Auto-play of the first track applies only to a fresh launch that did not come from the
		// notification.
		autoPlayFirst = savedInstanceState == null && !startedFromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved json file,
		// with a max age of 0 while track info is involved and 86400000 ms (24 hours) otherwise. A
		// fixed playlist is built at once from the four resource arrays.
		if (!Radio118767_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio118767_track_types,
					R.array.Radio118767_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The loaded playlist arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// on playlistManagerReceiver.
				loadPlaylist(showingTrackInfo || fetchingInfo ? 0 : 86400000L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.path = "Radio118767/radio_playlist_499202_389039_118767";
				final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Radio118767_track_files,
						R.array.Radio118767_track_titles,
						R.array.Radio118767_track_descriptions,
						R.array.Radio118767_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				updateAdapter();
			}
		} else {
			// The manager is already busy. The flags are only computed on a fresh start, since
			// after recreation they were restored. The playlist will arrive through the manager's
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio118767_track_types,
						R.array.Radio118767_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio118767_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService("window");
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColor take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			final LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									// Both dismiss paths clear the flag, so a recreated activity
									// does not show the dialog again.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case 3:
			// Progress shown while the track info is being fetched
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// a new one. When no task is running, cancelling leaves the fields unchanged.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.refresh:
			handled = true;
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		// The share text comes from the service's now-playing text when it is non-empty and not
		// the no_track string, with the uri of a remote item added after it. Without a service
		// track, the playlist's current item is used; with neither, the text names the station.
		case R.id.share:
			handled = true;
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
								.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist
							.getCurrentItem());
				}
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			}

			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlaying);
			startActivity(intent);
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each optional section has a heading, a line and a text view. All three are shown when
		// the value is non-empty and hidden with GONE otherwise; the title falls back to
		// track_has_no_title.
		case 2:
			// Track info dialog
			if (!showingTrackInfo) {
				break;
			}

			if (trackInfoView == null) {
				break;
			}

			TextView text = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (text != null) {
				text.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			final View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			final View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout; scrolling before the text is
					// measured would not reach the saved offset.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			break;

		// Dialog 3 can be prepared again after recreation once the fetch has ended. With no item
		// left, the dialog is removed from a posted runnable rather than during this callback.
		case 3:
			if (trackInfoItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			// Files get their tags read: assets through a file descriptor, other uris as a stream.
			// Live streams instead get listener stats from the remote page.
			if (!trackInfoItem.type.isLiveStream()) {
				final AudioItem item = trackInfoItem;
				trackInfoItem = item;
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album,
							final String artist, final String year) {
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					// Tags that cannot be read show the item's own fields, as an asset that
					// cannot be opened does below.
					@Override
					public void onTrackInfoFailed() {
						showTrackInfo(item, ListenerStats.empty());
					}
				};
				if (item.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(
							listener);
					trackInfoTask = task;
					try {
						String fname = item.uri;
						// Uses playlist.folder, so a playlist must be loaded here. Example: folder
						// "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty or null
						// folder opens "a.mp3".
						final String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							fname = folder + "/" + fname;
						}
						final AssetFileDescriptor fd = getAssets().openFd(
								fname);
						task.execute(fd);
					} catch (final IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ListenerStats.empty());
								}
							});
						}
						return;
					}
				} else {
					final StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			} else {
				// A uri whose last fetch failed is not fetched again until another uri fails or a
				// fetch succeeds.
				if (isNewHtml(trackInfoItem.uri)) {
					// Reached only when this uri is not the one whose last fetch failed; for that
					// uri the dialog is shown straight away without stats.
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;
					// A failed fetch records the uri in lastBadHtml and shows the item without stats. A
					// reply clears it.
					final RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
						@Override
						public void onStatsLoaded(final ListenerStats stats) {
							trackInfoTask = null;
							lastBadHtml = null;
							showTrackInfo(item, stats);
						}

						@Override
						public void onStatsFailed() {
							trackInfoTask = null;
							lastBadHtml = item.uri;
							showTrackInfo(item, ListenerStats.empty());
						}
					};
					final RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(trackInfoItem.uri);
				} else {
					showTrackInfo(trackInfoItem, ListenerStats.empty());
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: { // ringtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 1);
			}
			break;
		}
		case 2: { // Notification sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 2);
			}
			break;
		}
		case 3: { // Alarm sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 4);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		// Cleared for every request code, so a later result cannot act on an old index.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio118767_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent. audioService stays null until onServiceConnected runs, so the
		// refresh at the end of this method changes nothing on the first start.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent(
					"com.renlavik.radiopetrecere2016.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none is registered, which pairs with
		// the unregister and null steps in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Brings the title, time and buttons up to date when the service is already connected, for
		// example after a restart while still bound.
		refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands the playlist to the manager to save, unless the manager is already saving or
		// expanding. This happens before the services are unbound.
		if (playlistExpandable
				&& !Radio118767_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		// Both flags are cleared together, so onStart binds again; audioService itself is left set
		// until onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so later refreshes look them up again. A null title view also
		// makes refreshPlaybackState set the title anew.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarBackgroundColor,
			final int titleTextColor) {
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds e.g. "Song (Artist, Album, 1999)", leaving out missing parts: title "Song" with only
	 * year "1999" gives "Song (1999)". Without a title the uri is used instead. The result is
	 * wrapped in listening_to, and is empty when there is nothing to show.
	 */
	private String getNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null
						&& artist.length() > 0;
				final boolean hasAlbum = album != null
						&& album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Other cases follow the same rules: an artist and a year without an album give
				// "Song (Artist, 1999)", and an album alone gives "Song (Album)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;

				// For remote items the uri follows after a space, so a shared text includes where
				// the track can be found.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Returns false for a null uri or for the uri whose last fetch failed.
	 */
	private boolean isNewHtml(final String uri) {
		final String save = lastBadHtml;
		if (uri != null && !uri.equals(save)) {
			return true;
		}

		return false;
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks for the
	 * file at the path the service gives. CacheSyncTask calls it from its background pass.
	 */
	private boolean cacheFileExists(final String fileName) {
		final AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From API 23, changing system sounds needs the special write-settings grant; earlier versions
	 * grant it with the manifest, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Takes RingtoneManager types (1, 2 or 4), not menu groups. Any other value throws
	 * IllegalArgumentException, so a caller must map group 3 to 4 first.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new java.lang.IllegalArgumentException("Invalid type: "
					+ type);
		}

		return getString(resId);
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
	 * TelephonyManager counts as a phone.
	 */
	private boolean hasPhone() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the bound service holds a playlist equal to the activity's. The receivers, buttons
	 * and prev/next commands all depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * With -1 the text colour is the control colour of the toolbar theme, if one is set; otherwise
	 * the given colour is used. The accent colour goes to tintColor, and the play, pause and stop
	 * icons and both text views take the text colour.
	 */
	private void applyToolbarColor(final int titleTextColor) {
		if (titleTextColor == -1) {
			final int themeId = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			textColor = titleTextColor;
		}

		tintColor = textColor;
		final int themeId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(textColor);
		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Saves the request, then asks the user. OK opens the system write-settings page for this
	 * package, and onActivityResult resumes the request. Cancel, back or any other button clears
	 * the pending request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent settingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent
									.setData(Uri
											.parse("package:com.renlavik.radiopetrecere2016"));
							startActivityForResult(settingsIntent,
									CONFIRM_PERMISSIONS_REQUEST_CODE);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling
	 * through back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Storage access is needed before SetRingtoneService is started. Without it, the permission is
	 * requested with the menu group as request code, with an explanation dialog first when the
	 * platform suggests one. With it granted, group 3 is mapped to RingtoneManager type 4 and the
	 * pending fields are cleared.
	 */
	private void setRingtoneOrRequestPermission(final int ringtoneType,
			final int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat
											.requestPermissions(
													Radio118767.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRingtoneType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
								}

							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One Toast is reused, so a quick run of shuffle and repeat messages replaces the text instead
	 * of queuing several toasts. Empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTime(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The cursor moves even without a service. Playback starts only when the adapter returns an
	 * item and the service is bound; the service gets this playlist, and auto-start is turned off
	 * before PLAY is sent.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter
				.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the view reference makes the next refresh set the title from the service.
			trackTitleView = null;
			// The start intent is also used to bind, so a service that is not yet connected still
			// connects and refreshes the state.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Does nothing unless the service plays this playlist. A position of -1 shows as "0:00". While
	 * playing, timeUpdater is started one second later on the time label.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				final String timeText = position != -1 ? TimeFormatter
						.format(position) : "0:00";
				setCurrentTime(timeText);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			setPlayingState(audioService.isPlaying());
		}
	}

	/**
	 * Updates the activity's playlist and the service's, then stores the mode's enum name under
	 * PLAYLIST_MODE. commit writes the preferences file synchronously.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service changes repeat mode through its setter, and the activity's playlist field is set
	 * directly. The enum name is saved under REPEAT_MODE in the same preferences.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Play is shown exactly when pause is hidden. A true flag counts only while the service plays
	 * this playlist.
	 */
	private void setPlayingState(final boolean flag) {
		final boolean isPlaying = flag && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so is ringtone type 1 on a device with no phone. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && ringtoneType == 1) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The fetch state is cleared at once. The dialog swap runs through the handler, because
	 * listener callbacks can arrive on any thread.
	 */
	private void showTrackInfo(final AudioItem item,
			final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// ListenerStats.empty() is compared by identity, so only real stats add the
					// extra title line and the status block.
					if (stats != null && stats != ListenerStats.empty()) {
						final String lineSep = System
								.getProperty("line.separator");
						// For example, item title "Radio" with stream title "Song" gives "Radio",
						// two line separators, then "Song"; an empty stream title leaves just
						// "Radio".
						trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title
								+ lineSep
								+ lineSep
								+ stats.getStreamTitle()
								: item.title;
						// The block has five lines, separated by the platform line separator:
						// online or offline status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSep
								+ getString(
										R.string.metadata_current_listeners,
										stats.currentListeners,
										stats.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners,
										stats.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners,
										stats.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate,
										stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Tag fields are blanked, so values left from an earlier file-track dialog are
					// not shown with a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when it belongs to the same playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service holds the activity's current playlist instance, the index step
				// is skipped and only the player state is copied. Otherwise a playlist that
				// differs from newPlaylist makes the method return without changing the service.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. If not, the item is found in newPlaylist by equality, then by uri. For
					// example, a track that moved from index 3 to index 5 is found at 5.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(playlistIndex),
									audioService.getCurrentItem())) {
						final AudioItem serviceAudioItem = audioService
								.getCurrentItem();
						if (serviceAudioItem != null) {
							playlistIndex = newPlaylist.indexOf(serviceAudioItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist
										.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index not found (-1) leaves newPlaylist's own cursor unchanged.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Seeds the manager with a playlist that has only the path and modes set, then sends EXPAND
	 * with the four resource array ids, the json file name and save-after-expanding. The spinner
	 * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio118767_PlaylistManager.class);
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Radio118767/radio_playlist_499202_389039_118767";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio118767_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio118767_track_files);
		expandIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio118767_track_titles);
		expandIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio118767_track_descriptions);
		expandIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio118767_track_types);
		expandIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
				"Radio118767_playlist.json");
		expandIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshing();
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent loadIntent = new Intent(
				"com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.action.LOAD", null,
				this, Radio118767_PlaylistManager.class);
		loadIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
				"Radio118767_playlist.json");
		loadIntent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * The playlist goes to the manager through its static holder before SAVE starts; the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.action.SAVE",
				null, this, Radio118767_PlaylistManager.class);
		intent.putExtra(
				"com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
				"Radio118767_playlist.json");
		Radio118767_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Get player preferences
	 * 
	 * @return The preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The activity's playlist comes first, then the service's. SEQUENTIAL is the default when
	 * neither is available. The saved PLAYLIST_MODE preference is not read here.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}

		if (shuffleMode != null) {
			return shuffleMode;
		}

		return ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Animates the refresh item when it exists. Otherwise the request is remembered for
	 * onCreateOptionsMenu, which also keeps it across recreation.
	 */
	private void startRefreshing() {
		boolean start = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}

		startProgressWhenReady = start;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Runs the cache sync task over the list as it is now, replacing a pass still running.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The task reads radio.playlist when it runs, not when it is created, so it sees whichever
		// playlist is current then.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then reconciles
	 * the cache, scrolls to the saved listIndex, and may start auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio118767);
			recyclerView.setAdapter(adapter);
		} else {
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		syncCache();

		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play runs only when the service is stopped, or paused on a different playlist, so
		// it never interrupts this playlist's paused track. autoPlayTrack is consumed even when it
		// does not play.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isServiceTrack = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isServiceTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean isServiceTrack = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isServiceTrack)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, the method returns before the flag is cleared;
				// autoPlayFirst is already false on this path.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
	 * stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The player state is stored by enum name, next to the current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist, so state from
	 * another station does not reach these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
				@SuppressWarnings("unused")
				final int typeFlag = intent.getIntExtra(
						"com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with Enum.valueOf, so it must be an exact PlayerState
				// name; a missing or unknown name throws.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayingState(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// refreshPlaybackState also starts the once-a-second time updates.
				case Playing:
					refreshPlaybackState();
					setPlayingState(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// The time label blinks while paused; every other state stops the blinker and
				// shows the label.
				case Paused:
					setPlayingState(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// The title is cleared unless it already shows the no_track text, which is kept.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayingState(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null) {
						if (!statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when it has been found, which happens in the
				// Stopped case; the time text is updated either way.
				if (seekBar != null) {
					final int seekPosition = intent
							.getIntExtra(
									"com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent
							.getIntExtra(
									"com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, any other text is
				// blanked unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null) {
						if (!statusText
								.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {
			} else {
				// The service's error message replaces the track title.
				if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
					final String msg = intent
							.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
	 * playlist and give it to the service. NOT_LOADED starts an expansion, and ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or one equal to the old list.
				final boolean wasPlayingService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the playlist is replaced, so the new list keeps the old list's
				// shuffle mode; repeat is always reset to OFF.
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio118767_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// A freshly loaded list is saved right away.
					savePlaylist();

					if (wasPlayingService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean wasPlayingService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio118767_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (wasPlayingService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager had no playlist to give back.
				stopRefreshing();
			} else if ("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.renlavik.radiopetrecere2016.Radio118767.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status names a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
				final String statusText = intent
						.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs once a second while the service is playing. It reposts on the seek bar when that is
	 * known, and on the time label otherwise. A position of -1 shows "0:00".
	 */
	private final Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The service comes from the reference carried by the binder. If the service has no playlist
	 * or an empty one, it gets this playlist; if its playlist is equal, this activity takes the
	 * service's instance so both share one cursor and state.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName service,
				final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before any playlist is exchanged, so it only shows something when the service
			// already holds an equal playlist.
			refreshPlaybackState();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlayerState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				}

				// Uses the same auto-play rule as updateAdapter. Both flags are cleared here, so
				// updateAdapter does not play a track a second time.
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName service) {
			// Only the flag is reset; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is told its current file and asked to load this station's
	 * cache file, and then a sync pass starts.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName service,
				final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio118767_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName service) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick swaps the time label between visible and invisible, flipping blinkOn so the next
	 * tick does the opposite.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * A background pass that brings each track's cache record into line with the files on disk and
	 * with the player. doInBackground returns whether any record changed, and onPostExecute
	 * redraws the list only when a record changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio118767 radio;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean changed = false;
			// Fields are read once at the start, so a playlist swapped in later is handled by the
			// next pass.
			final Playlist playlist = radio.playlist;
			final AudioCacheService cacheService = radio.audioCacheService;

			if (playlist != null && cacheService != null) {
				// A cached flag stays set only while isWifi() is true and the file exists. A
				// DOWNLOADED record becomes cached under the same two conditions, or is reset to
				// NONE.
				final boolean cacheEnabled = NetworkState.isWifi();
				final boolean downloadEnabled = NetworkState
						.isDownloadAllowed();

				if (radio.audioService != null) {
					final boolean playingList = playlist
							.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, isCurrent is still computed but every
					// later use also checks playingList.
					final AudioItem audioItem = playingList ? radio.audioService
							.getCurrentItem() : AudioItem.empty();

					final int totalTracks = playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.matches(audioItem);
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!cacheEnabled
											|| !radio.cacheFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled
											&& radio.cacheFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri,
												true);
									} else {
										cacheService.setStatus(
												uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is the one read before this pass made any change.
								// QUEUED items are queued again when downloads are allowed;
								// PLAYING or STREAMING on any track other than the one now playing
								// becomes STOPPED.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadEnabled
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										cacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingList || !isCurrent)) {
									cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Only the service's current track in this playlist gets its live
							// state.
							if (!playingList || !isCurrent) {
								continue;
							}

							// A playing track is marked STREAMING or PLAYING, a paused one PAUSED.
							// A stopped track keeps the state it had.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									cacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								cacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file and cached-flag checks run.
					final int totalTracks = playlist.size();
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!cacheEnabled
											|| !radio.cacheFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled
											&& radio.cacheFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri,
												true);
									} else {
										cacheService.setStatus(
												uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				@SuppressWarnings("unused")
				final AudioCacheService audioCacheService = radio.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is the boxed Boolean from doInBackground.
			if (!isCancelled() && (Boolean) result) {
				if (radio.recyclerView != null) {
					final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
