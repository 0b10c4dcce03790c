/*
 * Drives a radio station screen: it shows a playlist in a RecyclerView, lets the user play, pause,
 * share, download, cache or use tracks as ringtones, and mirrors the playback state of a separate
 * audio service. In onStart it binds AudioService and AudioCacheService and registers local
 * broadcast receivers; onStop saves, unbinds and unregisters them, so most service calls are
 * guarded by null checks. The playlist is either built directly from resource arrays or, when
 * expandable, loaded or expanded by Radio118770_PlaylistManager, whose results come back as
 * broadcasts that replace the playlist, sync it with the service and redraw the list. Track info
 * is fetched by background tasks behind managed progress and info dialogs. Ringtone actions pass
 * through write-settings and storage permission steps before SetRingtoneService is started.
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
 * Acts as the click, item click and context menu listener for its own buttons and for the
 * PlaylistAdapter it creates, so all user actions land in methods of this class.
 */
public class Radio118770 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Sentinel for no track; autoPlayTrack holds it once its one-shot auto-play has been consumed,
	 * and context menu item ids equal to it are passed straight to the superclass.
	 */
	private static final int TRACK_INDEX_NONE = -1;
    /**
     * Keys written by savePlaybackState into the activity's private preferences; within this class
     * only PREF_LIST_INDEX is read back, by refreshPlaylistView to restore the scroll position.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Playlist file name used for every load, expand and save request sent to the playlist
     * manager, including the load intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio118770_playlist.json";
    /**
     * Names handed to the cache service when it connects: AUDIO_CACHE_FILENAME through
     * setCurrentFile and PLAYLIST_CACHE_FILENAME through requestLoad, in that order.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Radio118770_cache.dat";
    /**
     * Both service references come from their binders on connection; audioCacheService is cleared
     * in onStop, while audioService keeps its last value until onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The binding flag is set when bindService is called and the bound flag when the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheLoader playbackCache;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether a chosen
     * ringtone, notification, alarm or share action runs in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by blinkController each time it runs, alternating the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; track info results are pushed through it before fields or dialogs are
     * touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Pending ringtone action (1 ringtone, 2 notification sound, 3 alarm, matching the context
     * menu groups) and the playlist index it applies to. They survive the trip to the write
     * settings screen and the permission prompt, and go back to -1 whenever the action finishes or
     * is declined.
     */
    private int requestCode = -1;
    private int requestItemIndex = -1;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index from the AutoPlayTrack intent extra; whichever of refreshPlaylistView or the service
     * connection first has both a playlist and a service plays it, if the service is idle, and
     * resets it to TRACK_INDEX_NONE.
     */
    private int autoPlayTrack = TRACK_INDEX_NONE;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starting values only; onCreate calls applyToolbarColor, which replaces both.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Data for the track info dialog: filled by showTrackInfo or the TrackInfoTask listener,
     * rendered by onPrepareDialog for dialog 2 and saved in onSaveInstanceState so a recreated
     * activity keeps the dialog's content and scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up; it is saved in the
     * instance state, and its presence on restore counts as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch task for the track info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null once a result or failure is handled.
     */
    TrackInfoTask loadTask;
    private View trackInfoView;
    /**
     * URI of the last live stream whose stats request failed; hasNewHtml compares against it so
     * the same stream is not queried again and shows empty stats at once. Saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; onPrepareDialog only fills the dialog when it is set,
     * and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation, and the flag is cleared there or in
     * stopRefreshAnimation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Chooses how the playlist is built: true sends load or expand requests to the playlist
     * manager, false builds it directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; it allows one
     * automatic play of track 0 and is cleared after that attempt.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Background color of the music controls, taken from the image swatch.
     */
    private int toolbarColor;
    /**
     * Refresh toolbar item, kept only when needRefreshAction is true; it is null before the menu
     * is created, which is why starting the refresh animation may be deferred.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Station whose name is used in the share text fallbacks; -1 means not chosen, and onCreate
     * replaces it with the default station.
     */
    int stationId = -1;

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio118770_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives two swatch colors: image is -1 when there is none, and then the controls'
     * background is left alone; toolbar goes to applyToolbarColor, which treats -1 as a request
     * for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int image, 
                               final int toolbar) {
        if (image != -1) {
            // Save color for the music controls background
            toolbarColor = image;
            LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbar);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio118770_activity_title);

        // Inflates the radio controls into the stub. With the inflated id set to NO_ID the new
        // view keeps the id from its own layout, and the stub is hidden if inflation gives
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only once and this activity becomes their click listener; a layout
        // without one of them is tolerated.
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

        // The layout must contain the recycler: it is dereferenced here, in playTrack and in the
        // receivers without a null check. setHasFixedSize tells RecyclerView that adapter changes
        // do not alter its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // restoringTrackInfo is true when the info dialog was open or a fetch was still running
        // before the activity was recreated; it later selects the playlist max age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text is both stored and shown again right away, before any service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", TRACK_INDEX_NONE);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // For example, a first launch from the launcher gives true; the same launch with
        // fromNotification set, or any recreation with a saved bundle, gives false.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is requested from it with a
        // max age of 86400000 ms (one day), or 0 while track info is being restored; otherwise the
        // playlist is built synchronously from the four resource arrays and shown at once.
        if (!Radio118770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio118770_track_types, R.array.Radio118770_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio118770/radio_playlist_499202_389039_118770";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio118770_track_files,
                        R.array.Radio118770_track_titles,
                        R.array.Radio118770_track_descriptions,
                        R.array.Radio118770_track_types);
                // Same settings as expandPlaylist: automatic source, current shuffle mode, repeat
                // off and this class as owner. Neither playlist nor service exists yet here, so
                // getShuffleMode yields SEQUENTIAL.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made and its result will arrive as
            // a broadcast. A fresh start still needs the expandable flag, and an expansion in
            // progress shows the refresh animation, deferred until the menu item exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio118770_track_types,
                        R.array.Radio118770_track_files);
            }
            if (Radio118770_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the control color of the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once the superclass signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, 
                                                    final String[] permissions, 
                                                    final int[] grantResults) {
        // Request codes 1 to 3 are the ones requestStoragePermission passes; on a grant the stored
        // item index becomes a ringtone, notification or alarm sound. The pending request is
        // cleared afterwards in every case, including denial and unknown codes.
        switch (requestCode) {
            case 1: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        this.requestCode = -1;
        this.requestItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled stays true for actions completed here; cases that set it false are also passed
        // to the superclass, the shuffle entries included after their mode has been switched.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position and player state first, then asks the manager
                // to expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.share: {
                // Share text is built in three steps: the service's now-playing text wrapped in
                // listening_to unless it equals the no_track text, plus the item URI for remote
                // items; else the current playlist item through buildTitle; else the station name.
                // For example, now-playing text "Song" on a remote item with URI u gives the
                // listening_to text for Song, a space, then u.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        int idx = playlist.getCurrentIndex();
                        if (idx != TRACK_INDEX_NONE) {
                            message = buildTitle(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
            // Stop reaches the service as a STOP intent through startService, not as a direct
            // call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            default: {
                handled = false;
            }
            break;
        }
        // Anything not handled here is passed to the superclass, whose answer becomes the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // onCreateContextMenu puts the playlist index in the item id and the action in the
        // group id. Both are read back here.
        int itemChecked = item.getItemId();
        // An item id equal to TRACK_INDEX_NONE carries no playlist index and goes straight to the
        // superclass.
        if (itemChecked != TRACK_INDEX_NONE) {
            switch (item.getGroupId()) {
                // Set as ringtone
                case 1: {
                    if (ringtoneAllowed) {
                        // Ringtone, notification and alarm share one chain: without permission to
                        // write system settings the user first goes through
                        // requestWriteSettingsPermission, which resumes with
                        // requestStoragePermission from onActivityResult; with it, the storage
                        // permission step runs at once.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemChecked);
                        } else {
                            requestWriteSettingsPermission(1, itemChecked);
                        }
                    }
                }
                break;
                // Set as notification sound
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemChecked);
                        } else {
                            requestWriteSettingsPermission(2, itemChecked);
                        }
                    }
                }
                break;
                // Set as alarm sound
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemChecked);
                        } else {
                            requestWriteSettingsPermission(3, itemChecked);
                        }
                    }
                }
                break;
                // Share
                case 4: {
                    // Sharing a list item uses buildTitle and falls back to the station name; a
                    // missing playlist or item shows an error toast and nothing is started.
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemChecked);
                            if (audioItem != null) {
                                String message = buildTitle(audioItem);
		                        if (message.length() == 0) {
			                        message = getString(R.string.listening_to, StationNames.getName(this, stationId));
		                        }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemChecked);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that dialog reads it and starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Play
                case 14:
                case 15: {
                    // Both play entries go through playTrack, which selects the index and sends
                    // PLAY to the service.
                    playTrack(itemChecked);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when the service is playing
                        // this very playlist and the chosen row is its current track; for any
                        // other row pause and stop do nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemChecked)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Stop
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemChecked)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Reset the track's playback position
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // The current track is reset in the player and its saved progress zeroed;
                        // any other row only has its cached progress set to 0. When either
                        // happened, the whole list is redrawn to show the new position.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemChecked)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemChecked), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemChecked), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Download and play
                case 11: {
                    Context context;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemChecked);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download and play: a PLAY intent for the chosen index is wrapped in
                            // a PendingIntent that the cache service fires after the download. A
                            // fresh request code from IdGenerator keeps it distinct, since with
                            // flags 0 a matching existing PendingIntent would be returned with its
                            // old extras.
                            int playIntentId = IdGenerator.next();
                            Playlist playlist1 = playlist;
                            String trackTitle = audioItem.title;
                            // context is assigned inside this constructor call and reused for both
                            // pending intents and the error toast.
                            final Intent playIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null,
                                    context = this, AudioService.class);
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", itemChecked);
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                            if (playlist1 != null) {
                                String playlistId = playlist1.id;
                                playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", playlistId);
                            }
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118770_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio118770_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent pendingPlayIntent = PendingIntent.getService(context, playIntentId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                                // service and carries the same pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                                             null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download
                case 12: {
                    // Download only: live streams and items that are not downloadable are ignored
                    // without a message, and the fallback intent sets AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemChecked);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                                         null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                // Delete from cache
                case 19: {
                    // Deleting works for any item, through a direct call when the cache service is
                    // bound and through a DELETE intent when it is not.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemChecked);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                                                                       null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                // Cancel the download
                case 13: {
                    // Cancelling needs a bound cache service. Unlike download and delete, there is no
                    // intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemChecked);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                default: {
                    handled = false;
                }
            }
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onContextItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, 
                                           final int resultCode, 
                                           final Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request 50 is the return from the write settings screen. If the permission is now
            // granted and a request is still pending, the chain continues with the storage
            // permission; if not, the pending request is dropped.
            if (canWriteSettings()) {
                if (this.requestCode != -1 && requestItemIndex != -1) {
                    requestStoragePermission(this.requestCode, requestItemIndex);
                }
            } else {
                this.requestCode = -1;
                this.requestItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and sends PLAY for its current index, or
            // index 0 when there is no playlist; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    int index = playlist != null? playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                } 
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null? playlist.repeatMode: Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes, such as a row position that no longer exists, are ignored.
        if (index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, 
                               final int index) {
        // Entries use the action as group id and the playlist index as item id, which
        // onContextItemSelected reads back. An invalid index gets no entries, and the track info
        // entry is only added when the item itself exists.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    contextMenu.setHeaderTitle(track.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, as reported by isGsmPhone.
                if (ringtoneAllowed && isGsmPhone()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown; OK and cancel both mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // Indeterminate progress while track info loads. Cancelling it stops the running
                // task and removes the managed dialog; when no task is running, cancel only
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, 
                                Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Track info dialog
            case 2: {
                // Fills the info dialog only while showingTrackInfo is set. Each optional section
                // (artist, album, year, stats text, description) shows its heading, divider and
                // text when its value is non-empty and hides all three otherwise; an empty title
                // shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView no = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (no != null) {
                        String text;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            text = trackTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        no.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out; the return leaves the switch
                            // just as the break would.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Progress dialog while track info is fetched
            case 3: {
                // Dialog 3 starts the fetch for trackInfoItem. Live streams query listener stats
                // unless their URI is the last one that failed; other items read tags from an
                // asset or from the stream.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose stats failed before skips the request and shows its info
                        // with empty stats immediately.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;

                            RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                                public void onStatsLoaded(final ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                // A failure records the URI, so the next request for that stream
                                // shows empty stats without querying again.
                                public void onStatsFailed() {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            };

                            loadTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask)loadTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(final String title, 
                                                  final String album, 
                                                  final String artist, 
                                                  final String year) {
                                // Results are posted through handler so the fields and dialogs
                                // change on its thread; dialog 3 is removed before dialog 2 is
                                // shown.
                                handler.post(new Runnable() {
                                    public void run() {
                                        trackInfoItem = null;
                                        // A missing or empty title falls back to the playlist
                                        // item's own; the description is always the item's.
                                        trackTitle = title != null && title.length() > 0? title: item.title;
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackDescription = item.description;
                                        // Items that are not live streams have no stats text, and
                                        // the dialog starts scrolled to the top.
                                        trackShoutcast = "";
                                        trackInfoScrollY = 0;
                                        loadTask = null;

                                        removeDialog(3);

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }

                            // On failure the progress dialog just closes and no info dialog
                            // appears.
                            public void onTrackInfoFailed() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        trackInfoItem = null;
                                        loadTask = null;
                                        removeDialog(3);
                                    }
                                });
                            }
                        };

                        // Assets are opened here and passed on as a file descriptor; a non-empty
                        // playlist folder prefixes the path, so folder "audio" and URI "a.mp3"
                        // give "audio/a.mp3". An IOException clears the fetch state and closes the
                        // progress dialog.
                        boolean lastChance = item.isAsset();
                        if (lastChance) {
                            loadTask = new AssetMetadataTask(listener);
                            try {
                                AssetFileDescriptor fd;
                                String assetPath = item.uri;
                                // Get full asset path
                                String folder = playlist != null? playlist.folder: null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                fd = getAssets().openFd(assetPath);
                                ((AssetMetadataTask)loadTask).execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are read from their URI by StreamInfoTask.
                            loadTask = new StreamInfoTask(listener);
                            ((StreamInfoTask)loadTask).execute(item.uri);
                        }
                    }
                    // This break leaves the switch, so the removal below runs only when
                    // trackInfoItem is null, closing a progress dialog that has nothing to fetch.
                    break;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(final String championHtml) {
        return championHtml != null && !championHtml.equals(lastBadHtml);
    }

    @Override
    protected void onDestroy() {
        // audioService is only cleared here; onStop unbinds but keeps the reference, which
        // refreshPlaybackUi in the next onStart may still use.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list scroll position for refreshPlaylistView, which
        // scrolls back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after being stopped, an expandable playlist follows the manager's last
        // status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio118770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem = null;
        // The share action is forced into the toolbar with its icon, or removed entirely when
        // shareVisible is false.
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when needed; if a refresh was requested before the menu
        // existed, its animation starts now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only when it is neither bound nor already binding, so repeated
        // onStart calls do not stack connections; the START action carries player type 3.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Context context = this;
                Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, context, AudioService.class);
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not bound; cacheConnection then loads the
        // cache files and runs syncCache.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so registrations stay paired with the start and stop callbacks.
        // LocalBroadcastManager delivers only broadcasts sent within this app.
        if (audioServiceReceiver == null) {
            // Setup the broadcast receiver
            final IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Setup the broadcast receiver
            final IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Setup the broadcast receiver
            final IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference is held; a fresh bind calls
        // refreshPlaybackUi again from serviceConnection.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(final Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // Keys here must match the ones onCreate reads. The item being fetched is stored only
        // while a fetch runs, and its presence alone makes onCreate treat track info as being
        // restored.
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackTitle);
        saveState.putString("TrackInfoAlbum", trackAlbum);
        saveState.putString("TrackInfoArtist", trackArtist);
        saveState.putString("TrackInfoYear", trackYear);
        saveState.putString("TrackInfoShoutcast", trackShoutcast);
        saveState.putString("TrackInfoDescription", trackDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes of the file do not overlap.
        if (playlistExpandable && !Radio118770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled first; its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces a new lookup, and a null trackTitleView also makes
        // refreshPlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view cannot be found, so it is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void expandPlaylist() {
        // The manager receives a playlist built only from path, source, modes and owner through
        // its static setCurrentPlaylist, which must happen before startService; the EXPAND intent
        // names the four resource arrays and asks for a save afterwards. The result comes back as
        // a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio118770_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio118770/radio_playlist_499202_389039_118770";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio118770_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118770_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118770_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118770_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118770_track_types);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which this
        // activity turns into an expansion; maxAge travels as MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.action.LOAD", null, this, Radio118770_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and services through this back reference rather than through
        // an enclosing instance.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap in the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio118770));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Any playlist change restarts the cache sync so the rows show current cache states.
        syncCache();

        // Restores the scroll position saved by savePlaybackState, or the top when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service; without the service the flags are left
        // for serviceConnection. A requested index plays, or with only autoStartPending track 0
        // plays, if the service is stopped or paused on a different playlist; a service paused on
        // this same playlist stays paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = TRACK_INDEX_NONE;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        // Player state and current track are stored only when a playlist exists.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist index is set before anything else, so the selection moves even without
            // a service; playback itself needs both the adapter item and the service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(index): null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The PLAY intent goes through startService; if the service is not bound yet, the same
            // intent is also used to bind and serviceConnection refreshes the UI. Otherwise the UI
            // is refreshed here, with trackTitleView cleared so the title is set again.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isGsmPhone() {
        // Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; a missing
        // TelephonyManager counts as a phone.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void refreshPlaybackUi() {
        // Only touches the controls when the service is playing this playlist. The title is
        // written only if its view has not been looked up yet, a position of -1 shows "0:00", and
        // while playing progressUpdater is posted to run one second later.
        boolean active = isPlaybackOfPlaylist();
        if (audioService != null && active) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int duration = audioService.getPosition();
                setCurrentTimeText(duration != -1? TimeFormatter.format(duration): "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Formats an item for sharing. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Link items get their URI appended, and an item with no title is described
     * by its URI. The result is wrapped in the listening_to string, and is empty when there is
     * nothing to show.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
	        String itemTitle = item.title;
	        if (itemTitle != null && itemTitle.length() > 0) {
		        String artist = item.artist;
		        String album = item.album;
		        String year = item.year;

		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;

		        String message = itemTitle;
		        // Optional parts are joined with ", " inside parentheses in the order artist,
		        // album, year: only a year gives "Song (1999)", album and year give "Song (B,
		        // 1999)".
		        if (hasArtist || hasAlbum || hasYear) {
			        message += " (";
			        if (hasArtist) {
				        message += artist;
				        if (hasAlbum) {
					        message += ", ";
					        message += album;
					        if (hasYear) {
						        message += ", ";
						        message += year;
					        }
				        } else if (hasYear) {
					        message += ", ";
					        message += year;
				        }
			        } else if (hasAlbum) {
				        message += album;
				        if (hasYear) {
					        message += ", ";
					        message += year;
				        }
			        } else if (hasYear) {
				        message += year;
			        }
			        message += ")";
		        }

		        // message already holds the title here, so a space always precedes the URI of a
		        // remote item.
		        if (item.isRemote()) {
			        if (message.length() > 0) {
				        message += " ";
			        }
			        message += item.uri;
		        }
		        title = message;
	        } else {
		        // Without a title the URI alone is used, and a missing or empty URI leaves the
		        // result empty.
		        String description = item.uri;
		        if (description != null && description.length() > 0) {
			        title = item.uri;
		        }
	        }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private String analyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Named preferences file in which repeat and shuffle modes are persisted under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private boolean isPlaybackOfPlaylist() {
        // True only when both objects exist and the service's playlist isSameAs this one;
        // receivers, button updates and prev/next routing are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean active) {
        // Pause is shown and play hidden only when active and the service is playing this
        // playlist; otherwise play is shown. The stop button is not touched.
        boolean activeMatchesPlaylist = false;
        if (active && isPlaybackOfPlaylist()) activeMatchesPlaylist = true;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeMatchesPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeMatchesPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so the
        // method reports true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The pending action is stored before asking, so onActivityResult can resume it after the
        // settings screen.
        this.requestCode = requestCode;
        this.requestItemIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, 
                                       final int which) {
                // showConfirmDialog gives both buttons this listener, so the button id decides: OK
                // opens the system screen for this package with request code 50; Cancel or any
                // other button drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio118770.this.requestCode = -1;
                        Radio118770.this.requestItemIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                Radio118770.this.requestCode = -1;
                Radio118770.this.requestItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void requestStoragePermission(final int requestCode, 
                                                 final int index) {
        this.requestCode = requestCode;
        this.requestItemIndex = index;
        // Three paths: already granted runs the action at once and clears the pending request; if
        // a rationale should be shown, a confirm dialog asks first; otherwise the system prompt
        // opens and onRequestPermissionsResult continues with the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, 
                                               final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio118770.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  Radio118770.this.requestCode);
                            }
                            break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio118770.this.requestCode = -1;
                                Radio118770.this.requestItemIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        Radio118770.this.requestCode = -1;
                        Radio118770.this.requestItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
                // The result of the permission request is reported via onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            this.requestCode = -1;
            this.requestItemIndex = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException, and setRingtoneFromItem is only ever called here with those three
     * constants.
     */
    private String describeRingtoneType(int ringtoneType) {
        String description = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                description = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                description = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                description = getString(R.string.alarm_sound);
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return description;
    }

    private void applyToolbarColor(int desiredColor) {
        // -1 asks for the toolbar theme's control color; if the toolbar_theme attribute resolves
        // to 0 the previous themeColor stays. Play, pause and stop icons are tinted with SRC_IN,
        // which keeps each icon's shape and replaces its color, and the title and time texts take
        // the same color.
        if (desiredColor == -1) {
            int materialTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (materialTheme != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, materialTheme));
            }
        } else {
            themeColor = desiredColor;
        }
        accentColor = themeColor;
        int materialTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (materialTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, materialTheme), themeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, 
                                      String description) {
        // The new mode goes to the service, the local playlist and the audio preferences; menu
        // callers pass a null description, so only the indicator taps show a toast.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, 
                                        String description) {
        // Shuffle is also written into the service's playlist object, which may be the same object
        // as the local playlist once serviceConnection has adopted it.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist target = null;
        if (audioService != null) {
            target = audioService.getPlaylist();
        }
        if (target != null) {
            target.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view starts the animation; without the item the
            // request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // Start once the refresh action exists
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before SAVE
        // is started, the same hand-off expandPlaylist uses.
        final Intent saveIntent = new Intent("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.action.SAVE", null, this, Radio118770_PlaylistManager.class);
        saveIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio118770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setRingtoneFromItem(int index, 
                                            int ringtoneType) {
        boolean canRead = false;
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and for TYPE_RINGTONE a phone radio; each failure shows its own
        // toast. For example, a notification sound on a device without a phone radio still goes to
        // SetRingtoneService.
        canRead = "mounted".equals(Environment.getExternalStorageState());

        if (canRead) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The fetch state is cleared at once; building the text and switching dialogs happen in a
        // posted runnable.
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String text = "";
                    // Stats that are null or the ListenerStats.empty() object by reference give
                    // only the item title. Otherwise a non-empty stream title goes below it after
                    // two line separators, e.g. item "Radio" and stream "Song" give "Radio", a
                    // blank line, then "Song"; status reads online when stats.online is non-zero.
                    if (stats != null && stats != ListenerStats.empty()) {
	                    String lineSeparator = System.getProperty("line.separator");
	                    String songTitle = "";
                        if (stats.getStreamTitle().length() > 0) {
	                        songTitle = item.title + lineSeparator + lineSeparator + stats.getStreamTitle();
                        } else {
	                        songTitle = item.title;
                        }
                        trackTitle = songTitle;
	                    String status = getString(stats.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline);
	                    String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
	                    String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
	                    String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
	                    String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
	                    text = status + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        trackTitle = item.title;
                    }
                    // Live stream info has no artist, album or year; those fields are blanked so
                    // onPrepareDialog hides their sections.
                    trackShoutcast = text;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, 
                                          DialogInterface.OnClickListener clickListener, 
                                          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        // Both buttons share clickListener, which must check the button id it receives.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queuing another.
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
     * A final field set at construction, so bindService in onStart and playTrack and unbindService
     * in onStop all use the same connection object.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, 
                               final IBinder service) {
            // Takes the service from the reference held by the binder returned for the audio
            // service.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service paused on this playlist makes the time text start blinking.
            if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the playlists: if the service holds a non-empty list that isSameAs ours,
            // the activity adopts the service's object so both share one index and state; a
            // service with no list or an empty one receives ours; a different non-empty list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Same auto-play rule as refreshPlaylistView: idle means stopped, or paused on a
                // different playlist. Both one-shot flags are cleared after an explicit index.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = TRACK_INDEX_NONE;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag changes; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, 
                               final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The cache file names are set and loaded before the first sync runs.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad(PLAYLIST_CACHE_FILENAME);
            syncCache();
        }

        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playbackCache = null;
        }
    };

    private Blinker blinkController = new Blinker(new Runnable() {
        // Each run flips visibility, so repeated runs make the time text blink while paused; the
        // places that stop the blinker set the text visible again.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second while the service is playing, through the seek bar when
        // it exists and through the time view otherwise; a position of -1 shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String msg = TimeFormatter.format(progress);
                        setCurrentTimeText(msg);
                    } else {
                        seekBar.setProgress(progress);
                        String msg = "0:00";
                        setCurrentTimeText(msg);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String msg = TimeFormatter.format(progress);
                        setCurrentTimeText(msg);
                    } else {
                        String msg = "0:00";
                        setCurrentTimeText(msg);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, 
                                     final Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so updates
            // for another list never change this screen.
            String action = intent.getAction();
            int playerType = 0;

            boolean isThisActivity = isPlaybackOfPlaylist();

            if (!isThisActivity) {
                return;
            }

            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                playerType = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlayerState name, which valueOf turns back into the
                // enum.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the position to 0 and shows the now-playing text; Playing
                    // refreshes the whole control area; Paused starts the blinking; Stopped resets
                    // the position and blanks a title other than no_track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // After any state change the list is redrawn so rows can show the new state.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always update the time
                // text; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while the service is stopped and a title
                // other than no_track is shown, the title is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {
                // Stop is handled in the STATE_CHANGED message
            } else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                String message = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, 
                                     final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, 
                                     final Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio118770 activity;

        protected void onCancelled() {
        }

        protected Object doInBackground(Object[] parameters) {
            boolean dirty = false;
            // Reads the playlist and the cache service once through the activity reference; if
            // either is null the task reports no change.
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
	            // Both booleans are read from NetworkState once per pass; cellularActive gates the
	            // file checks and wifiActive gates the restart of queued downloads.
	            final boolean cellularActive = NetworkState.isWifi();
	            final boolean wifiActive = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isThisActivity = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, rows are compared against
                    // AudioItem.empty() so none matches as current.
                    final AudioItem current = isThisActivity? activity.audioService.getCurrentItem(): AudioItem.empty();

                    final int size = playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrentItem = item.matches(current);
                            // Drop cache entries whose files are gone
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A cached entry stays cached only if cellularActive is true, it
                                // has a file name and that file exists; otherwise it is marked
                                // uncached. A DOWNLOADED entry not yet cached becomes cached under
                                // the same test, or drops to NONE.
                                if (cacheItem.cached) {
	                                boolean cacheGood = cellularActive && cacheService != null
			                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
			                                    && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheGood) {
                                        cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean savedGood = cellularActive && cacheService != null
			                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (savedGood) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // Restart any queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // With wifiActive, QUEUED downloads are enqueued again; otherwise
                                // PLAYING or STREAMING entries that are not this activity's
                                // current item are set to STOPPED.
                                if (wifiActive && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isThisActivity || !isCurrentItem) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }

                            // Reflect the current item's playback state in the cache
                            if (isThisActivity && isCurrentItem) {
                                // The current item's status mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves the status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without an audio service only the file checks run; no downloads restart and
                    // no play states change.
                    final int size = playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // Drop cache entries whose files are gone
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
	                                boolean cacheGood = cellularActive && cacheService != null
			                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
			                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheGood) {
                                        cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                    boolean savedGood = cellularActive && cacheService != null
			                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					                                    && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (savedGood) {
                                            cacheService.setCached(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(dirty);
        }

        protected void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // A cancelled task never redraws, even if it changed records before being cancelled.
            if (!isCancelled() && update) {
                if (activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, 
                                     final Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // linkWithService and shuffleMode are computed before playlist is replaced, so
                // they refer to the previous list: the service is linked if it has no playlist or
                // one that isSameAs the old list.
                boolean linkWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio118770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the previous shuffle mode, is synced
                    // with the service, shown, and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (linkWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is expanded instead.
                expandPlaylist();
            } else if ("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except nothing is saved here and the refresh animation stops
                // even when no playlist came back.
                boolean linkWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio118770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    if (linkWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.renlavik.radiopetrecere2016.Radio118770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs action, stopping the refresh animation; save
                    // and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Called after activity.playlist has already been replaced by toPlaylist. If the service
         * holds another object that is not isSameAs toPlaylist, the service is left untouched; if
         * it is the same list in another object, the current index is carried over. In every other
         * case the player state is copied and the service is given toPlaylist.
         */
        private void syncPlaylist(Playlist toPlaylist) {
	        Radio118770 activity = Radio118770.this;
            if (activity.audioService != null && toPlaylist != null) {
                Playlist current = activity.audioService.getPlaylist();
                if (current != null) {
                    // prepareComparison runs before the comparisons below.
                    Playlist.prepareComparison();
                    if (!current.isSameInstance(activity.playlist)) {
                        if (!current.isSameAs(toPlaylist)) {
                            return;
                        }
                        // Sync current track index
                        int index = current.getCurrentIndex();

                        // The service's index is kept when its item still matches the playing
                        // item; otherwise the playing item is searched in toPlaylist, first as an
                        // item and then by URI. For example, index 3 no longer matching with the
                        // track found at 5 sets toPlaylist to 5; not found leaves its index
                        // unchanged.
                        boolean valid = (index != -1) && AudioItem.areSame(current.getItem(index), activity.audioService.getCurrentItem());

                        if (!valid) {
                            AudioItem currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = toPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = toPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (toPlaylist.isValidIndex(index)) {
                            toPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's player state is copied so the new list shows the same state.
                    toPlaylist.playerState = activity.audioService.getPlayerState();
                }
                activity.audioService.setPlaylist(toPlaylist);
                activity.audioService.playerType = 3;
            }
        }
    }
}
