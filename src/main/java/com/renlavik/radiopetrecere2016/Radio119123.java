/*
 * Drives a radio player screen: a list of the stations or tracks in a playlist, playback controls,
 * and per-track context actions such as track info, sharing and setting a track as a system sound.
 * onStart binds to AudioService and AudioCacheService and registers local broadcast receivers for
 * player state, ringtone results and playlist manager events, and onStop undoes all of it. The
 * playlist is built straight from resource arrays, or, when it is expandable,
 * Radio119123_PlaylistManager loads, expands and saves it in the background and reports back
 * through broadcasts that replace the activity's playlist and pass it to the service. Playback
 * commands go to AudioService as started-service intents, while the UI reads state from the bound
 * service and is pushed updates by broadcasts. A CacheUpdateTask brings each row's cache state in
 * line with the files on disk and with the player's current item.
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
 * The activity is the click listener for the player buttons and the item-click and context-menu
 * listener for the playlist adapter, so row taps and long presses come back to onItemClick and
 * onCreateContextMenu here.
 */
public class Radio119123 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * IDs for the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * fills the info dialog or starts the background fetch for the progress dialog every time
     * showDialog is called with that ID.
     */
    private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Runtime
     * permission requests use the ringtone type (1 to 3) as their request code instead, so
     * onRequestPermissionsResult can map the code straight back to a sound type.
     */
    private static final int WRITE_EXTERNAL_STORAGE = 50;
    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable with the "material" key.
     */
    private static ActivityHelper parentReachability = new ActivityHelper();
    /**
     * Starts as -1 and is replaced in onCreate by the default station ID. Its name is the fallback
     * share text when no track description is available.
     */
    int stationId = -1;
    /**
     * Together with pendingRingtoneTrack this records which sound type and track a permission
     * prompt is for. Both are -1 when no request is in flight, and every path through the prompts,
     * the settings screen or the results resets them to -1 when the flow ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null; // reused so a new message replaces the previous one
    /**
     * Colour used for the play, pause and stop icons and for the title and time labels.
     * applyThemeColors overwrites it from the toolbar theme or from the toolbar swatch's text
     * colour.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    /**
     * Null until playerConnection delivers the service, and null again after onDestroy. Almost
     * every playback path checks it before sending commands.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either a disconnect or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared on unbind, so onStart does not bind a
     * second time while a connection is still pending. onStop unbinds when either flag is set,
     * because the bind call was already made.
     */
    private boolean bindRequested = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either in onServiceConnected or in refreshPlaylistAdapter, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text shown in the track title view. setTrackTitle records it so onSaveInstanceState can
     * restore it, and the stop and now-playing handlers compare it with the no-track string.
     */
    private String statusText;

    /**
     * Completes the AudioService bind. It syncs the controls, shares or hands over the playlist,
     * and performs any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The binder carries a reference to the service object. The cast assumes the service
            // runs in this process and returns a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure UI matches audio service playback state
            updatePlaybackUi();

            // Set blinker state based on playback state
            if (audioService != null) {
                // A paused player gets a blinking time label, matching what the Paused broadcast
                // does, because a connection made while already paused will not receive that
                // broadcast again.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Check for tracks added before the service connected
            if (playlist != null && audioService != null) {

                // The playlist may already exist before the service connects, built from resources
                // in onCreate or loaded by the manager.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist with autostart off, so nothing
                // plays until the autoplay check below or a user action.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // When both lists hold the same tracks, the activity adopts the service's
                    // instance, so index changes the service makes show up in the list. The
                    // adapter is repointed to that instance as well.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Autoplay may not interrupt the user's listening. For example, a stopped service
                // gives true, a service paused on another station list gives true, and a service
                // paused or playing on this same list gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over the default autoplay of
                // track 0. Both requests are cleared either way, so reconnecting later never
                // starts playback again.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;

                } else if (startAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets playTrack issue a new bind when it next needs the service.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Completes the AudioCacheService bind, points it at its cache files and runs the first cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Same binder pattern as the player connection: the bound cache service is read from
            // the binder's reference.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Tell AudioCacheService which cache file to use
            cacheService.setCurrentFile("audio_cache.dat");
            // The cache data file is named after this activity, which keeps its cache records
            // apart from those of other screens that use the same service.
            cacheService.requestLoad("Radio119123_cache.dat");
            // The first sync has to wait for this connection, because CacheUpdateTask makes no
            // changes while cacheService is null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // onStop also unbinds and clears this flag itself, because this callback is not called
            // for a normal unbind.
            cacheBound = false;
            cacheStatusDialog = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved across recreation and applied
     * after layout in onPrepareDialog, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's content. showTrackInfo or the restored instance
     * state fills them, and any one that is null or empty hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set by the context menu and cleared by
     * showTrackInfo, by cancelling, by an asset error or in onDestroy. It is saved as a
     * parcelable, so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI whose remote info lookup is skipped: isNewHtml returns false for it, and the
     * live-stream branch then shows the info without listener stats. It is volatile because info
     * callbacks may use it off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource playlist needs the manager to expand it. It decides between loading and
     * direct building in onCreate, and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once both the playlist and the service are ready.
     */
    private boolean startAutoPlay;
    private boolean retainingInstance;
    /**
     * Each tick flips the time label between visible and invisible, so the label blinks while
     * playback is paused. The state handlers stop it and force the label visible when playback
     * resumes or ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms for as long as the service reports playing. So it stops by itself once playback
     * pauses or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPos = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable is reposted on whichever view exists, because posting needs
                        // an attached view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the current options menu, or null when that menu has no refresh entry.
     * updateRefreshSpinner needs it in order to expand its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner should run before the menu item exists. onCreateOptionsMenu
     * then starts it, and the flag survives recreation in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Last toolbar background colour from the swatch, also used as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The list shown in the RecyclerView. It can be the same object the service plays from, and it
     * is replaced wholesale whenever the manager loads or expands a playlist.
     */
    private Playlist playlist;
    private CacheLoader cacheStatusDialog;
    /**
     * Found only in the Stopped broadcast handler and cleared in onStop. While it is null, the
     * position updates go to the time label alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The ringtone, notification and alarm entries are added to the context menu, and handled when
     * selected, only when the matching flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    @Override
    public String[] getParentClassNamesArray() {
        // Activity classes considered this screen's parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text from a track's metadata. For example, title "T", artist "A" and album "B"
     * give "T (A, B)", and a remote item gets " " plus its URI appended. A track with no title is
     * described by its URI, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {

        String label = "";
        if (item != null) {

            // Without a title the track is described by its URI alone
            String title = item.title;
            if (title != null && title.length() > 0) {

                label = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty, so empty
                // strings from metadata add no comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Construct player text
                if (hasArtist || hasAlbum || hasYear) {

                    label += " (";

                    // The brackets list artist, album and year in that order, separated by ", ".
                    // For example, album "B" with year "Y" and no artist gives " (B, Y)".
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }

                // Only remote items get their URI appended, so the shared text carries a link to
                // the stream.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        // An empty label stays empty, so callers can fall back to the station name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title is set before the controls are inflated and the list is wired.
        setToolbarTitle(R.string.Radio119123_activity_title);

        // Inflate the radio controls into the music controls stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is swapped for the radio controls layout. Passing NO_ID as the inflated ID
            // keeps the IDs from the radio_controls layout, which the later lookups of play, pause
            // and stop rely on.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            // If inflation gives no view, the controls area is hidden instead of leaving an empty
            // gap.
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }


        // Make sure play button actions are set properly
        setButtonClickListeners();

        // A fixed size tells RecyclerView that adapter changes do not resize the list itself,
        // which saves a layout pass on every notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station ID is used only by the share fallbacks, which need a name even when no track
        // text exists.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }

        // Restore the state saved in onSaveInstanceState()
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {

            // The local flag stays separate from the field, so a restored pending fetch also
            // counts as showing track info when the load age is chosen below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the spelling used in onSaveInstanceState exactly, or the
            // remembered URI is lost on recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch that was saved in the bundle counts as showing info, even if the
            // dialog flag itself was false.
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, so the top of the description shows when no scroll position was
            // saved.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Recall latest status info
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Make sure if restore we keep the expand spinner going if needed
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restoring these flags keeps the refresh item and its spinner in the recreated menu
            // without asking the manager again.
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent leaves autoPlayTrack at -1 and counts as not coming from the
            // notification, so only savedInstanceState decides autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autostart only on a fresh launch that didn't come from the notification
        startAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, its result arrives later by
        // broadcast, so no second request is made.
        if (!Radio119123_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether playlist expansion is even necessary
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio119123_track_types, R.array.Radio119123_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets a refresh action, and the last saved copy is loaded.
                // It is accepted if up to 86400000 ms (24 hours) old, and the 0 is passed instead
                // while track info is or was being shown.
                needRefreshAction = true;

                // Load previously saved playlist; accept any age while track info is shown
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);

            } else {

                // A non-expandable playlist is built directly from the parallel resource arrays of
                // files, titles, descriptions and types. Its path, source, shuffle mode, repeat
                // mode and owner class match what startPlaylistExpand builds, so isSameAs can
                // recognise a service playlist built either way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio119123/radio_playlist_499202_389039_119123";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio119123_track_files, R.array
                        .Radio119123_track_titles, R.array.Radio119123_track_descriptions, R.array
                        .Radio119123_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getShuffleMode, but repeat always starts OFF for a freshly
                // built list.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Installs the adapter and runs the autoplay check. If the service is not bound
                // yet, that check is skipped and onServiceConnected performs it later.
                refreshPlaylistAdapter();
            }
        } else {
            // Make sure we recheck expandability if it might not be set yet
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability here; after recreation the restored
                // flags already hold the values.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio119123_track_types, R.array.Radio119123_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet, so this only sets refreshSpinning, and
            // onCreateOptionsMenu expands the spinner later.
            if (Radio119123_PlaylistManager.isExpanding(this)) {
                updateRefreshSpinner();
            }
        }

        // Respond to volume controls when no music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad loads into its own layout container, independent of the player views.
        AdManager.loadAd(this, layout);

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a concrete colour.
        applyThemeColors(-1);
    }

    /**
     * Looks up each button only if it is not cached yet and attaches this activity as the
     * listener. A button missing from the layout is skipped.
     */
    private void setButtonClickListeners() {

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
    }

    /**
     * Colours the player icons and labels. -1 means no explicit colour, so the colour comes from
     * the toolbar theme; with no toolbar theme, the current controlColor is kept. controlTint is
     * then the theme's accent colour, with controlColor as the default.
     */
    private void applyThemeColors(int color) {

        // Without an explicit color take it from the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme ID of 0 means the attribute is unset. controlColor then keeps its earlier
            // value and the local colour stays -1.
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        controlTint = controlColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the filter
            // colour, so the drawables are recoloured without separate assets.
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_SHOW_TRACK_INFO_ID: {

                // The content is filled in by onPrepareDialog()
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog builder becomes its container. The
                // reference is kept in a field so onPrepareDialog can fill it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clearing the flag on OK or cancel keeps a
                                                // recreated activity from reopening a dialog the
                                                // user already closed.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO_ID: {
                // An indeterminate spinner, because no fetch task reports progress to it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling interrupts the fetch and forgets the item. removeDialog makes
                        // the next request build a fresh progress dialog instead of reusing this
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID) {

            // The view is filled only while the flag says the dialog should show and after the
            // content view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // A null or empty title is replaced with the no-title string rather than left
                    // blank.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each metadata section has a heading, a rule and a text view that are shown or
                // hidden together. A null or empty value hides the whole section rather than
                // showing an empty heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {

            // A pending item is required; otherwise NoTrackRunnable is posted instead of starting
            // a fetch.
            if (pendingTrackInfoItem != null) {

                // Live streams are asked for remote listener statistics. Other items have their
                // own metadata read from the asset or stream.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the remote request.
                    if (isNewHtml(pendingTrackInfoItem.uri)) {
                        AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        // Request the stream's track info in the background
                        Radio119123RemoteInfoCallback callback = new Radio119123RemoteInfoCallback(this, item);
                        // The callback gets both this activity and the item, so it can report back
                        // through showTrackInfo when the remote lookup ends.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        // Returning here leaves the progress dialog up until the callback delivers
                        // a result.
                        return;
                    } else {
                        // The same page already failed, so show the info without listener stats
                        showTrackInfo(pendingTrackInfoItem, ListenerStats.empty());
                    }

                } else {
                    AudioItem item = pendingTrackInfoItem;
                    this.pendingTrackInfoItem = item;

                    // One callback serves both the asset and the stream metadata tasks, so either
                    // path ends in the same handler.
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Bundled assets are opened through the AssetManager. Any other URI is passed
                    // to StreamInfoTask as a string.
                    if (item.isAsset()) {

                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {

                            // The asset path is the URI below the playlist folder. For example,
                            // folder "f" and URI "a.mp3" open "f/a.mp3", while a null or empty
                            // folder opens "a.mp3" as is.
                            String filename = item.uri;
                            // Assets are stored below the playlist folder
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example when it is compressed in
                            // the package.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});

                        } catch (IOException e) {
                            // On failure the task and pending item are cleared so nothing else
                            // waits on them. The error runnable is posted, so it runs after
                            // onPrepareDialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }

                    } else {

                        // Non-asset tracks read their metadata from the URI on a background task.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;

                        String filename = item.uri;
                        streamTask.execute(new String[]{filename});

                    }

                }

            } else {
                if (handler != null) {
                    // Posted rather than run inline, because onPrepareDialog is still in the
                    // middle of showing the progress dialog.
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Receives the fetch result, possibly with listener stats, and switches from the progress
     * dialog to the info dialog. Clearing the pending item and task at once keeps a save in the
     * meantime from restarting the fetch.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than just dismissed, so the next fetch
                    // builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Update prepareDialog variables
                    String description = "";
                    // The check is by reference against the shared empty instance, so only real
                    // stats add a stream title and listener figures.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (stats.getStreamTitle().length() > 0) {
                            // The stream's current title goes on its own paragraph below the track
                            // title. For example, "T", then a blank line, then "Now playing".
                            trackInfoTitle = item.title + newLine + newLine + stats.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Listener statistics of the stream
                        description =
                                getString(
                                        stats.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + newLine + getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners) + newLine + getString(R.string
                                        .metadata_max_listeners, stats.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The listener statistics go in the shoutcast section. Artist, album and year
                    // are emptied, so onPrepareDialog hides those sections for this path.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // view.
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks Radio119123_PlaylistManager to load the saved playlist JSON if it is no older than the
     * given age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxDeltaMilliseconds) {

        // Tell Playlist Manager to load last playlist.
        Intent loadPlaylistIntent = new Intent(
                "com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.action.LOAD", null,
                Radio119123.this, Radio119123_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                "Radio119123_playlist.json");
        loadPlaylistIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxDeltaMilliseconds);

        startService(loadPlaylistIntent);
    }

    /**
     * True only for a non-null URI different from lastBadHtml. For example, a null URI gives
     * false, so a live stream with no URI shows its info without stats.
     */
    private boolean isNewHtml(String html) {

        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Step two of the system-sound flow, reached once write-settings access is granted. It ensures
     * the storage permission before calling setRingtone, and the pending fields carry the request
     * through the asynchronous prompts.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;

        // First check that the app is allowed to write files
        int permissionResult =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The check goes through the support library, so it works on API levels without runtime
        // permissions, where the install-time grant counts.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed if the user previously denied it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog comes first when the user has denied the permission before.
                // Only OK goes on to the system prompt.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type (1, 2 or
                                        // 3), which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio119123.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button or any other outcome abandons the
                                        // request.
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });

            } else {

                // With no rationale needed, the system prompt is shown directly, using the
                // ringtone type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {

            // We already have permission
            switch (ringtoneType) {

                // The menu's sound codes 1, 2 and 3 map to the RingtoneManager ringtone,
                // notification and alarm types. Any other code does nothing.
                case 1: // want ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // want notification
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // wants alarm
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The permission was already held, so the request ends here.
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * The same click listener handles both OK and Cancel and tells them apart by the button ID.
     * The cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {

                        // Play first makes the service play this playlist, so pressing play after
                        // browsing another station list switches to this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent startIntent =
                                new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());

                        // If no track is available AudioService will figure that out
                        int index = 0;
                        if (playlist != null) {
                            // The playlist's current index decides which track starts. With no
                            // playlist, index 0 is sent and the service decides whether any track
                            // exists.
                            index = playlist.getCurrentIndex();
                        }

                        startIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                        // Playback goes through startService, so the service keeps running after
                        // this activity unbinds in onStop.
                        startService(startIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // Pause and stop are sent as intents even when the service is playing another
                    // playlist.
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent clearIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(clearIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service is playing this list, it moves the track itself. Otherwise
                    // only the highlighted position moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService
                                .getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Advance is flagged as manual, unlike an automatic move to the next track
                        // at a track's end.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // The shuffle button toggles between the two modes, and the change is
                        // reported with a toast.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Toggle repeat mode.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                        // With no playlist the current mode counts as OFF, so the next press
                        // selects ONE_TRACK.
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first source that exists wins: the activity's playlist, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, stores
     * its name under PLAYLIST_MODE, and toasts the message if it is non-empty. The options menu
     * passes null, so those changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service may hold a different playlist object than the activity, so both are
            // updated to stay in step.
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Update saved preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the UI thread and reports whether the write
                // succeeded.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode. The service applies the repeat mode itself, the playlist
     * field is set, the name is persisted under REPEAT_MODE, and an optional toast follows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update saved preferences
        SharedPreferences prefs = getPrefs();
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
     * One Toast is created lazily and reused, so rapid toggles replace the visible message instead
     * of queueing several.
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

    private static String getAnalyticsEventName() {

        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share icon as an action
        if (shareAsAction) {

            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            // With share not shown as an action, the item is removed from the menu entirely.
            menu.removeItem(R.id.share);
        }

        // Keep Refresh in overflow menu but retain action icon if needed
        if (needRefreshAction) {
            // The item is cached so updateRefreshSpinner and stopRefreshSpinner can expand and
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // This starts a spinner that was requested, for example by onCreate or a restore,
                // while there was no item to expand.
                updateRefreshSpinner();
            }
        } else {
            // Hide refresh button if not applicable
            refreshMenuItem = null;
            // refreshMenuItem is cleared too, so spinner calls do nothing for a screen without
            // refresh.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean superResult = super.onPrepareOptionsMenu(menu);

        return superResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = false;
        switch (item.getItemId()) {

            case R.id.share:
                String playerText = "";
                // While the service has a track, the share text uses its now-playing text, unless
                // that is the no-track placeholder. Remote items get their URI appended.
                if (audioService != null && audioService.hasTrack()) {
                    String label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track))) {
                        playerText = getString(R.string.listening_to, label);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (playerText.length() > 0) {
                            playerText += " ";
                        }
                        playerText += item2.uri;
                    }
                } else {
                    // With no track in the service, the playlist's current item is described
                    // instead, if it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playerText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // When neither source gives text, the station name is shared instead, so the
                // intent never sends empty text.
                if (playerText.length() == 0) {
                    playerText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent();
                // A plain ACTION_SEND with text/plain, started directly, so the system picks or
                // offers the receiving app.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playerText);
                startActivity(sendIntent);
                success = true;
                break;

            case R.id.refresh:
                // Save player state before the playlist gets expanded
                savePlaybackState();
                // The scroll position and player state are saved before asking the manager to
                // rebuild the list.
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent clearIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(clearIntent);
                }
                success = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // The repeat menu entries change the mode silently and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // success stays false for the shuffle entries, so the item is also passed to the
                // superclass handler.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        if (!success) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        // The old task is cancelled. Its onPostExecute checks isCancelled, so a superseded pass
        // never redraws the list with old results.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Installs the playlist in the list, runs a cache sync, restores the saved scroll, then
     * performs a pending autoplay if the service is bound. Both onCreate and the playlist
     * broadcasts call it after the playlist changes.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as the click and context listener.
            // Later calls only swap its playlist, which keeps the RecyclerView's state.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio119123));
        } else {
            // Update adapter data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved first-visible row from savePlaybackState, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist.
                boolean playerChanged = !playlist.isSameAs(audioService.getPlaylist());
                // As in onServiceConnected, playback starts only when it would not interrupt the
                // user. For example, a service paused on another station list switches to the
                // requested track, but one paused on this list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && playerChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!startAutoPlay) {
                    // Without a pending request, nothing changes. startAutoPlay is already false
                    // here, so skipping the reset is harmless.
                    return;
                }
                boolean playerChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playerChanged)) {
                    playTrack(0);
                }
            }
            // The request is consumed whether or not playback actually started.
            startAutoPlay = false;
        }
    }

    /**
     * Makes a track current and starts it in the service. The adapter must have an item at the
     * index and the service must be bound, otherwise only the playlist index changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup doubles as a range check, so an index outside the list does not start
        // the service.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi, which sets the title only
            // when the view is not cached, show the new track's text.
            trackTitleView = null;
            // If the connection was lost, binding with the same intent restores it, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only an item that exists gets the track-info entry. A null item gets the generic
                // title and just the optional entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry also needs isNonPhoneDevice to be true.
                if (isNonPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // An item ID of -1 carries no position, so it goes straight to the superclass.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {

                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs two grants in order: write access to system
                        // settings first, then storage access. A missing first grant routes
                        // through the settings screen.
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    // A disabled entry breaks out of the switch and reaches the final return true,
                    // so the selection still counts as handled.
                    break;

                case 2: // notification
                    if (notificationMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm
                    if (alarmMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                // Sharing a row uses the same text rules as the share action, with
                                // the station name when the track yields no text.
                                String playerText = describeTrack(item2);
                                if (playerText.length() == 0) {
                                    playerText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                        break;
                    }
                    break;

                case 6: // track info
                    // Only the pending item is set here. showDialog calls onPrepareDialog, which
                    // starts the matching fetch task.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    // Returns true even when the index has no item, so the selection never reaches
                    // the superclass.
                    return true;

                default:
                    switch (groupId) {

                        // Download-then-play applies only to downloadable tracks that are not live
                        // streams. The cache service downloads the file and fires the autoplay
                        // intent to start playback.
                        case 11: // service play track
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null && item2.isDownloadable() &&
                                        !item2.type.isLiveStream()) {
                                    Intent serviceIntent = null;

                                    // Download the track and let the cache service start
                                    // playback through a pending intent when it's ready
                                    int autoplayRequestCode = IdGenerator.next();

                                    // The playlist ID is sent so the service can tell which
                                    // playlist the track index belongs to.
                                    Playlist playlistCopy = playlist;

                                    String title = item2.title;
                                    // The play intent is built ahead of time and wrapped in a
                                    // PendingIntent, so the cache service can start playback once
                                    // the download finishes.
                                    serviceIntent =
                                            new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                    serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
                                    serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

                                    if (playlistCopy != null) {
                                        serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID",
                                                 playlistCopy.id);
                                    }
                                    serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio119123_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
                                    }

                                    // A load intent for the saved playlist file travels with the
                                    // play request, so the service can reload the list if it no
                                    // longer holds it.
                                    Intent playlistIntent =
                                            Radio119123_PlaylistManager.createLoadIntent(
                                                    this, "Radio119123_playlist.json");

                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator. With flags 0, one matching an existing request
                                    // code would return the older PendingIntent with its earlier
                                    // extras.
                                    PendingIntent pendingPlaylistIntent =
                                            PendingIntent.getService(
                                                    this, IdGenerator.next(), playlistIntent, 0);
                                    serviceIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
                                            pendingPlaylistIntent);

                                    PendingIntent autoplayPendingIntent =
                                            PendingIntent.getService(this, autoplayRequestCode,
                                                    serviceIntent, 0);

                                    // A null PendingIntent means playback cannot be handed to the
                                    // cache service, so the user is told and nothing is
                                    // downloaded.
                                    if (autoplayPendingIntent == null) {

                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;

                                    } else {

                                        // The bound cache service is called directly. Otherwise
                                        // the same download request, with its autoplay extras, is
                                        // sent as an intent that starts the service.
                                        if (cacheService != null) {
                                            cacheService.download(
                                                    item2.uri,
                                                    false,
                                                    true, // autoplay
                                                    autoplayPendingIntent);
                                        } else {

                                            // Not bound to the cache service yet, so start it with an intent
                                            Intent cacheIntent = null;
                                            cacheIntent =
                                                    new Intent(
                                                            "com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                            cacheIntent.putExtra(
                                                    "com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
                                            cacheIntent.putExtra(
                                                    "com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra(
                                                    "com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
                                                    autoplayPendingIntent);

                                            startService(cacheIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    }
                                }
                            }
                            break;

                        // Queues a plain download with no autoplay. The bound service is used when
                        // available, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        case 12: // service download
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(item2.uri);
                                    } else {
                                        Intent cacheIntent = null;
                                        cacheIntent =
                                                new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
                                        cacheIntent.putExtra(
                                                "com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                    return true;
                                }
                            }
                            break;

                        case 13: // cancel service download
                            // Cancelling needs the bound cache service, because there is no intent
                            // fallback for this action.
                            if (playlist != null && cacheService != null) {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null) {
                                    cacheService.cancelDownload(item2.uri);
                                    return true;
                                }
                            }
                            break;

                        case 18: // cancel local download
                            if (audioService != null && playlist != null) {
                                boolean success = false;
                                // The track counts as current only when the service holds this
                                // playlist and the index is its current one. Either way, the cached
                                // position goes back to 0.
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    // Resetting discards the loaded track, so the next play starts
                                    // from the beginning.
                                    audioService.resetPlayer();

                                    if (cacheService != null) {
                                        cacheService.setProgress(
                                                playlist.getUri(index), 0);
                                    }
                                    success = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(
                                            playlist.getUri(index), 0);
                                    success = true;
                                }

                                // The rows are redrawn to show the cleared progress, and the
                                // selection counts as handled only when an adapter exists.
                                if (success) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break;

                        case 19: // delete local download
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null) {
                                    // Deleting uses the bound service if present, otherwise a
                                    // DELETE intent that starts it. Either way the selection is
                                    // handled.
                                    if (cacheService != null) {
                                        cacheService.deleteDownload(item2.uri);
                                        return true;
                                    } else {
                                        Intent cacheIntent = null;
                                        cacheIntent =
                                                new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.renlavik.radiopetrecere2016.extra.FROM_URI", item2.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                            }
                            break;

                        case 14: // open local download
                        case 15: // play local download
                            // Opening and playing a local download both go through the normal
                            // playTrack path.
                            playTrack(index);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        case 16: // pause local download
                            if (audioService != null &&
                                    playlist != null) {
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                // Pause and stop act only when the chosen row is the track the
                                // service is playing from this list. Other rows fall through to
                                // the final return true with no effect.
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent =
                                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                            }
                            break;

                        case 17: // stop local download
                            if (audioService != null &&
                                    playlist != null) {
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent =
                                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                            }
                            break;

                        default:
                            // Unknown groups go to the superclass instead of being swallowed by
                            // the outer return.
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            // Reached after any case breaks, so even a disabled or failed action counts as
            // handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Last step of the system-sound flow. It checks storage, playlist, index and track type, then
     * hands the track to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
     * broadcasts. Each failed check ends with a toast naming the reason.
     */
    private void setRingtone(int index, int type) {

        // Storage must be mounted, because the service is given the track and its playlist folder
        // to work with.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist counts the same as a missing item and gives the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone request with isNonPhoneDevice false shows the no-ringtone toast;
                    // notification and alarm sounds are not affected by this check.
                    if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let SetRingtoneService copy the track and set it
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The whole item is sent as an extra, together with the playlist folder and
                    // the RingtoneManager type.
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Before Android M no runtime grant is needed to change system settings, so it always gives
     * true there. From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSetRingtone = Settings.System.canWrite(this);
        }
        return canSetRingtone;
    }

    /**
     * Step one of the system-sound flow when settings access is missing. After an explanation, OK
     * opens the system screen for this package, and onActivityResult continues from there with the
     * stored type and track.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;

        // Explain why permission is necessary, then open the system settings screen
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                settingsIntent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));

                                // The screen's result arrives in onActivityResult under request
                                // code 50, because it is a settings activity and not a runtime
                                // permission prompt.
                                startActivityForResult(settingsIntent, WRITE_EXTERNAL_STORAGE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    /**
     * Gives true when no TelephonyManager is available or the reported phone type is anything
     * other than PHONE_TYPE_NONE, and false only when the device reports no phone radio.
     */
    private boolean isNonPhoneDevice() {

        boolean isTablet = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isTablet = true;
        }
        return isTablet;
    }

    /**
     * Expands the refresh item's action view when it exists. Otherwise it sets refreshSpinning, so
     * the next onCreateOptionsMenu starts the spinner instead.
     */
    private void updateRefreshSpinner() {

        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showSpinner = false;
        }
        refreshSpinning = showSpinner;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect with AudioService
        if (!serviceBound && !bindRequested) {

            // The flag is set before binding, because the connection callback arrives later and a
            // second onStart in the meantime must not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 matches the type this activity sets on the service everywhere else.
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, so cacheBound reflects
            // whether onStop needs to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver to notify with updates
        if (audioServiceReceiver == null) {
            // The receiver hears player state, now-playing text, position, track changes and
            // errors. Local broadcasts stay inside this app's process.
            IntentFilter audioFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Set up ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up receiver for playlist updates
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date at once when the service was already bound from before.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, which counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whether the permission was granted or not.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio119123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // whose file is tied to this activity class and holds the scroll and track position.
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio119123_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, because it uses cacheService from a
        // background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unbinding also covers a bind that is still pending, because bindService was already
        // called for it.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner state is cleared, so a later start does not show a stale spinner.
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing.
        // Otherwise the previous trackInfoScrollY is neither updated nor saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Make sure the progress spinner remains visible if necessary
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // Saving these flags spares the recreated activity from asking the manager again about
        // expandability.
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's own preferences. refreshPlaylistAdapter later scrolls back to that row.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // Save current position
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top row is
            // stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation can reach a parent screen is decided by the shared helper for
        // the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio119123_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {

            // Color toolbar controls with background color
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks Radio119123_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it afterwards. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void startPlaylistExpand() {

        // Tell playlist manager to expand existing playlist
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio119123_PlaylistManager.class);

        // The shell carries the path, source, modes and owner class the expanded playlist should
        // have. It is handed over through a static setter, because a Playlist object is not sent
        // in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio119123/radio_playlist_499202_389039_119123";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Radio119123_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio119123_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio119123_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio119123_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio119123_track_types);

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio119123_playlist.json");
        // The manager is asked to save the expanded list as well, so the next launch can load it.
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started after the request is sent. The spinner stops when PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        updateRefreshSpinner();
    }

    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pulls title, position and play state from the service, but only when the service is playing
     * this playlist, so another station list's playback never changes these controls.
     */
    private void updatePlaybackUi() {

        if (audioService != null) {

            if (isPlayingCurrentPlaylist()) {

                int progress = 0;
                if (audioService.hasTrack()) {

                    // The title is written only when no title view is cached. After playTrack
                    // clears the cache, this shows the new track's text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // See how much of the track has played already
                    progress = audioService.getPosition();
                    // A position of -1 means the service has none yet.
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    // Update progress indicator
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater while playing. The updater stops
                        // itself when playback ends.
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only while playing this playlist, so a
     * service playing another station list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the time label, looking the view up once and keeping it for later calls.
     */
    private void setTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before writing it, so the title survives recreation even when
     * the view is missing.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks Radio119123_PlaylistManager to write the current playlist to the JSON file. The reply
     * comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {

        // Start Playlist Manager service and tell it to save this playlist
        Intent savePlaylistIntent =
                new Intent("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.action.SAVE", null,
                        Radio119123.this, Radio119123_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                "Radio119123_playlist.json");

        // The playlist is handed to the manager before the service starts, so the save writes this
        // object.
        Radio119123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. If
     * the service holds a different list with different tracks, it is left alone. If the tracks
     * are the same, the new list takes the service's current index and player state, and then the
     * service switches to it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                // Callers assign the new list to playlist before calling, so this compares against
                // the new list. The same instance needs no index transfer.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    // A service playing another station list keeps that list untouched.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept as long as it still points at the service's
                    // current item. For example, if the service is on index 2 and item 2 is that
                    // item, the new list also gets index 2.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The current track may be at another position in the new playlist
                    if (currentIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {

                        // When the index no longer points at the current item, the item is
                        // searched for in the new list, first by item and then by URI. For
                        // example, if item X has moved from index 2 to index 5, X is found and the
                        // new index is 5.
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentIndex = newPlaylist.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied, so the list knows whether its current track is
                // playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached with the new list also when the service holds no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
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
     * Mirrors player broadcasts in the controls and list rows. Every broadcast is ignored unless
     * the service is playing this playlist, so another station list's events never touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must hold the exact name of a PlayerState constant for valueOf
                // to accept it.
                String playerStateStr =
                        intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the new track's title, switches to the pause button, stops
                    // the blinker and resets the time and seek bar to zero before the first
                    // position arrives.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing:

                        // Playing restarts the position updates through updatePlaybackUi and makes
                        // the time label steadily visible again.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:

                        // Paused shows play and starts the blinker, which keeps toggling the time
                        // label until another state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        // The seek bar is looked up only here, in the stop handler, and is reset
                        // to zero along with the time label.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it shows the no-track text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, because their state indicators depend on
                // the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing position extra counts as 0, so the label shows the start of the track.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setTimeText(text);

                } else {

                    int position = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }


            } else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String label = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string instead of a blank title.
                if (label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else {
                    // While the player is stopped and the title already shows something other than
                    // the no-track text, new text is blanked, so the cleared title stays cleared
                    // after a stop.
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        label = "";
                    }
                }
                setTrackTitle(label);

            } else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {

                // Player errors replace the track title with the error message. A message without
                // text is ignored.
                String msg = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Applies results from Radio119123_PlaylistManager. A loaded or expanded list replaces the
     * activity's list, is synced to the service and redrawn; a failed load triggers an expand from
     * resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should get the new list outright is decided before the
                // activity's playlist is replaced: true when the service has no list or holds the
                // same tracks as the old one.
                boolean resetPlayerState = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        resetPlayerState = true;
                    }
                }

                // A newly loaded list starts with repeat OFF and keeps the current shuffle mode,
                // which is read before the playlist is swapped.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio119123_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // The new list becomes the activity's playlist before the sync below, which
                    // relies on that.
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is saved again at once, so the stored file carries the
                    // repeat and shuffle modes just applied.
                    savePlaylist();

                    // resetPlayerState can be true only when audioService was non-null above, so
                    // this call cannot reach a missing service.
                    if (resetPlayerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    updatePlaybackUi();

                    // Set blinker state based on playback state
                    if (audioService != null) {
                        // A paused player starts the blinker again, as in onServiceConnected.
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no saved list to load, the playlist is built anew from the resource arrays.
                startPlaylistExpand();

            } else if ("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean resetPlayerState = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        resetPlayerState = true;
                    }
                }

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // The expanded list is handled like a loaded one, except that it is not saved
                // here.
                Playlist newPlaylist = Radio119123_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (resetPlayerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Adapter updated, now remove spinner
                stopRefreshSpinner();

            } else if ("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renlavik.radiopetrecere2016.Radio119123.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant. ERROR_EXPANDING stops the
                // spinner; saving and loading errors are left without a visible reaction.
                String statusStr =
                        intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (statusStr != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Brings each row's cache record in line with the files on disk and the player. doInBackground
     * reads the activity's fields from a worker thread and makes the changes through the cache
     * service; onPostExecute redraws the list on the UI thread if any row changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's fields through
         * it.
         */
        Radio119123 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Make sure cache status indicators in recycler list stay up-to-date.
            boolean hasEditedRow = false;
            Playlist workingPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (workingPlaylist != null && cacheService != null) {
                // Files are checked on disk only while NetworkState.isWifi is true; otherwise
                // fileExists stays false in the checks below. Queued downloads start only when
                // NetworkState.isDownloadAllowed is true.
                boolean isWifi = NetworkState.isWifi();
                boolean isMobile = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    // When the service plays another list, no row is current, and the current item
                    // falls back to AudioItem.empty.
                    boolean isCurrent = workingPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = workingPlaylist.size();
                    for (int i = 0; i < size; ++i) {

                        // If task has been cancelled stop iterating
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = workingPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache records are keyed by the track URI.
                        String key = item.uri;

                        boolean isItemCurrent = item.matches(currentItem);
                        if (cacheService.hasItem(key)) {

                            CacheItem cacheItem = cacheService.getCacheItem(key);
                            // A record flagged cached whose file cannot be confirmed loses the
                            // flag, so the row stops showing it as available.
                            if (cacheItem.cached) {
                                // Clear the cached flag unless the file still exists
                                boolean fileExists = false;
                                if (isWifi) {
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = cacheService
                                                .getFilePath(cacheItem.fileName);
                                        fileExists = new File(filename).exists();
                                    }
                                }
                                if (!fileExists) {
                                    cacheService.setCached(key, false);
                                    hasEditedRow = true;
                                }
                            } else {
                                // A DOWNLOADED record that is not flagged cached is marked cached
                                // when its file is found and reset to NONE when it is not. The row
                                // is redrawn either way.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Keep downloaded files that exist, reset the others
                                    boolean fileExists = false;
                                    if (isWifi) {
                                        if (cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String filename = cacheService
                                                    .getFilePath(cacheItem.fileName);
                                            fileExists = new File(filename).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService
                                                .setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    hasEditedRow = true;
                                }
                            }

                            // Start queued downloads
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record is sent to the download queue when downloads are
                            // allowed, but only for a downloadable track that is not a live
                            // stream.
                            if (isMobile && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.enqueueDownload(item.uri);
                                }

                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming while not the current
                                // track is set to STOPPED.
                                if (!isCurrent || !isItemCurrent) {
                                    cacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    hasEditedRow = true;
                                }
                            }
                        }

                        if (isCurrent && isItemCurrent) {
                            // Mirror the player's state on the current track
                            if (activity.audioService.isPlaying()) {
                                // The current row mirrors the player: streaming, playing or
                                // paused. Other states leave the record as it is.
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    hasEditedRow = true;
                                } else {
                                    cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    hasEditedRow = true;
                                }

                            } else if (activity.audioService.isPaused()) {

                                cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                hasEditedRow = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the cached files are checked
                    int size = workingPlaylist.size();
                    // Without the service, only the file checks run. The queue and play-state
                    // updates need the player.
                    for (int i = 0; i < size; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = workingPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        if (cacheService.hasItem(key)) {

                            CacheItem cacheItem = cacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (isWifi) {
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = cacheService
                                                .getFilePath(cacheItem.fileName);
                                        fileExists = new File(filename).exists();
                                    }
                                }
                                if (!fileExists) {
                                    cacheService.setCached(key, false);
                                    hasEditedRow = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = false;
                                    if (isWifi) {
                                        if (cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String filename = cacheService
                                                    .getFilePath(cacheItem.fileName);
                                            fileExists = new File(filename).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService
                                                .setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    hasEditedRow = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Wrapped as an object, because the raw AsyncTask type takes Object results.
            return new Boolean(hasEditedRow);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean hasEditedRow = (Boolean) result;
            if (!isCancelled() && hasEditedRow && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
