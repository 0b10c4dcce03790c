/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * long-press menu for sharing, downloading, track info and setting sounds. Playback is driven by
 * start-service intents to a bound AudioService, and downloads go through a bound
 * AudioCacheService. The playlist is built from resource arrays or loaded and expanded by
 * Radio118761_PlaylistManager, which answers through local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so service
 * fields can be null at almost any point and most methods check them first. A background
 * PlaylistCacheTask reconciles cache entries with the files on disk and the player state, and
 * redraws the list when something changed.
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
 * Radio player screen.
 *
 * ContextMenu (groupIds):
 * 1: RINGTONE
 * 2: NOTIFICATION_SOUND
 * 3: ALARM_SOUND
 * 4: SHARE
 * 6: TRACK_INFO
 * 11: DOWNLOAD_AND_PLAY
 * 12: DOWNLOAD_FOR_OFFLINE_LISTENING
 * 13: CANCEL_DOWNLOAD
 * 14, 15: PLAY_TRACK
 * 16: PAUSE_TRACK
 * 17: STOP_TRACK
 * 18: ADD_TO_OFFLINE_LISTENING_CACHE
 * 19: DELETE_FROM_CACHE
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class Radio118761 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Primary colour from the toolbar swatch; it is set in onToolbarSwatchReady and used there as
	 * the controls bar background.
	 */
	private int toolbarColor;

	/**
	 * Background pass that walks the playlist, corrects each cache entry against the files on disk
	 * and the player state, and returns whether any entry changed, so onPostExecute knows to
	 * redraw. syncCache sets the activity field before calling execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Set by syncCache before execute; doInBackground reads it without a null check.
		 */
		Radio118761 activity;

		/**
		 * With a bound audio service the pass also enqueues QUEUED downloads and corrects the
		 * PLAYING, STREAMING and PAUSED marks. Without one it only corrects the cached flags.
		 * Every setCached or setStatus call that counts as a change sets retVal.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean retVal = false;
			// Read once; onStop may clear the field while this pass runs.
			AudioCacheService cacheService = activity.audioCacheService;
			// The playlist reference is also read once, so a new list assigned on the main thread
			// during the pass does not change which items this pass walks.
			Playlist playlist = activity.playlist;

			if ((playlist != null) && (cacheService != null)) {

				// Cached files only count as usable on Wi-Fi: when isWifi is false, every cached
				// entry loses its flag below and DOWNLOADED entries fall back to NONE.
				boolean isWifi = NetworkState.isWifi();
				// Used only to decide whether QUEUED entries are handed to the download queue; the
				// cached-flag correction runs either way.
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// True when the service is playing this same list; only then is the service's
					// current item compared with the rows.
					boolean playingCurrent = playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service is on another list, AudioItem.empty() is used, so no row
					// matches and every PLAYING or STREAMING row is set to STOPPED below.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int totalItems = playlist.size();
					// isCancelled is checked on every iteration so that syncCache or onStop can
					// end a pass early; entries changed before the cancel keep their new values.
					for (int position = 0; (position < totalItems) && !isCancelled(); position += 1) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							// True when this row is the item the service reports as current.
							boolean currentItemIndex = item.matches(currentItem);

							// Only rows that already have a cache entry are corrected here; the
							// play-state block further down runs for every row, with or without an
							// entry.
							if (cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// A cached entry off Wi-Fi, or one whose file no longer exists,
								// loses its cached flag. Example: cached true and isWifi false
								// gives setCached(url, false) and retVal true.
								if (cacheItem.cached) {
									if (!isWifi || !hasCachedFile(activity, cacheItem.fileName)) {
										cacheService.setCached(url, false);
										retVal = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && hasCachedFile(activity, cacheItem.fileName)) {
										cacheService.setCached(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									retVal = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries go to the download queue only when downloads are
								// allowed and the item is a downloadable track that is not a live
								// stream.
								if (online && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playingCurrent || !currentItemIndex) {
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										retVal = true;
									}
								}
							}

							// The current row takes STREAMING or PLAYING from the live service
							// state, or PAUSED. A stopped player leaves the row's status as it is.
							if (playingCurrent && currentItemIndex) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									retVal = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									retVal = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are reconciled; QUEUED entries are
					// not enqueued and play-state marks are left unchanged.
					int totalItems = playlist.size();
					for (int position = 0; (position < totalItems) && !isCancelled(); position += 1) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							if (cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!isWifi || !hasCachedFile(activity, cacheItem.fileName)) {
										cacheService.setCached(url, false);
										retVal = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && hasCachedFile(activity, cacheItem.fileName)) {
										cacheService.setCached(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									retVal = true;
								}
							}
						}
					}
				}
			}

			// Boxed so that onPostExecute can cast the Object result back; true means at least one
			// entry changed.
			return new Boolean(retVal);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
		 * pass never redraws the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. The whole adapter is redrawn only when something changed and
		 * the list view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheStateChanged = (Boolean)result;
			if (!isCancelled() && cacheStateChanged) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the share text, for example title "Song", album "A", artist "B" gives "Song (A, B)".
	 * Stream items then get a space and the url. With no title the url is used, and with neither
	 * the result is empty.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				// The variable named composer holds item.year, so the last bracket slot is the
				// year. Example: album empty, artist "B", year "Y" gives "Song (B, Y)".
				String composer = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveComposer = (composer != null) && (composer.length() > 0);
				boolean haveMetadata = haveAlbum || haveArtist || haveComposer;

				if (haveMetadata) {
					String metadata = title + " (";
					if (haveAlbum) {
						metadata += album;
						if (haveArtist) {
							metadata += ", " + artist;
						}
						if (haveComposer) {
							metadata += ", " + composer;
						}
					} else if (haveArtist) {
						metadata += artist;
						if (haveComposer) {
							metadata += ", " + composer;
						}
					} else if (haveComposer) {
						metadata += composer;
					}
					metadata += ")";
					title = metadata;
				}

				// Remote items get a space and their uri after the title or bracket text; local
				// items stop at the bracket.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				result = title;
			} else {
				// With no title the uri is used on its own, so a remote item does not get its uri
				// appended a second time.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					result = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string. An empty result stays
		// empty, so callers can fall back to the station name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	private static boolean enabled = true;

	/**
	 * Builds the long-press menu for row contextItemId. The row index travels as each menu item's
	 * id and the action as its group id, and onContextItemSelected reads both back. A missing
	 * playlist or an invalid index adds nothing at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int contextItemId) {
		if ((playlist != null) && playlist.isValidIndex(contextItemId)) {
			AudioItem item = playlist.getItem(contextItemId);
			if (item != null) {
				String title = item.title;

				menu.setHeaderTitle(title);
				// Track info is added only when the row has an item; a null item just gets the
				// generic header.
				menu.add(
					6,
					contextItemId,
					0,
					R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a device that reports a phone type. With the field values
			// in this class the three sound entries stay off and only share is offered.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(
					1,
					contextItemId,
					0,
					R.string.audio_context_menu_ringtone
				);
			}

			if (notificationSoundEnabled) {
				menu.add(
					2,
					contextItemId,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}

			if (alarmSoundEnabled) {
				menu.add(
					3,
					contextItemId,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}

			if (shareEnabled) {
				menu.add(
					4,
					contextItemId,
					0,
					R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu, with the item id as the row index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextItemId = item.getItemId();

		// An item id of -1 carries no row index, so the item is treated as the superclass's.
		if (contextItemId == -1) {
			return super.onContextItemSelected(item);
		}

		int id = item.getGroupId();

		switch (id) {
			case 1: {
				if (ringtoneEnabled) {
					// When settings are writable (always the case before API 23) this goes
					// straight to the storage permission step; otherwise the write-settings screen
					// comes first, and onActivityResult resumes from there.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, contextItemId);
					} else {
						requestWriteSettingsThenSet(1, contextItemId);
					}
					return true;
				}
				break;
			}

			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, contextItemId);
					} else {
						requestWriteSettingsThenSet(2, contextItemId);
					}
					return true;
				}
				break;
			}

			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, contextItemId);
					} else {
						requestWriteSettingsThenSet(3, contextItemId);
					}
					return true;
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					int resId;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);

						if (audioItem != null) {
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								// A row that yields no share text falls back to the station name
								// for stationId.
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			case 6: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(contextItemId);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}

			// Download and play: a PLAY intent for this row is wrapped in a PendingIntent and
			// handed to the cache service, which can fire it once the file is ready.
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(contextItemId);
					if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator; intents
						// with equal request codes and matching actions would otherwise resolve to
						// the same PendingIntent and keep the first extras.
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", contextItemId);
						playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
						if (currentList != null) {
							playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118761_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
						}
						// The load intent lets the audio service reload this playlist file by
						// itself before playing the track index.
						Intent playlistLoadIntent = Radio118761_PlaylistManager.createLoadIntent(this, playlistFileName);
						playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service not bound yet, the same request is sent as a
							// DOWNLOAD intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, autoplayIntent);
							} else {
								Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
						} else {
							// A null PendingIntent shows an error and still consumes the menu
							// selection.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventPrefix();
						getActivityTitleForAnalytics();

						return true;
					}
				}
				break;
			}

			// Download for offline listening: same checks as case 11, but no autoplay intent is
			// built.
			case 12: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(contextItemId);
					if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item2.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
						cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}

			case 13: {
				// Cancelling needs the bound cache service; when it is missing the case breaks and
				// the selection is still consumed by the final return true.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(contextItemId);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(contextItemId);

				getEventPrefix();
				getActivityTitleForAnalytics();

				return true;
			}

			case 16: {
				// Pause acts only when this row is the current index of the list the service is
				// playing; for any other row nothing is sent.
				boolean isCurrentTrackAndPlaying = (audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId);
				if (isCurrentTrackAndPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case 17: {
				boolean isCurrentTrackAndPlayingOrPaused = (audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId);
				if (isCurrentTrackAndPlayingOrPaused) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}
				break;
			}

			// Resets the saved progress of this row to 0. When the row is the service's current
			// track, the player is reset first so playback does not carry on from the old
			// position.
			case 18: {
				if (audioService != null && (playlist != null)) {
					boolean changed = false;
					boolean isCurrentTrackAndPlayingOrPaused = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId));
					if (isCurrentTrackAndPlayingOrPaused) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayer();

						if (audioCacheService != null) {
							// If the cache service is not bound, changed stays false and the list
							// is not redrawn, although the player was reset.
							audioCacheService.setProgress(playlist.getUri(contextItemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(contextItemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Delete from cache: the bound service is called directly; otherwise a DELETE intent
			// starts it with the uri.
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(contextItemId);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(item2.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// A known group that breaks out without acting still returns true here; only unknown
		// groups reach the superclass, through default.
		return true;
	}

	@Override
	public final void onItemClick(int newPosition) {
		if (newPosition < 0) {
			return;
		}

		playTrack(newPosition);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) is also used as the permission request code,
	 * so onRequestPermissionsResult can map it back. The row is kept in pendingTrackIndex because
	 * the permission result only carries the code.
	 */
	private void requestStoragePermissionThenSet(int type, final int contextItemId) {
		pendingRequestCode = type;
		pendingTrackIndex = contextItemId;
		String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, requestedPermission);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission);

			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				// OK and Cancel share this listener: the positive button asks for the permission
				// with the stored code, and any other button clears the pending request.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio118761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				// Dismissing the dialog without a button also clears the pending request, so a
				// later permission result cannot act on a stale row.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, cancelListener);
			} else {
				// Without a rationale to show, the system permission prompt opens at once, with
				// the type as request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		// Permission already granted: the type maps straight to the matching RingtoneManager
		// constant and the sound is set now.
		switch (type) {
			case 1: {
				setRingtoneFromTrack(contextItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtoneFromTrack(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtoneFromTrack(contextItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// The request finished synchronously, so the pending values go back to -1, meaning none.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks that external storage is mounted, that the row holds an item, that the item is not a
	 * live stream, and that a plain ringtone has a phone, in that order. The item, the playlist
	 * folder and the type are then passed to SetRingtoneService; each failure shows a toast
	 * instead.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = ringtoneTypeName(ringtoneType);
						String errorText = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasPhone = isPhoneAvailable();

					// Only TYPE_RINGTONE needs a phone; notification and alarm sounds go ahead on
					// devices without one.
					if (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						int messageResId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);

					ringtoneServiceIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneServiceIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneServiceIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneServiceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = ringtoneTypeName(ringtoneType);
			String errorText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no per-app write-settings grant to check, so the result stays
		// true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the type and row, then asks for confirmation. OK opens the system screen for this
	 * package's write-settings grant with request code 50; onActivityResult checks the grant again
	 * and continues to the storage step with the stored values.
	 */
	private void requestWriteSettingsThenSet(int type, final int contextItemId) {

		pendingRequestCode = type;
		pendingTrackIndex = contextItemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, cancelListener);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Its callers pass only the
	 * three constants handled here; any other value throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String result;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return result;
	}

	/**
	 * Hands newPlaylist to the audio service without losing its place. If the service holds the
	 * old list instance, or a list matching the new one, the service's player state is copied
	 * over, and for a matching list the current index too. If the service is playing some
	 * unrelated list, the method returns and leaves it alone. If the service has no list, it
	 * simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist other = audioService.getPlaylist();

			if (other != null) {
				Playlist.prepareComparison();
				boolean matchesPrevious = other.isSameInstance(playlist);

				if (!matchesPrevious) {
					boolean matchesPendingNew = other.isSameAs(newPlaylist);

					if (matchesPendingNew) {
						int currentIndex = other.getCurrentIndex();

						// The service's index is kept only if it still points at the service's
						// current item. Example: index 3 now holds another track while the current
						// item sits at 5 in newPlaylist; indexOf returns 5, or the uri lookup does
						// if indexOf gives -1.
						if ((currentIndex == -1) || !AudioItem.areSame(other.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}

						// An index of -1 (no current item, or the item is not in the new list)
						// leaves the new list's own current index as it is.
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}

				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The shuffle mode comes from the activity's list first, then from the service, and defaults
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Writes the mode to the activity's list, to the service's list (which may be another
	 * instance), and to the PLAYLIST_MODE preference. commit writes synchronously. Callers from
	 * the options menu pass null, so no toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}

		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = shuffle;
			}
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, except the service takes the mode through setRepeatMode rather than a
	 * list field; it is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is Context.MODE_PRIVATE; the shuffle and repeat choices live in this named file,
		// apart from the per-activity preferences used for scroll position.
		return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", 0);
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the four resource arrays and save
	 * it to playlistFileName afterwards. The seed playlist set here carries only the path, the
	 * modes and the owner class. The result comes back as a PLAYLIST_EXPANDED broadcast, and the
	 * refresh spinner runs until then.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio118761_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = playlistKey;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio118761_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118761_track_files);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118761_track_titles);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118761_track_descriptions);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118761_track_types);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list view, starts a cache sync, and scrolls back to the
	 * listIndex saved by savePlaybackState. If the service is bound, it then runs the one-time
	 * autoplay.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio118761
			));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		syncCache();

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// An AutoPlayTrack index from the launch intent takes priority over needAutoPlay and
			// is used up whether or not it plays.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different list. Example:
				// paused on this same list gives false, so the paused track is not restarted.
				boolean shouldPlay = audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist);

				if (shouldPlay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!needAutoPlay) {
					return;
				}

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean shouldPlay = audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist);

				if (shouldPlay) {
					playTrack(0);
				}
			}

			// Reached after either autoplay path, so the launch autoplay happens at most once.
			// With the service not yet bound, both flags survive for onServiceConnected.
			needAutoPlay = false;
		}
	}

	/**
	 * Shared helper that isParentReachable asks about the material parent.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * A colour of -1 means the control colour is resolved from the toolbar_theme attribute; if
	 * that attribute is missing, the previous toolbarThemeColor stays. The accent colour comes
	 * from the same theme and falls back to the control colour. Then play, pause, stop and the two
	 * text views are tinted.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
				this.toolbarThemeColor = color;
			}
		} else {
			this.toolbarThemeColor = color;
		}

		toolbarAccentColor = this.toolbarThemeColor;
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.toolbarThemeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarThemeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.toolbarThemeColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Item whose info the progress dialog is fetching. onSaveInstanceState saves it, so after
	 * recreation the dialog and its fetch start again.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch task now running (remote stats, asset metadata or stream info); it is cancelled
	 * when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Inflated once in onCreateDialog and filled on each onPrepareDialog for DIALOG_TRACK_INFO.
	 */
	View trackInfoView;

	// contents of the track info dialog, kept across configuration changes
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the result dialog is meant to be open; saved across recreation and cleared by the
	 * OK button or by cancelling.
	 */
	boolean showingTrackInfo;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Created with the activity, so on the main looper; used to move dialog removal and display
	 * out of the onPrepareDialog call that triggered them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Managed dialogs: showDialog creates each one once through this method and then calls
	 * onPrepareDialog each time it is shown, until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
			}

			// Indeterminate progress dialog shown while track info loads; the fetch itself starts
			// in onPrepareDialog.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling stops the task and removes the dialog, so the next
							// request builds a new one and onPrepareDialog starts a new fetch.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
				);
				return dialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Fills the trackInfo fields that DIALOG_TRACK_INFO shows. Stats are used only when they are
	 * non-null and not the ListenerStats.empty() instance (compared by reference). Artist, album
	 * and year are always set to empty, so those sections are hidden.
	 */
	private void loadTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {

		String shoutcastStats;
		if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
			String padding = System.getProperty("line.separator");
			// A non-empty stream title is added under the item title after a blank line, using the
			// platform line separator.
			trackInfoTitle = (listenerStats.getStreamTitle().length() > 0)
				? audioItem.title + padding + padding + listenerStats.getStreamTitle()
				: audioItem.title;
			shoutcastStats = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + padding;
			shoutcastStats += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + padding;
			shoutcastStats += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + padding;
			shoutcastStats += getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + padding;
			shoutcastStats += getString(R.string.metadata_bitrate, listenerStats.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastStats = "";
		}

		trackInfoShoutcast = shoutcastStats;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// DIALOG_GET_TRACK_INFO starts the right fetch for pendingItem; DIALOG_TRACK_INFO copies
		// the stored fields into the view.
		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				final AudioItem item = pendingItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose uri matches the last failed stats request skips the
						// network and shows its info without stats at once.
						if (differsFromLastBad(item.uri)) {

							pendingItem = item;
							RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
								@Override
								public final void onStatsLoaded(ListenerStats listenerStats) {
									// A null result, from failure or an empty response, records
									// the uri, so the next request for the same stream skips the
									// fetch.
									if (listenerStats == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, listenerStats);
								}

								@Override
								public final void onStatsFailed() {
									onStatsLoaded(null);
								}
							};

							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});

							return;
						}
						showTrackInfo(item, ListenerStats.empty());
						return;
					}

					pendingItem = item;
					// Both callbacks call showTrackInfo with null stats, so the dialog shows the
					// item's own title and description.
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
							showTrackInfo(item, null);
						}

						@Override
						public final void onTrackInfoFailed() {
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {

						AssetMetadataTask assetprops = new AssetMetadataTask(listener);
						pendingTask = assetprops;

						try {
							String assetPath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets are opened relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// uses the uri alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
							assetprops.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									}
								);
							}
							return;
						}
					}

					StreamInfoTask task = new StreamInfoTask(listener);
					pendingTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// No pending item (for example after its fetch was cancelled) means nothing to
				// fetch, so the progress dialog is taken down.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					);
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Sections are filled only while showingTrackInfo holds. Each of the four optional
				// sections is shown with its heading and divider when its text is non-empty, and
				// hidden with GONE otherwise.
				if (showingTrackInfo) {
					if (trackInfoView == null) {
						return;
					}

					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							// A blank title shows the track_has_no_title string instead of an
							// empty line.
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {

								// Scrolling is posted so it runs after the new description text is
								// laid out; an immediate scrollTo could be clamped to the old
								// content height.
								scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the pending fetch state at once. The dialog swap is posted to the handler: the
	 * progress dialog is removed, the fields are filled, the scroll is reset to the top, and the
	 * result dialog is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
						loadTrackInfo(audioItem, listenerStats);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						differsFromLastBad(audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none), and with a playlist also its
	 * player state and current index, in the per-activity preferences. It does nothing before
	 * layoutManager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newPosition == RecyclerView.NO_POSITION) {
				newPosition = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", newPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list matching this screen's list; the
	 * receivers and the view updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Set when the service connects and set to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true after connection; bindRequested stops onStart from binding again while
	 * a bind is pending. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's return value from onStart and is set again on connect; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheBound;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;
	/**
	 * Read in onCreateOptionsMenu; false would remove the share action from the toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * True only for a new launch that did not come from a notification; the first chance to
	 * autoplay uses it up.
	 */
	private boolean needAutoPlay;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference. On connect the cache file
			// is chosen, this screen's cache data is requested, and a sync runs so the rows show
			// download states.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio118761_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioCacheService = null;
			pendingDialogTask = null;
		}
	};

	private CacheLoader pendingDialogTask;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Takes the service and redraws the controls. It then either adopts the service's
			// matching list or hands over this list, and runs the one-time autoplay that
			// refreshPlaylistView could not run without a service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updatePlaybackViews();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinker();
			}

			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();

				if (current != null && current.size() != 0) {
					// When the service already plays a matching non-empty list, its instance
					// replaces the activity's, so both share the same current index and state.
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					// A service with no list, or an empty one, receives this screen's list without
					// autoplay starting.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Computed after any handover above. Example: the service was paused with no list
				// and now holds this list, so isSameAs is true and a paused player does not
				// autoplay.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needAutoPlay = false;
					return;
				}

				if (needAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					needAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};

	/**
	 * Control clicks. Play hands the list and its current index to the service. Prev and next go
	 * through the service only while it plays this list; otherwise they just move the list's own
	 * cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		Intent intent = null;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request falls back to track index 0.
				intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}  else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, using getPlaylistMode for
			// the current value.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list
			// or mode counts as OFF.
			Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Pause is shown only when playing and the service is on this list; in every other case play
	 * is shown. The buttons are looked up lazily, so this works before onCreate's lookup and after
	 * it.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean show = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles player broadcasts, but only while the service plays this screen's list, so events
	 * from another list never touch these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
				intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing shows the pause button, stops any blink and resets the time to
					// 0:00 before the track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinker();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgressView();
						updatePlayPauseButtons(false);
						stopBlinker();

						// When stopped, the title is cleared unless it already reads no_track, so
						// the no_track message stays visible.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackViews();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;
					// Paused makes the time view blink; Playing and Preparing stop it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Seek bar and time text follow the service's reported position; the time text
					// is updated even without a seek bar.
					int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentPosition = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentPosition);
				} else {
					int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
					String currentPosition = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentPosition);
				}
			} else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					// a stopped player should not show a leftover title
					if ((audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);

			} else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do here
			} else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Static helper taking the activity explicitly. It returns false without a bound cache service
	 * or with a null or empty path, and otherwise checks that the service's file path exists on
	 * disk.
	 */
	private static boolean hasCachedFile(Radio118761 radio118761, String path) {
		AudioCacheService cacheService = radio118761.audioCacheService;
		return (cacheService != null) && (path != null) && (path.length() > 0)
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null, and for the uri of the last stream whose stats failed.
	 */
	boolean differsFromLastBad(String urlString) {
		return (urlString != null) && !urlString.equals(lastBadHtml);
	}

	/**
	 * Uri of the last live stream whose stats request failed; saved and restored under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio118761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	private boolean refreshNeeded;
	private boolean refreshInProgress;
	private int displayRotation = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private String statusText;

	/**
	 * -1 until onCreate assigns the default station; used as the fallback share text.
	 */
	int stationId = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and playing it
	 * resets the field to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * One Toast is reused, so quick toggles replace the message instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] mainActivityClassesArray = getResources().getStringArray(R.array.activity_000_classes);
		return mainActivityClassesArray;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen started in requestWriteSettingsThenSet. The grant
		// is read again with canWriteSettings because the result code is not used, and the stored
		// request continues only when both pending values are set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request codes 1 to 3 are the sound types from requestStoragePermissionThenSet; the row comes
	 * from pendingTrackIndex. The pending values are cleared afterwards whether the permission was
	 * granted, denied or not ours.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean processed = false;

		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				processed = true;
				break;
			}

			case 2: {
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				processed = true;
				break;
			}

			case 3: {
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				processed = true;
				break;
			}
		}

		if (!processed) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;

		Intent intent = null;
		String contextText = "";
		switch (item.getItemId()) {

			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Saves the scroll position and state first, so refreshPlaylistView can restore it
			// once the expanded list arrives.
			case R.id.refresh: {
				processed = true;
				savePlaybackState();
				startPlaylistExpand();

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share: {
				processed = true;

				// With a track loaded, the share text is the now-playing title (unless it reads
				// no_track) plus the remote uri. Otherwise the current list item is described.
				// Empty text falls back to the station name.
				if ((audioService != null) && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					if ((audioTitle != null) && (audioTitle.length() > 0) &&
						!audioTitle.equals(getString(R.string.no_track))) {
						contextText = getString(R.string.listening_to, audioTitle);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if ((currentAudioItem != null) && currentAudioItem.isRemote()) {
						if (contextText.length() > 0) {
							contextText += " ";
						}

						contextText += currentAudioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					contextText = describeTrack(playlist.getCurrentItem());
				}

				if (contextText.length() == 0) {
					contextText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, contextText);

				startActivity(intent);
				break;
			}

			case R.id.stop: {
				processed = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The repeat entries are consumed only when a playlist exists; without one they go on
			// to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			// The shuffle entries apply the mode but leave processed false, so the superclass also
			// sees them, and its false result makes this method return false.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Share is pinned to the toolbar when enabled. The refresh action stays only when
	 * refreshNeeded; if a refresh began before the menu existed, refreshInProgress makes the
	 * spinner expand now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Initial colours, replaced when applyToolbarColors runs at the end of onCreate and again when
	 * the swatch is ready.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * Sets up the controls and list, restores the dialog and refresh state, and decides whether to
	 * autoplay. It then gets a playlist: built directly from resources, or loaded through the
	 * manager service, or, while the manager is busy, left for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean trackInfoPending;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio118761_activity_title);

		// The radio controls layout is inflated into the stub and keeps its own id (NO_ID as
		// inflated id), so the buttons can be looked up by id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubOriginal = stub.inflate();
			if (stubOriginal == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Radio118761.this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was running, so it counts as pending track info
			// even if the result dialog was not open.
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a rotation passes a non-null savedInstanceState, so needAutoPlay is false and
		// nothing restarts.
		needAutoPlay = (savedInstanceState == null) && !fromNotification;

		if (!Radio118761_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio118761_track_types, R.array.Radio118761_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age passed is 86400000 normally and 0 when a track info dialog was open
				// or pending.
				long threshold = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				startPlaylistLoad(threshold);
			} else {
				// A list that cannot be expanded is built directly from the four resource arrays
				// and shown at once, with repeat OFF and the saved shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = playlistKey;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Radio118761_track_files,
						R.array.Radio118761_track_titles,
						R.array.Radio118761_track_descriptions,
						R.array.Radio118761_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {

			// The manager service is already loading or expanding, so this waits for its
			// broadcast; only a new launch works out the expandable and refresh flags again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio118761_track_types, R.array.Radio118761_track_files);
				refreshNeeded = playlistExpandable;
			}

			boolean isExpanding = Radio118761_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to load playlistFileName within maxAge. PlaylistManagerReceiver
	 * takes PLAYLIST_LOADED, and on PLAYLIST_NOT_LOADED falls back to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.action.LOAD", null, this, Radio118761_PlaylistManager.class);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Path given to every playlist builder here, so the lists built on this screen share one path.
	 */
	private static final String playlistKey = "Radio118761/radio_playlist_499202_389039_118761";
	private static final String playlistFileName = "Radio118761_playlist.json";

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancels any running fetch before the activity goes, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Visibility is restored because a blink cycle can stop while the time view is INVISIBLE.
	 */
	private void stopBlinker() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Toggled on each blink tick, so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	private Blinker blinker = new Blinker (
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
					currentTimeView.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Shows the service position once a second and posts itself again only while the player is
	 * playing, so it stops by itself after pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentPosition = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentPosition);
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						String currentPosition = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentPosition);
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The time view is looked up lazily because the controls come from an inflated stub.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the scroll position and player state survive the activity being
		// killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to an expandable list, EXPANDED status runs a new expansion and SAVED
		// reloads the file; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio118761_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration-change path; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View view = null;
		// The dialog's scroll offset is saved only while it is showing; onCreate reads it back
		// with a default of 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			view = trackInfoView.findViewById(R.id.scrollview);
		}

		if (view != null) {
			int scrollY = view.getScrollY();
			trackInfoScrollY = scrollY;

			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Binds the audio service (once per start, guarded by bindRequested) and the cache service,
	 * and registers the three local receivers that onStop removes. It then redraws the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		Intent intent;

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackViews();
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Runs only while the service plays this list. The title is refilled only when trackTitleView
	 * is null (after onStop or playTrack), and the progress updater starts while playing.
	 */
	private void updatePlaybackViews() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {

				if (trackTitleView == null) {
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}

				int seekPosition = audioService.getPosition();
				String currentPosition = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
				setCurrentTimeText(currentPosition);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is staged in the manager's static slot, because the SAVE intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.action.SAVE", null, this, Radio118761_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio118761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	protected void onStop() {
		// The playlist is saved first, while it is still set. The cache task is cancelled before
		// audioCacheService is set to null, because the task reads that field. Both services are
		// then unbound and all receivers removed.
		super.onStop();

		if (playlistExpandable && !Radio118761_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references lets the next start find them again and makes
		// updatePlaybackViews refill the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	private void resetProgressView() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * If the menu item is not there yet, refreshInProgress stays true and onCreateOptionsMenu
	 * expands the spinner once the menu exists.
	 */
	private void showRefreshProgress() {
		boolean pending = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}

		refreshInProgress = pending;
	}

	private PlaylistCacheTask cacheTask;

	/**
	 * Runs the cache sync task over the list as it is now, replacing a pass still running.
	 */
	private void syncCache() {
		// cancel(true) makes the loop's isCancelled checks end the old pass, so two passes do not
		// redraw the list one after the other.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles playlist manager results: loaded or expanded lists replace the current one,
			// NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the spinner.
			String action = intent.getAction();

			if ("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old list: true when the service has no list or is on this screen's previous
				// list.
				boolean replacesCurrentPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio118761_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list is reset to repeat OFF but keeps the shuffle mode currently
					// chosen.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// The loaded list is saved again right away, so the file reflects the modes
					// just applied.
					savePlaylist();

					if (replacesCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackViews();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinker();
					}
				}
			} else if ("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was available, so the list is rebuilt from the resource arrays.
				startPlaylistExpand();
			} else if ("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacesCurrentPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio118761_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (replacesCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The expansion result also ends the refresh spinner, even when no list was
				// returned.
				hideRefreshProgress();
			} else if ("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renlavik.radiopetrecere2016.Radio118761.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {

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

	/**
	 * One listener serves both OK and Cancel, which is why the listeners passed in switch on the
	 * button that was pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
		// A primary colour of -1 leaves the controls background as it is; the content colour is
		// always applied, and -1 there makes applyToolbarColors read the theme.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(contentColor);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title for the saved state and for the no_track checks in
		// AudioServiceReceiver.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * A null value also tells updatePlaybackViews that the title has to be refilled from the
	 * service.
	 */
	private TextView trackTitleView;

	/**
	 * Marks the track as current and resolves the item through the adapter. Only with an item and
	 * a service does it hand the list over and send PLAY with the track index. If the service is
	 * not bound yet, it binds with that same intent and the views update on connection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem playItem = (adapter != null) ? ((AudioItem)adapter.getItem(trackIndex)) : null;

		if ((playItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackViews();
		}
	}

}
