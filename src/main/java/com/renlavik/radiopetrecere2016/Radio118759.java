/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, sends playback commands to a bound
 * AudioService, and tracks downloads through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or requested from the Radio118759_PlaylistManager service, whose
 * LOAD, EXPAND and SAVE answers return as local broadcasts to PlaylistManagerReceiver. After each
 * load, syncServicePlaylist and updateRecyclerView reconcile the new list with the service and
 * start a CacheSyncTask pass. AudioServiceReceiver turns service broadcasts into play/pause
 * buttons, elapsed time and title text, but only while the service plays this activity's playlist.
 * onStart binds both services and registers three local receivers, and onStop undoes each of these
 * steps, so every callback that touches a service must cope with a null reference.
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
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, and is passed to
 * PlaylistAdapter three times: as the adapter's context, item click listener and context menu
 * listener.
 */
public class Radio118759
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    private static boolean enabled = true;

    /**
     * One helper instance is shared by every instance of this activity; isParentReachable asks it
     * about the "material" target.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * The -1 sentinel means "no track" for playlist indices and pending positions, and "no
     * position" when updatePlaybackUi compares it with the service's playback position.
     */
    private static final int UNKNOWN_POSITION = -1;

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch background is not white; it
     * becomes the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * These start values are replaced in onCreate, because onCreate ends by calling
     * applyThemeColors, which assigns both fields before tinting the controls.
     */
    private int baseColor = -536870913, tintColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and it is compared with
     * R.string.no_track to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog trio. The progress dialog
     * (3) starts the info fetch, and its result opens the info dialog (2).
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /* Context menu groups */

    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    /**
     * onCreateContextMenu puts one of these constants in each item's group and the playlist index
     * in its item id, and onContextItemSelected switches on the group to pick the action for that
     * index.
     */
    private static final int TRACK_INFO = 6;
    private static final int PLAY_CACHED = 11;
    private static final int DOWNLOAD = 12;
    private static final int CACHE = 13;
    private static final int TRACK = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int ADDTOQUEUE = 18;
    private static final int UNCACHE = 19;

    /**
     * Inflated once in onCreateDialog, filled on each show by onPrepareDialog, and read by
     * onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Stays -1 until onCreate asks StationNames for the default; the station name is the share
     * text when no track can be described.
     */
    int stationId = -1;

    private static final int UNKNOWN_REQUEST_CODE = -1;
    /**
     * Request code for the system write-settings screen launched by startActivityForResult;
     * onActivityResult matches it and then continues the pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Codes 1 to 3 have two jobs: they are the runtime-permission request codes and, in
     * permissionRequestCode, the selector that tells requestSetSound which RingtoneManager type to
     * apply.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * This field and pendingPosition carry a sound request across the settings screen and the
     * permission dialog. They are set by requestSetSound or requestWriteSettingsPermission, and
     * reset to -1 on refusal, cancel or completion.
     */
    private int permissionRequestCode = UNKNOWN_REQUEST_CODE;
    private int pendingPosition = UNKNOWN_POSITION;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is kept and re-texted by showToast, so a quick series of messages replaces the
     * shown text rather than queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Display rotation captured in onCreate, when a display is available.
     */
    private int rotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * serviceBound turns true only in onServiceConnected, and serviceBinding as soon as
     * bindService is called. onStart skips binding while either is true, and onStop unbinds while
     * either is true, so a bind that has not yet connected is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    /**
     * Feature switches. Ringtone, notification and alarm entries are off, and share is on, so
     * onCreateContextMenu adds only the entries whose flag is true. The handlers check the same
     * flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item entirely.
     */
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Holds the boolean that bindService returned in onStart, so it can be true before
     * onServiceConnected has set audioCacheService.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /* Playlist */

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * updateRecyclerView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The displayed list. onServiceConnected may replace it with the service's own instance when
     * both match, and PlaylistManagerReceiver replaces it with each loaded or expanded result.
     */
    private Playlist playlist;

    /**
     * refreshItem is set only when the menu keeps the refresh action. refreshProgress remembers
     * that the spinner was requested before that item existed. needRefreshAction decides whether
     * the action is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean needRefreshAction;

    /**
     * True when the track arrays describe a list that must be loaded or expanded by the playlist
     * manager rather than built in place; it gates the manager calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests are consumed once, by onServiceConnected or by updateRecyclerView,
     * whichever first runs with both a playlist and a service. An explicit autoPlayTrack index
     * takes precedence over starting at track 0.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = UNKNOWN_POSITION;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track info dialog state. These fields are all written to the bundle in onSaveInstanceState
     * and read back in onCreate, so a rotation reopens the dialog with the same text and scroll
     * position.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value in the saved bundle tells onCreate
     * that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats came back null. isNewHtml compares against it so
     * that the stream is not queried again. It is volatile so that a write from whichever thread
     * runs the task listener is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * These views are looked up lazily. trackTitleView and seekBar are nulled in onStop, and
     * playTrack nulls trackTitleView so that updatePlaybackUi reloads the now playing text;
     * seekBar is only looked up by the Stopped state handler.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so its posts run on the main thread; task callbacks use it to
     * reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean titleVisible = false;

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case the tick does nothing and
            // the flag keeps its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the audio service is bound, with the live playback state. doInBackground returns a
     * Boolean saying whether any record changed, and onPostExecute then redraws the list.
     * syncCache sets radio before execute, and doInBackground dereferences it with no null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio118759 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that changes a record. Re-enqueueing a download does not set it,
            // so that alone does not redraw the list.
            boolean wasModified = false;
            AudioCacheService cache = radio.audioCacheService;
            Playlist playlist = radio.playlist;

            // Both are read once into locals, so onStop nulling audioCacheService on the main
            // thread does not affect a pass that has already started.
            if (playlist != null && cache != null) {
                // When isWifi() is false, every fileExists below is forced to false.
                // Cached entries are then marked not cached, and DOWNLOADED entries are reset to
                // NONE.
                boolean deleteOutdated = NetworkState.isWifi();
                // Only when downloads are allowed are QUEUED records handed back to the download
                // queue below.
                boolean downloadCached = NetworkState.isDownloadAllowed();

                // Two loops follow. This one also writes PLAYING, STREAMING, PAUSED and STOPPED
                // states; the loop in the else branch only checks files.
                if (radio.audioService != null) {
                    // Cache sync on audio playback

                    boolean playingThisPlaylist = playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so matches() decides isCurrent against an item with no data.
                    AudioItem playingItem = playingThisPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = playlist.size();

                    // Cancellation is checked once per item, so a pass replaced by syncCache or
                    // cancelled in onStop stops at the next item.
                    for (int index = 0; index < numTracks && !this.isCancelled(); index += 1) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.matches(playingItem);

                            // Check or clear CACHED or DELETED state
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = deleteOutdated && radio.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // Item has been deleted
                                        cache.setCached(uri, false);
                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = deleteOutdated && radio.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        // Item is now cached
                                        cache.setCached(uri, true);
                                    } else {
                                        // Needs to be downloaded again
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    // Both outcomes of a DOWNLOADED record change it, to cached or
                                    // to NONE, so the list is always redrawn.
                                    wasModified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Update item state
                                if (downloadCached && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // enqueued, for example a queued podcast episode but never a
                                    // stream.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cache.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING by an earlier session
                                    // becomes STOPPED unless it is the item the service is playing
                                    // on this same playlist.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasModified = true;
                                    }
                                }
                            }

                            // Only the service's current item on this playlist gets the live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched otherwise.
                            if (playingThisPlaylist) {
                                if (isCurrent) {
                                    // Apply playback state
                                    CacheItem.CacheState newState;
                                    if (radio.audioService.isPlaying()) {
                                        newState = radio.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                                    } else if (radio.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Leave the state unchanged
                                        continue;
                                    }

                                    cache.setStatus(uri, newState);
                                    wasModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Cache sync only
                    int numTracks = playlist.size();

                    // Without a bound audio service only the file checks run, and no playback
                    // states are written.
                    for (int index = 0; index < numTracks && !this.isCancelled(); index += 1) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            // Check or clear CACHED or DELETED state
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = deleteOutdated && radio.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // Item has been deleted
                                        cache.setCached(uri, false);
                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = deleteOutdated && radio.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        // Item is now cached
                                        cache.setCached(uri, true);
                                    } else {
                                        // Needs to be downloaded again
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    wasModified = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return wasModified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasModified = (Boolean) result;

            // A cancelled pass never redraws, so a superseded pass cannot overwrite a newer one on
            // screen.
            if (!this.isCancelled() && wasModified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is needed here: a cancelled pass simply drops its result.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * At most one pass is tracked. syncCache cancels the previous pass before starting a new one,
     * and onStop cancels and nulls it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheLoader cacheHandler;

    /**
     * Bound in onStart with the START action, and in playTrack with the play intent. On connection
     * it adopts or hands over a playlist, then carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference whose get() can yield null, which is why the steps
            // below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Marked bound even when the reference came back null, so onStop still unbinds.
            serviceBound = true;

            updatePlaybackUi();

            // A paused player on this playlist restarts the blinking time display, which a
            // recreated activity would otherwise not show.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Handover rules: an idle service with no or an empty playlist receives this one
            // without autostart, and a service already holding an equal list is left playing while
            // this activity switches to the service's instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's object means the current index and player state
                        // shown are the ones the service advances.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) recyclerView).getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay is used once, after the playlist has been reconciled. An
                // explicit track wins over starting at track 0. Both flags are cleared so that
                // updateRecyclerView does not start playback again. Playback starts only when the
                // service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 2 and the service is stopped, so track 2 starts; if
                // the service were playing instead, nothing starts, but both flags are still
                // cleared.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = UNKNOWN_POSITION;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart. On connection it points the cache service at its data files, asks it to
     * load this screen's cache file, and starts a sync pass so the rows show cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The current file is set before the load is requested, so the load applies to that
            // file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio118759_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService is left as it was here; onStop is where it is nulled.
            audioCacheBound = false;

            cacheHandler = null;
        }
    };

    /**
     * Polls the playback position once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop after one more tick. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists, the seek bar first, so
                        // the loop needs at least one of the two views.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored; otherwise the
     * tapped row starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        String eventName = getEventName();
        String action = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row index goes into every item id, and the group
     * selects the action. Track info appears only when the index holds an item, and the ringtone
     * entry also requires a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem currentItem = null;
        Playlist playlistLocal = playlist;

        // An absent playlist or an out-of-range index yields an empty menu, with no header.
        if (playlistLocal == null) {
            return;
        }

        if (!playlistLocal.isValidIndex(index)) {
            return;
        }

        currentItem = playlistLocal.getItem(index);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the "material" target can be reached from this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio118759_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, and appends the uri
     * for remote items. For example, title "Song", no album, artist "Ann" and year "1999" give
     * "Song (Ann, 1999)". Without a title only the uri is used. The result is passed through
     * R.string.listening_to, and is empty when the title stays empty.
     */
    private String describeTrack(AudioItem item) {
        // The result stays empty when the item is null or has neither a title nor a uri; the SHARE
        // handler then falls back to the station name.
        String title = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                title = name;
                String album = item.album;
                String artist = item.artist;
                String shout = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveShout = shout != null && shout.length() > 0;
                boolean haveMeta = haveAlbum || haveArtist || haveShout;
                // Any one of the three parts opens the parentheses. Example: album "A" and year
                // "Y" without an artist give "Song (A, Y)", and a year alone gives "Song (Y)".
                if (haveMeta) {
                    title += " (";
                    if (!haveAlbum) {
                        if (haveArtist) {
                            title += artist;
                            if (haveShout) {
                                title += ", ";
                                title += shout;
                            }
                        } else {
                            if (haveShout) {
                                title += shout;
                            }
                        }
                    } else {
                        title += album;
                        if (haveArtist) {
                            title += ", ";
                            title += artist;
                            if (haveShout) {
                                title += ", ";
                                title += shout;
                            }
                        } else {
                            if (haveShout) {
                                title += ", ";
                                title += shout;
                            }
                        }
                    }
                    title += ")";
                }
                // The uri follows after a space, for example "Song (Ann, 1999) " then the uri, so
                // a remote item can be opened by whoever receives the share.
                boolean isLive = item.isRemote();
                if (isLive) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. It saves the
     * request, then either explains and asks, asks directly, or acts at once when storage access
     * is already granted. The permission answer arrives in onRequestPermissionsResult with the
     * same request code.
     */
    private void requestSetSound(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        // Writing a sound file needs WRITE_EXTERNAL_STORAGE; a granted permission skips straight
        // to the switch below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so which tells them apart: OK
                        // sends the real request, and anything else drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field rather than the parameter, because the dialog
                                // answer arrives later and the field holds the code saved when the
                                // request began.
                                ActivityCompat.requestPermissions(
                                        Radio118759.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = UNKNOWN_REQUEST_CODE;
                                pendingPosition = UNKNOWN_POSITION;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside tap counts as refusal and drops the pending request.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = UNKNOWN_REQUEST_CODE;
                        pendingPosition = UNKNOWN_POSITION;
                    }
                });

            } else {

                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code picks the sound type: 1 sets the ringtone, 2 the notification sound
            // and 3 the alarm. Any other code does nothing.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset after an immediate run, so onActivityResult cannot replay the same request.
            permissionRequestCode = UNKNOWN_REQUEST_CODE;
            pendingPosition = UNKNOWN_POSITION;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes
     * 86400000 ms (24 hours) normally, and 0 when track info was being shown or fetched; onRestart
     * passes 86400000.
     */
    private void loadPlaylist(long timeLimitMillis) {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.action.LOAD", null, this, Radio118759_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118759_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMillis);

        startService(intent);
    }

    /**
     * Final step of a track info fetch, called from the task listeners or directly. The work is
     * posted to the main-thread handler before touching dialogs, and the task and pending item are
     * cleared first, so a later save does not restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            final Radio118759 radio = this;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    // Stats are used only when they are non-null and are not the very object
                    // returned by ListenerStats.empty(); the test compares references, not
                    // contents.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Song" with stream title "Live" gives "Song", two line
                        // separators, then "Live"; an empty stream title leaves just "Song".
                        trackTitle = stats.getStreamTitle().length() > 0 ? item.title + newLine + newLine + stats.getStreamTitle() : item.title;

                        // A nonzero online flag is shown as online.
                        String onlineStatus = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

                        // The five stat lines are joined by the platform line separator into the
                        // text of one dialog section.
                        shoutcast = onlineStatus + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;

                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;

                    // Cleared so that onPrepareDialog hides the artist, album and year sections
                    // for every fetched item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    // A new dialog opens at the top; only a restore from the bundle keeps an
                    // earlier scroll offset.
                    radio.trackInfoScrollY = 0;
                    radio.showingTrackInfo = true;
                    radio.showDialog(TRACK_INFO_DIALOG);

                    radio.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, which may
     * be the same object, then stores the mode name under "PLAYLIST_MODE" in the player prefs. A
     * null or empty message shows no toast, which is how the options menu calls it.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as applyShuffleMode for repeat mode. The service gets the mode through
     * setRepeatMode rather than through its playlist, and the name is stored under "REPEAT_MODE".
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so each caller must switch on the which argument.
     * The cancel listener covers dismissal with no button press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener l) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(l)
                .create().show();
    }

    /**
     * Shows pause in place of play only when the service is playing this playlist. Example: a true
     * argument while the service plays another list still shows play here.
     */
    private void updatePlayControls(boolean playing) {
        boolean active = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the file under the cache service's folder. The field is read once into a local,
     * because this also runs on the sync task's background thread while onStop may null the field.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last uri that gave no stats. Example:
     * lastBadHtml is null, so any uri is new; after a null stats result for uri x, x is no longer
     * new and the dialog opens with empty stats, with no network call.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    // Keeps the playlist's current track and player state in step with the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called just after the field playlist has been set to newPlaylist, so the instance test
        // below asks whether the service already holds that same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different list on the service is left alone, so loading this screen never
                    // interrupts another screen's playback.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item still equals the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // by item and then by uri. Example: a stale index of -1 and a current item
                    // found at 5 by uri give index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist leaves the list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that the adapter draws the same playing, paused or stopped state the
                // service reports.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service is bound, including when it had no playlist, so an idle
            // service receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored; the Toast is created on first use with empty text and
     * then only re-texted.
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
     * Compares contents through isSameAs, not object identity, so a reloaded copy of the same list
     * still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * First step of setting a sound on API 23 and later, when the app may not write system
     * settings. OK opens the system screen for this package, and the result returns to
     * onActivityResult with code 50, which then continues through requestSetSound with the saved
     * code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode =  UNKNOWN_REQUEST_CODE;
                        pendingPosition = UNKNOWN_POSITION;
                    }
                    break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = UNKNOWN_REQUEST_CODE;
                pendingPosition = UNKNOWN_POSITION;
            }
        });
    }

    /**
     * Below API 23 there is no per-app grant to check, so writing is assumed possible.
     */
    private boolean canWriteSettings() {
        boolean writeable = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeable = Settings.System.canWrite(this);
        }

        return writeable;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts
        // as having no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the spinner starts now and nothing needs remembering. Without
     * it, refreshProgress is set so that onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshProgress() {
        boolean isResumed = true;

        if (refreshItem != null) {
            isResumed = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        refreshProgress = isResumed;
    }

    /**
     * Also clears the remembered request, so a menu created later does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgress = false;
    }

    /**
     * Acts only when the service is bound and playing this playlist. The title is refreshed only
     * when trackTitleView is null, which holds after onStop or playTrack. The time is always
     * refreshed, polling starts one second later while playing, and the buttons follow the playing
     * state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean active = audioService.hasTrack();
            if (active) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // Example: a position of -1 shows "0:00"; any other value is formatted by
                // TimeFormatter.
                String currentTime = position != UNKNOWN_POSITION ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(currentTime);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The view is found on first use and cached; a layout without R.id.time_current makes this a
     * no-op.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Picks the colour used for the controls. A white background means no usable toolbar colour,
     * so the toolbar theme's control colour is used when the theme attribute resolves; otherwise
     * baseColor keeps its earlier value. The play, pause and stop icons and the title and time
     * text are then tinted with baseColor.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == Color.WHITE) {
            int themeResId =  ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                backgroundColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                baseColor = backgroundColor;
            }
        } else {
            baseColor = backgroundColor;
        }

        tintColor = baseColor;

        int themeResId =  ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent is derived from the toolbar theme, with baseColor as the fallback
            // argument.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), baseColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(baseColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(baseColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates, then hands the work to SetRingtoneService. The checks run in order: storage
     * mounted, playlist present, index valid, item not a live stream, and a phone radio present
     * for the ringtone type. Each failure shows a long toast, and the service reports back through
     * the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    private void setRingtone(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist listLocal = playlist;
            if (listLocal != null) {
                // An out-of-range position gives null and the could-not-get-item toast, with no
                // exception.
                AudioItem currentItem = listLocal.isValidIndex(position) ? listLocal.getItem(position) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", currentItem);
                            // The folder travels with the item so the service can locate the
                            // item's file.
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", listLocal.folder);
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException; every caller in this class passes one of the three listed types.
     */
    private String getSoundTypeLabel(int soundType) {
        int typeLabel = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return getString(typeLabel);
    }

    /**
     * The text is recorded even when the view is missing, so it is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /* Misc */

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Playlist

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the track resource arrays. A fresh
        // playlist with the same path, source, shuffle mode and owner goes into the manager's
        // static current-playlist slot for the service to fill, and the service saves the result
        // to the JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED or as an ERROR
        // broadcast, and both stop the spinner started here.
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio118759_PlaylistManager.class);

        Playlist plist = null;

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio118759/radio_playlist_499202_389039_118759";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode carries over into the rebuilt list, while repeat is always
        // reset to OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        plist = builder.build();

        // The static slot is how the playlist object reaches the service; the intent carries only
        // resource ids and flags.
        Radio118759_PlaylistManager.setCurrentPlaylist(plist);

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118759_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118759_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118759_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118759_track_types);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118759_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Starts the track at index. The index is stored on the playlist first, so even when no item
     * or service is available the cursor moves. The list is then handed to the service without
     * autostart, and a play intent with the index is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem opt = null;

        // The item is read from the adapter, not from the playlist, so a list not yet shown plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) recyclerView).getAdapter();

        if (adapter != null) {
            opt = (AudioItem) adapter.getItem(index);
        }

        if (opt == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
        startService(intent);

        // Nulled so that the next updatePlaybackUi reloads the title for the new track.
        trackTitleView = null;
        if (!serviceBound) {
            // The play intent doubles as the bind intent, so the connection callback runs the
            // playlist handover once the service is up.
            serviceBinding = true;
            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        // cancel(true) also interrupts the old pass; its loop checks isCancelled per item and its
        // result is then dropped in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as
     * context, click listener and menu listener, and later calls swap the list in. It then syncs
     * the cache, restores the saved scroll row, and carries out a pending autoplay by the same
     * rules as onServiceConnected.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            ((RecyclerView) recyclerView).setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio118759)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) recyclerView).getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by savePlaybackState, from this activity's private preferences,
            // not from the player prefs.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 4, and the service is paused on another screen's list, so
            // track 4 starts; the flags are cleared either way, so a second call does nothing.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = UNKNOWN_POSITION;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A preferences file shared by name, separate from the activity-private preferences used for
     * the list scroll row.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from this playlist first, then from the bound service, and falls back
     * to SEQUENTIAL when neither gives one.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, and, when a playlist exists, its
     * player state name and current index. Called from onPause and before a refresh; nothing is
     * written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = index != RecyclerView.NO_POSITION ? index : 0;
            int currentIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static slot, then asks it to write
     * the JSON file; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.action.SAVE", null, this, Radio118759_PlaylistManager.class);

        Playlist plist = playlist;

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118759_playlist.json");

        Radio118759_PlaylistManager.setCurrentPlaylist(plist);

        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the bound service as intents.
     * Previous and next go to the service only when it plays this list; otherwise they move the
     * local cursor. The shuffle indicator toggles shuffle, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                // Resumes at the playlist's current index, or at 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String action = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                // Without this screen's list playing, only the highlighted row moves; nothing is
                // played.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: with no playlist the mode counts as OFF, so a tap switches to ONE_TRACK;
            // applyRepeatMode still updates the service and the prefs.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode != null) {
                String status;
                switch (mode) {
                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action for a long-pressed row. The item id carries the row index, and an id of -1
     * goes to the base class. Each known group reports the event as handled even when its guards
     * skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != UNKNOWN_POSITION) {
            AudioItem opt = null;
            Playlist listLocal = playlist;

            handled = false;

            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog then starts
                // the actual fetch.
                case TRACK_INFO: {
                    if (listLocal != null) {
                        opt = listLocal.getItem(index);
                        if (opt != null) {
                            opt.type.isLiveStream();

                            pendingItem = opt;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                   handled = true;
                }
                break;
                case TRACK:
                case PLAY: {
                    playTrack(index);

                    String eventName = getEventName();
                    String action = getActivityTitleForAnalytics();

                    handled = true;
                }
                break;
                // Downloads the item and has playback start once the download finishes. A play
                // intent for AudioService is built with index, player type, playlist id, manager
                // prefix and title, plus a PendingIntent that reloads the saved playlist, and all
                // of it is wrapped in a PendingIntent for the cache service to fire.
                case PLAY_CACHED: {
                    if (listLocal != null) {
                        opt = listLocal.getItem(index);

                        boolean isAudio = opt != null && opt.isDownloadable() && !opt.type.isLiveStream();
                        if (isAudio) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because the platform reuses an existing PendingIntent
                            // whose request code and intent match.
                            final int requestCode = IdGenerator.next();

                            Playlist plist = listLocal;
                            String newTitle = opt.title;
                            Intent origIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null, this, AudioService.class);
                            origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
                            origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", plist.id);
                            }
                            origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118759_PlaylistManager.getActionPrefix());
                            if (newTitle != null && !newTitle.isEmpty()) {
                                origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", newTitle);
                            }

                            Intent loadIntent = Radio118759_PlaylistManager.createLoadIntent(this, "Radio118759_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            origIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, origIntent, 0);

                            if (autoPlayIntent != null) {

                                // An unbound cache service is started with a DOWNLOAD intent
                                // carrying the autoplay PendingIntent; a bound one is called
                                // directly.
                                if (audioCacheService == null) {
                                    // Let download service start playback when needed
                                    Intent intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", opt.uri);
                                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                } else {
                                    // Let cache service start playback when needed
                                    audioCacheService.download(opt.uri, false, true, autoPlayIntent);
                                }

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    String eventName = getEventName();
                    String action = getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

                // Queues the download without autoplay, through the bound cache service or a
                // DOWNLOAD intent. Live streams and items that are not downloadable are skipped.
                case DOWNLOAD: {
                    if (listLocal != null) {
                        opt = listLocal.getItem(index);

                        boolean isAudio = opt != null && opt.isDownloadable() && !opt.type.isLiveStream();
                        if (isAudio) {

                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", opt.uri);
                                intent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(opt.uri);
                            }
                        }
                    }

                    handled = true;
                }

                break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case UNCACHE: {
                    if (listLocal != null) {
                        opt = listLocal.getItem(index);
                        if (opt != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(opt.uri);
                            } else {
                                Intent intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", opt.uri);
                                startService(intent);
                            }
                        }

                    }
                    handled = true;
                }
                break;

                // Cancels an in-progress download; with no bound cache service nothing happens.
                case CACHE: {
                    if (listLocal != null && audioCacheService != null) {
                        opt = listLocal.getItem(index);
                        if (opt != null) {
                            audioCacheService.cancelDownload(opt.uri);
                        }
                    }
                    handled = true;
                }
                break;

                // Shares a text description of the row through ACTION_SEND; an item that
                // describeTrack leaves empty falls back to "listening to" and the station name.
                case SHARE: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String shareItem = describeTrack(currentItem);
                                if (shareItem.length() == 0) {
                                    shareItem = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    handled = true;
                }
                break;
                // Setting a sound is gated twice, first on write-settings access and then on
                // storage permission in requestSetSound, and only then does setRingtone run.
                // Notification and alarm below follow the same order.
                case RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }

                    handled = true;
                }
                break;
                case NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }

                    handled = true;
                }
                break;
                case ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }

                    handled = true;
                }

                break;

                // When the row is the current track of the playlist being played, the player is
                // reset and the stored progress zeroed; for other rows only the progress is
                // zeroed, and only with the cache service bound. The rows are redrawn only when
                // something changed.
                case ADDTOQUEUE: {
                    boolean modified = false;
                    if (audioService != null && listLocal != null) {
                        boolean playingThisPlaylist = listLocal.isSameAs(audioService.getPlaylist());
                        boolean applyTrack = playingThisPlaylist && listLocal.isCurrentIndex(index);
                        if (applyTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                        }

                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                }
                break;
                // Pause and stop act only on the current row of the list being played; a long
                // press on any other row does nothing.
                case PAUSE: {
                    if (audioService != null && listLocal != null) {
                        boolean playingThisPlaylist = listLocal.isSameAs(audioService.getPlaylist());
                        boolean applyTrack = playingThisPlaylist && listLocal.isCurrentIndex(index);
                        if (applyTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }

                    handled = true;
                }
                break;
                case STOP: {
                    if (audioService != null && listLocal != null) {
                        boolean playingThisPlaylist = listLocal.isSameAs(audioService.getPlaylist());
                        boolean applyTrack = playingThisPlaylist && listLocal.isCurrentIndex(index);
                        if (applyTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    handled = true;
                }
                break;
                default: {
                    handled = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the screen in this order: controls and buttons, then the recycler, then saved state,
     * then autoplay flags, then the playlist source, then volume keys, ad, rotation and colours.
     * The playlist comes from the manager when the arrays are expandable, or is built from
     * resources in place; while the manager is busy the current job's broadcast will deliver the
     * list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio118759_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the radio_controls layout, rather than one assigned by
            // the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View view = musicControlsStub.inflate();

            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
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


        /* Playlist */

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean showingText = false;

        // Restores the dialog state saved by onSaveInstanceState; the keys, including
        // "LastBad7Html", must match the ones written there.
        if (savedInstanceState != null) {
            showingText = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info fetch was running, so the playlist is reloaded
            // with max age 0, like an open dialog.
            if (pendingItem != null) {
                showingText = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent passedInIntent = getIntent();
        boolean fromNotification = false;
        if (passedInIntent != null) {
            autoPlayTrack = passedInIntent.getIntExtra("AutoPlayTrack", UNKNOWN_POSITION);
            fromNotification = passedInIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch that did not come from a notification; a
        // recreation or a notification tap only shows what is already playing.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Radio118759_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio118759_track_types, R.array.Radio118759_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: no dialog and no pending fetch give 86400000 ms (24 hours); otherwise 0
                // is passed.
                long maxAget = (!showingTrackInfo && !showingText) ? 86400000L : 0L;
                loadPlaylist(maxAget);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio118759/radio_playlist_499202_389039_118759";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio118759_track_files,
                        R.array.Radio118759_track_titles,
                        R.array.Radio118759_track_descriptions,
                        R.array.Radio118759_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();


                updateRecyclerView();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them while the
            // manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio118759_track_types, R.array.Radio118759_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio118759_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White means no toolbar colour yet; onToolbarSwatchReady calls applyThemeColors again
        // with the real content colour.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates each dialog once; the Activity keeps it until removeDialog, and onPrepareDialog
     * refills it on every show. Closing the info dialog clears showingTrackInfo so it is not
     * restored, and cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = null;
                inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog) dialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task exists, so the next showDialog
                        // creates a new progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is forced onto the toolbar with its icon, or removed. The
     * refresh item is kept only for an expandable list, and a spinner requested before the menu
     * existed is started now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * A white background is treated as no colour, so the controls bar keeps its colour; the
     * content colour always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same container that onCreate filled.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops references; service bindings and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now playing text, unless that equals
     * R.string.no_track, and appends the uri for remote items. Without a service track it
     * describes the playlist's current item, and with no text at all it uses the station name.
     * Refresh saves the scroll state, then expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        boolean shouldCallSuper = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String shareItem = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareItem = getString(R.string.listening_to, trackTitle);
                }

                AudioItem extra = audioService.getCurrentItem();
                if (extra != null && extra.isRemote()) {
                    if (shareItem.length() > 0) {
                        shareItem += " ";
                    }
                    shareItem += extra.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != UNKNOWN_POSITION) {
                shareItem = describeTrack(playlist.getCurrentItem());
            }

            if (shareItem.length() == 0) {
                shareItem = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareItem);

            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            savePlaybackState();

            expandPlaylist();

            String eventName = getEventName();
            String action = getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle items also run the base handler after applying the mode, because
            // shouldCallSuper is set.
            shouldCallSuper= true;
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            shouldCallSuper= true;
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items act only with a playlist; without one they are passed to the base
            // handler.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                shouldCallSuper= true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                shouldCallSuper= true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                shouldCallSuper= true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }

        } else {
            shouldCallSuper = true;
        }

        if (shouldCallSuper) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before every show. For the info dialog it fills each section, hiding the heading,
     * divider and text of any empty field. For the progress dialog it starts the fetch: a stats
     * request for live streams, metadata from the asset file for bundled assets, and stream info
     * for anything else. Each path ends in showTrackInfo or in a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title string, so the title section is
                    // never hidden.
                    String newText = getString(R.string.track_has_no_title);

                    if (trackTitle != null && trackTitle.length() > 0) {
                        newText = trackTitle;
                    }

                    textView.setText(newText);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; scrolling before layout would be clamped to the old
                            // height.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri recorded as giving no stats skips the network and shows the dialog at
                    // once with empty stats.
                    boolean changed = isNewHtml(item.uri);

                    if (changed) {
                        pendingItem = item;
                        RemoteInfoTask.Listener receiver = new RemoteInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(final ListenerStats stats) {
                                if (stats == null) {
                                    // Remember the stream that gave no usable stats
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatsFailed() {
                                // A failure is treated like a null result, so it is also recorded
                                // in lastBadHtml.
                                onStatsLoaded(null);
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    // Both outcomes end in showTrackInfo with empty stats, so the dialog then
                    // shows the playlist item's title and description.
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            showTrackInfo(item, ListenerStats.empty());
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(receiver);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder joined to the item uri.
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3", and a
                            // null or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // Clearing the task and item before the posted toast keeps the
                            // progress dialog's cancel handler and onSaveInstanceState from acting
                            // on a fetch that never started.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(receiver);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {

                // With no pending item, for example after a restore without one, the progress
                // dialog is removed and a no-current-track toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showToast(getString(R.string.no_current_track));
                        }
                    });
                }
            }
        }
    }

    /**
     * Continues a sound request after the storage permission prompt, using the position saved when
     * the request began. A refusal or an empty result does nothing, and the pending request is
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only code 50 is handled. When write access is now granted, a pending request re-enters
     * requestSetSound, which may then ask for storage permission; otherwise the request is
     * dropped. The base class still sees every result.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != UNKNOWN_REQUEST_CODE && pendingPosition != UNKNOWN_POSITION) {
                        requestSetSound(permissionRequestCode, pendingPosition);
                    }
                } else {
                    permissionRequestCode = UNKNOWN_REQUEST_CODE;
                    pendingPosition = UNKNOWN_POSITION;

                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every exit, including process death, which onStop might not reach.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Returning from the stopped state refreshes the list according to the manager's last recorded
     * status: an expanded list is rebuilt, and a saved one is reloaded with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio118759_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks the configuration-change path; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back. The description scroll
     * position is taken live from the open dialog, so the reopened dialog lands where the user
     * left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingItem;

        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action, binds the cache service, and registers the
     * audio, ringtone and playlist receivers on the local broadcast manager. Each step is guarded,
     * so a second onStart without an onStop does not repeat it. The final updatePlaybackUi does
     * nothing until a service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!audioCacheBound) {
            // bindService returns true when the bind was accepted, before the connection callback
            // has run.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the sync pass is cancelled, both services are unbound, the receivers are removed,
     * and the cached views are dropped so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio118759_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            // The cache reference is nulled here, unlike audioService, which keeps its reference
            // until onDestroy.
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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


    /* Playlist management */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the manager's results. For a loaded or expanded list, whether to hand it to the
         * service is decided before the field changes: yes when the service has no list or holds
         * one equal to the old list. The new list gets repeat OFF and the shuffle mode of the old
         * list, then goes through syncServicePlaylist and updateRecyclerView.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setPlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist resultList = null;
                resultList = Radio118759_PlaylistManager.getCurrentPlaylist();
                if (resultList != null) {
                    playlist = resultList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    // Only a freshly loaded list is saved here; an expanded list was already saved
                    // by the service because of SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player on this list restarts the blinking time display once the
                    // list is in place.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist resultList = null;
                resultList = Radio118759_PlaylistManager.getCurrentPlaylist();
                if (resultList != null) {
                    playlist = resultList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after every expansion, even when the manager returned no list.
                stopRefreshProgress();
            } else if ("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renlavik.radiopetrecere2016.Radio118759.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other non-null string. Only an expansion
                    // error needs handling here: it stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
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



    /**
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored
     * unless the service plays this activity's playlist, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name; valueOf throws for anything else,
                // and NullPointerException when the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing counts as playing for the buttons, stops the blinking, and resets
                    // the seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        // The seek bar is looked up here, the one place that assigns it, so later
                        // position broadcasts and polling can move it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title only when it holds real track text; a no_track message
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // updatePlaybackUi starts the one-second position polling again.
                        updatePlaybackUi();
                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Redrawn on every state change, so the row showing the current track picks up the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra shows as 0.
                    int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. A real text arriving while the service is
                // stopped, with a real title still shown, blanks the title instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }

                setTrackTitle(status);
            } else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {
                // No current handler
            } else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a null message leaves the title as it is.
                String status = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");

                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }

    }
}
