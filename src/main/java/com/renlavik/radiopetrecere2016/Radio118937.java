/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService while an AudioCacheService tracks downloads per
 * track. The list is either built at once from resource arrays or requested from
 * Radio118937_PlaylistManager, whose LOAD, EXPAND and SAVE answers come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes that, so the service and receiver fields are meant to be used between those two calls.
 * The audio connection callback and updateListAdapter share a one-shot autoplay request, and
 * whichever of them runs first with both a list and a service consumes it. Row context menus
 * encode the action in the group id and the track index in the item id.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click listener for its own control buttons and as PlaylistAdapter's row-click and
 * row-context-menu listener, so user input on the controls and the rows lands in this class's
 * handlers.
 */
public class Radio118937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultStationId; both share
     * actions use it to fall back to the station's name when no track text can be built.
     */
    int stationId;
    private int controlsColor;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a sound request still in progress,
     * kept across the asynchronous permission dialog and the write-settings screen; -1 means
     * nothing is pending. pendingPermissionTrack holds the matching track index, and the paths
     * that finish or drop a request reset both fields together.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, created lazily on the first message.
     */
    private Toast toast;
    /**
     * Both colours start at the same constant until applyThemeColors runs at the end of onCreate;
     * normalColor is what tints the play, pause and stop images and the title and time text.
     */
    private int normalColor;
    private int accentColor;
    /**
     * serviceBinding is set as soon as a bind is requested and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is released as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set by the connection callback; onStop leaves it set and onDestroy clears it. Code that uses
     * it tests it for null first.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it becomes true when the bind request is
     * accepted, before the connection callback sets it again.
     */
    private boolean cacheBound;
    /**
     * Non-null while the cache connection is up; when it is null, the context-menu download and
     * delete actions fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The current CacheSyncTask; syncCache cancels it before starting a new pass, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Fixed in the constructor (ringtone, notification and alarm off, share on). Each flag decides
     * both whether onCreateContextMenu adds its entry and whether onContextItemSelected acts on
     * it; shareIconEnabled decides whether the share action stays in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareIconEnabled;
    /**
     * Content of the track info dialog (id 2): showTrackInfo fills these fields, onPrepareDialog
     * puts them on screen, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose listener stats failed to load; hasNewHtml compares against
     * it so a later info request for the same stream skips the network fetch. It is written from
     * the RemoteInfoTask failure callback.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description; saved in onSaveInstanceState and applied again
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * start the fetch, and showTrackInfo, a failed asset open or a cancel clears it; it is also
     * saved so a recreated screen knows a fetch was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True only for a fresh launch that did not come from a notification. The audio connection
     * callback or updateListAdapter, whichever first runs with both a list and a service, starts
     * track 0 if allowed and clears it.
     */
    private boolean playOnStart;
    /**
     * Whether the list comes from the playlist manager rather than straight from resources; it
     * decides whether onRestart reloads the list and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private TextView timeView;
    /**
     * Blink phase: the blinker shows the time view when it is true and hides it when it is false,
     * then flips it.
     */
    private boolean timeBlinkOn;
    private Blinker blinkTimer;
    /**
     * Created together with the activity object, so runnables posted through it run on that
     * thread's looper; showTrackInfo and the track info callbacks post their UI work through it.
     */
    private final Handler handler;
    /**
     * Self-rescheduling position refresh built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation and feeds the Stopped and now-playing rules in AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Cached view lookups; null means look the view up again on next use. playTrack clears
     * titleView and onStop clears titleView and seekBar to force that.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, like playOnStart, and takes precedence over it.
     */
    private int autoPlayTrack;

    static {
        Radio118937.enabled = true;
        Radio118937.parentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Only sets defaults and builds the callbacks; views are attached in onCreate and services in
     * onStart.
     */
    public Radio118937() {
        super();
        this.stationId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        // Runs each time the audio service binding comes up. When the service holds no list or the
        // same list as this screen, the two end up sharing one Playlist instance, so current-index
        // changes made by either side are seen by both.
        this.audioConnection = new ServiceConnection() {
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // AudioService.
                Radio118937.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio118937.this.serviceBound = true;
                Radio118937.this.updatePlaybackUi();
                // A service found paused starts the time blinker.
                if (Radio118937.this.audioService != null && Radio118937.this.isCurrentPlaylistLoaded() && Radio118937.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio118937.this.blinkTimer != null) {
                    Radio118937.this.blinkTimer.start();
                }
                if (Radio118937.this.playlist != null && Radio118937.this.audioService != null) {
                    final Playlist playlist = Radio118937.this.audioService.getPlaylist();
                    // A service with no list, or an empty one, receives this screen's list with
                    // auto start off; it is not told to play here. A service holding an unrelated
                    // list is left alone in this step.
                    if (playlist == null || playlist.size() == 0) {
                        Radio118937.this.audioService.setPlaylist(Radio118937.this.playlist);
                        Radio118937.this.audioService.playerType = 3;
                        Radio118937.this.audioService.setAutoStart(false);
                    }
                    else if (Radio118937.this.playlist.isSameAs(playlist)) {
                        // The service's own instance replaces the local one, so its current index
                        // and player state show here, and the adapter is switched to it as well.
                        Radio118937.this.playlist = playlist;
                        Radio118937.this.audioService.playerType = 3;
                        Radio118937.this.audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio118937.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit AutoPlayTrack from the launch intent wins over playOnStart. Both
                    // flags are cleared so a later rebind never restarts playback. Playback starts
                    // only when the service is stopped, or paused while holding a different list.
                    final boolean canAutoPlay = Radio118937.this.audioService.isStopped() || (Radio118937.this.audioService.isPaused() && !Radio118937.this.playlist.isSameAs(playlist));
                    // Example: a launch with AutoPlayTrack 2 while the service is stopped plays
                    // track 2; the same launch while the service is playing leaves playback
                    // untouched and only clears the request.
                    if (Radio118937.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio118937.this.playTrack(Radio118937.this.autoPlayTrack);
                        }
                        Radio118937.this.autoPlayTrack = -1;
                        Radio118937.this.playOnStart = false;
                    }
                    else if (Radio118937.this.playOnStart) {
                        if (canAutoPlay) {
                            Radio118937.this.playTrack(0);
                        }
                        Radio118937.this.playOnStart = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio118937.this.serviceBound = false;
            }
        };
        this.cacheBound = false;
        this.cacheConnection = new ServiceConnection() {
            // Order on connect: give the cache service its current file, ask it to load this
            // station's cache file, then reconcile the list against it with syncCache.
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Radio118937.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio118937.this.cacheBound = true;
                Radio118937.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio118937.this.audioCacheService.requestLoad("Radio118937_cache.dat");
                Radio118937.this.syncCache();
            }

            // Only the flag and cacheLoader are cleared here; audioCacheService keeps its
            // reference.
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio118937.this.cacheBound = false;
                Radio118937.this.cacheLoader = null;
            }
        };
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareIconEnabled = true;
        this.timeBlinkOn = false;
        // Each tick flips the time text between visible and invisible. timeBlinkOn starts false,
        // so the first tick hides the text and the second shows it again. The Paused state starts
        // the blinker; Preparing, Playing and Stopped stop it and force the text visible.
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Radio118937.this.timeView != null) {
                    Radio118937.this.timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio118937.this.timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        this.handler = new Handler();
        // Updates the seek bar and time text from the service position and reposts itself every
        // 1000 ms while the service reports playing, so the loop ends on its own once playback
        // stops. A position of -1 means none is known and shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio118937.this.audioService != null) {
                    if (Radio118937.this.seekBar != null) {
                        final int position = Radio118937.this.audioService.getPosition();
                        if (position != -1) {
                            Radio118937.this.seekBar.setProgress(position);
                            Radio118937.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio118937.this.seekBar.setProgress(position);
                            Radio118937.this.setTimeText("0:00");
                        }
                        if (Radio118937.this.audioService.isPlaying()) {
                            Radio118937.this.seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Radio118937.this.audioService.getPosition();
                        if (position != -1) {
                            Radio118937.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio118937.this.setTimeText("0:00");
                        }
                        // Without a seek bar the next tick is posted on the time view instead.
                        if (Radio118937.this.audioService.isPlaying()) {
                            Radio118937.this.timeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.rotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets
     * joined by ", " with empty parts left out, then the URL. Example: title "Song", artist
     * "Band", year "1999" and URL "u" give "Song (Band, 1999) u". With no title only the URL is
     * used. With neither, or with a null item, the result is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasArtist) {
                            titleWithDetails = titleWithDetails + ", " + artist;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                // Only a remote item gets its URI appended; a local item shares just its title
                // with the bracketed details.
                if (audioItem.isRemote()) {
                    text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string; empty text stays empty so
        // callers can substitute the station name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Produces "radio_event": "Radio" lower-cased to "radio", followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes; from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns true when no TelephonyManager is available or the reported phone type is anything
     * other than PHONE_TYPE_NONE. The ringtone menu entry and the ringtone branch of setAsSound
     * depend on this result.
     */
    private boolean isWifiOnlyDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Does nothing until onCreate has created the layout manager. It stores the first fully
     * visible row, or 0 when none is fully visible (the lookup returns -1), plus the list's player
     * state name and current index when a list exists, in this activity's private preferences;
     * commit writes synchronously, and updateListAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a list that isSameAs this screen's list; the
     * broadcast receivers, the prev and next buttons and the play/pause visibility use it to tell
     * whether current playback belongs to this list.
     */
    private boolean isCurrentPlaylistLoaded() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * When the menu item does not exist yet, the request is remembered in refreshSpinning for
     * onCreateOptionsMenu; otherwise the item's action view is expanded at once and the flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        this.refreshSpinning = (this.refreshItem == null);
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Works with or without the menu item and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Refreshes title, time and buttons only when the service holds this list. The title is
     * written only while titleView is null, which playTrack and onStop arrange, so routine
     * refreshes leave the title alone. A playing service also starts the progressUpdater loop one
     * second later.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isCurrentPlaylistLoaded()) {
                if (this.audioService.hasTrack()) {
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        format = TimeFormatter.format(position);
                    }
                    else {
                        format = "0:00";
                    }
                    this.setTimeText(format);
                    if (this.audioService.isPlaying() && this.timeView != null) {
                        this.timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.setTimeText("0:00");
                }
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * color == -1 derives the control colour from the toolbar theme's primary colour; any other
     * value is used as given. If the theme attribute does not resolve (0), the previous colour is
     * kept. accentColor starts equal to the control colour and is tinted only when the theme
     * resolves.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalColor);
        }
        // Play, pause and stop images are tinted with SRC_IN, which keeps each image's shape and
        // replaces its colour; the title and time text take the same colour. A view missing from
        // the controls layout is skipped.
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.normalColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the track and soundType the sound type (1, 2 or 4, the values getSoundTypeName
     * accepts). External storage must be mounted. Live streams are refused, and a ringtone (1) is
     * refused when isWifiOnlyDevice() is false. Otherwise SetRingtoneService does the work. Every
     * refusal shows a long toast.
     */
    private void setAsSound(final int index, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses the
        // request with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isWifiOnlyDevice() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work goes to SetRingtoneService with the item, the playlist's folder
                        // and the sound type; its RINGTONE_SET and ERROR broadcasts are what
                        // SetRingtoneReceiver listens for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index current in the local list first, then looks the item up through the adapter
     * rather than the list, so without an adapter nothing plays. The service gets this list and a
     * play intent through startService, which keeps it running independent of the binding; if not
     * yet bound, the same intent is used to bind and the connection callback refreshes the UI.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(currentIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing titleView makes the next updatePlaybackUi write the new track's title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the time view up on first use and caches it; when the layout has no such view the text
     * is dropped.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored before the view check so the text is kept even when no title view
        // exists.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Maps a sound type to its display name for messages; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing is true and the
     * service holds this list, play otherwise. Example: the service playing some other list still
     * shows play here.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean playingThisList = playing && this.isCurrentPlaylistLoaded();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisList) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by its which argument;
     * the cancel listener handles a dismissal that presses no button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * requestCode is the permission request code (1 ringtone, 2 notification, 3 alarm) and
     * trackIndex is the track index. Both are stored first because the answer arrives later in
     * onRequestPermissionsResult, which needs the track. If the permission is already granted, the
     * code is mapped to sound type 1, 2 or 4 and the sound is set at once.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the system request waits for the user's OK and then reads the
            // request code back from the field; Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio118937.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio118937.this.pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio118937.this.pendingPermissionRequest = -1;
                                Radio118937.this.pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                Radio118937.this.pendingPermissionRequest = -1;
                                Radio118937.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio118937.this.pendingPermissionRequest = -1;
                        Radio118937.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with the same code, and that
            // handler reads the track from pendingPermissionTrack.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        else {
            // Example: request code 3 (alarm) becomes sound type 4, so setAsSound names the alarm
            // sound in any refusal. An unknown code clears the pending state and does nothing.
            int soundType = 0;
            switch (requestCode) {
                case 2: {
                    soundType = 2;
                    break;
                }
                case 3: {
                    soundType = 4;
                    break;
                }
                case 1: {
                    soundType = 1;
                    break;
                }
                default: {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionTrack = -1;
                    return;
                }
            }
            this.setAsSound(trackIndex, soundType);
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * First step for a sound when the app cannot write system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues into the storage permission step with the stored code and track; Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + "com.renlavik.radiopetrecere2016"));
                        Radio118937.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio118937.this.pendingPermissionRequest = -1;
                        Radio118937.this.pendingPermissionTrack = -1;
                        break;
                    }
                    default: {
                        Radio118937.this.pendingPermissionRequest = -1;
                        Radio118937.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio118937.this.pendingPermissionRequest = -1;
                Radio118937.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * True for any non-null URL other than the last one whose stats failed. Example: after a
     * failure on URL u, hasNewHtml(u) is false while hasNewHtml(v) is true.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text shows nothing. The single Toast is reused with new text, so repeated
     * messages go through one toast object.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Preferences file opened by fixed name, holding PLAYLIST_MODE and REPEAT_MODE; unlike
     * getPreferences, used for the scroll position, any code opening the same name sees these
     * values.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this screen's list, then from the service, then falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this list and to the service's list, which may be the same object,
     * persists its name and shows the message if one is given; the options menu passes null to
     * stay silent. shuffleMode must not be null, since name() is called on it.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through its setter, the local list
     * through its field, then the name is persisted. repeatMode must not be null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds an empty list descriptor (path, source, modes, owner class) and publishes it through
     * the static setLoadedPlaylist before sending EXPAND with the four resource arrays, the JSON
     * file name and a request to save afterwards. The answer is PLAYLIST_EXPANDED or an ERROR
     * carrying ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio118937_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio118937/radio_playlist_499202_389039_118937";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio118937_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118937_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118937_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118937_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118937_track_types);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118937_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Publishes the current list through the same static hand-off before sending SAVE, naming the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.action.SAVE", null, this, Radio118937_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118937_playlist.json");
        Radio118937_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(final Playlist playlist) {
        // Without a service or a list nothing happens.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this screen's own instance, the index is shared
                // and only the player state needs copying.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A service holding an unrelated list keeps it; this list is not handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URI. Example: a current item at index 4 in the service's
                    // list and at index 5 in the new list yields 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An item missing from the new list yields -1, which fails isValidIndex, so
                    // the new list keeps its own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the UI show what the service is doing with the new list.
                playlist.playerState = this.audioService.getPlayerState();
            }
            // A service that had no list at all also receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.radio = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Attaches the adapter or refreshes it, restores the saved scroll position, then consumes the
     * one-shot autoplay request if the service is connected. Playback starts only when the service
     * reports isStopped(), or isPaused() while holding a different list, so a paused session of
     * this same list is left alone.
     */
    private void updateListAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this class as click and context-menu listener
        // and the station's row layout; later calls only swap its list.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio118937));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Each list change starts a fresh cache sync, cancelling one still running.
        this.syncCache();
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scroll position stored by savePlaybackState; 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service, both autoplay requests stay pending for the connection
        // callback.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playOnStart) {
                    return;
                }
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.playOnStart = false;
        }
    }

    /**
     * Clears the fetch state, then on the handler removes the progress dialog and opens the info
     * dialog (id 2). Listener stats are used only when non-null and not the instance
     * ListenerStats.empty() returns, a reference comparison; then the stream title is added after
     * a blank line and a stats block is built with one value per line. Artist, album and year are
     * reset to empty, so the dialog shows title, stats and the item's description.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio118937.this.removeDialog(3);
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (listenerStats.getStreamTitle().length() > 0) {
                            Radio118937.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerStats.getStreamTitle();
                        }
                        else {
                            Radio118937.this.trackInfoTitle = audioItem.title;
                        }
                        Radio118937.this.trackInfoShoutcast = new StringBuilder().append(Radio118937.this.getString((listenerStats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(Radio118937.this.getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners)).append(lineSeparator).append(Radio118937.this.getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)).append(lineSeparator).append(Radio118937.this.getString(R.string.metadata_max_listeners, listenerStats.maxListeners)).append(lineSeparator).append(Radio118937.this.getString(R.string.metadata_bitrate, listenerStats.bitrate)).toString();
                    }
                    else {
                        Radio118937.this.trackInfoTitle = audioItem.title;
                        Radio118937.this.trackInfoShoutcast = "";
                    }
                    Radio118937.this.trackInfoArtist = "";
                    Radio118937.this.trackInfoAlbum = "";
                    Radio118937.this.trackInfoYear = "";
                    Radio118937.this.trackInfoDescription = audioItem.description;
                    Radio118937.this.trackInfoScrollY = 0;
                    Radio118937.this.showingTrackInfo = true;
                    Radio118937.this.showDialog(2);
                    Radio118937.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager; 86400000 ms is 24 h.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh
     * expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.action.LOAD", null, this, Radio118937_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118937_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track index, which onContextItemSelected reads back. The info entry
     * needs a non-null item; the sound entries need their flags, and the ringtone entry also needs
     * isWifiOnlyDevice.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isWifiOnlyDevice()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio118937_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio118937.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * grant now exists and both pending values are set, the flow continues to the storage
     * permission step; if the grant is still missing the request is dropped. Every result also
     * goes to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play needs a bound service. It hands over this list and asks the service to play the
            // list's current index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
            else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When the service holds this list, the service moves to the previous track;
                // otherwise only the local list's cursor moves and the rows redraw, with no
                // playback change.
                if (this.isCurrentPlaylistLoaded()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as the previous button: the service advances when it holds this list,
                // otherwise only the local cursor advances.
                if (this.isCurrentPlaylistLoaded()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
                // either way.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The group id picks the action and the item id is the track index. Item id -1 and unknown
        // groups go to super; a known group whose conditions fail still reaches the final return
        // true, so the event counts as consumed.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // A sound action needs its menu flag. With settings write access it goes straight
                // to the storage permission step; otherwise the write-settings request comes first
                // and onActivityResult continues from there.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Share text for the chosen row; when it comes out empty, the station
                            // name is shared instead.
                            String nowPlayingText = this.buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 to 19 are the cache and playback actions for a single track.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download-then-play: a play intent for this track, carrying the list id,
                        // the manager action prefix, the title and a PendingIntent that reloads
                        // the saved playlist file, is wrapped in a PendingIntent and given to the
                        // cache service as the download's autoplay intent. Each PendingIntent
                        // takes a fresh IdGenerator request code, so it is not matched with an
                        // earlier one.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118937_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio118937_PlaylistManager.createLoadIntent(this, "Radio118937_playlist.json");
                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Queues a download without playback; live streams and items that are not
                    // downloadable are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; no intent is sent when it is unbound.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups start the track through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause applies only when the service holds this list and the row is its current
                // track; group 17 uses the same test for stop.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Reset: the current track of a shared list has its player reset and its
                    // cached progress set to 0; any other track only has its progress set to 0,
                    // which needs the cache service. Rows redraw when something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Delete goes to the bound cache service, or as a DELETE intent when it is
                        // unbound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Steps run in order: inflate the control bar, wire buttons and list, restore saved state,
        // read the launch intent, decide autoplay, obtain the list, then set the volume stream,
        // the ad, the rotation and the colours. The list comes from a LOAD request for expandable
        // lists, from resource arrays otherwise, or, when the manager is already busy, from the
        // broadcast it sends later.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio118937_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean fromNotification = false;
        boolean fetchingTrackInfo = false;
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        // Keys match those written in onSaveInstanceState. A restored trackInfoItem means an info
        // fetch was running, which shortens the playlist age limit below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            fetchingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Missing extras give -1 and false, so a plain launch requests no specific track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored activity (non-null bundle) or a launch from a notification never plays the
        // first track on its own.
        this.playOnStart = bundle == null && !fromNotification;
        // When the manager is already loading or expanding, no new request is sent; the answer is
        // awaited through PlaylistManagerReceiver.
        if (!Radio118937_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio118937_track_types, R.array.Radio118937_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 ms (24 h), or 0 when the track info dialog was showing
                // or its fetch was running.
                final long maxAgeMillis = (this.showingTrackInfo || fetchingTrackInfo) ? 0 : 86400000L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio118937/radio_playlist_499202_389039_118937";
                final Playlist.PlaylistBuilder filledBuilder = playlistBuilder.fromResources(this, R.array.Radio118937_track_files, R.array.Radio118937_track_titles, R.array.Radio118937_track_descriptions, R.array.Radio118937_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = this.getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.updateListAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags; a restored one keeps the saved values.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio118937_track_types, R.array.Radio118937_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio118937_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read from the default display.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 is the spinner shown while that info is fetched.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio118937.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio118937.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    // Cancel aborts a running fetch and removes the dialog, so the next
                    // showDialog(3) builds it again.
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio118937.this.trackInfoTask != null) {
                            Radio118937.this.trackInfoTask.cancel(true);
                            Radio118937.this.trackInfoTask = null;
                            Radio118937.this.trackInfoItem = null;
                            Radio118937.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share action is pinned to the toolbar with its icon when shareIconEnabled is set,
        // and removed otherwise.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareIconEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // starts now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the bindings themselves were
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll position and playback state are saved before the list is expanded again.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used unless it equals the no_track string,
                // with the URI of a remote current item appended; otherwise the local list's
                // current item; otherwise the station name. Example: text "Song" with remote URI u
                // gives the listening_to text for "Song", a space, then u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Both shuffle items leave handled false, so super also receives them after the
                // mode changes.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop counts as handled even without a service.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll position and playback state on every pause, so a later updateListAdapter can
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2 it fills the title and the optional sections from the trackInfo fields; for
     * dialog 3 it starts the fetch that ends in showTrackInfo.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown together when its
                // value is non-empty and hidden together otherwise; album, year, stats and
                // description follow the same pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the text has been laid out and
                            // the scroll view knows its content height.
                            scrollView.post((Runnable)new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio118937.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3 && this.trackInfoItem != null) {
            // Live streams fetch listener stats unless this URL failed last time, in which case
            // the dialog opens at once with empty stats.
            if (this.trackInfoItem.type.isLiveStream()) {
                if (this.hasNewHtml(this.trackInfoItem.uri)) {
                    final AudioItem item = this.trackInfoItem;
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new RemoteInfoTask.Listener() {
                        @Override
                        public final void onStatsFailed() {
                            // Recording the failed URL makes hasNewHtml false for it on the next
                            // request.
                            Radio118937.this.lastBadHtml = item.uri;
                            final Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    Radio118937.this.showTrackInfo(item, (ListenerStats)null);
                                }
                            };
                            if (Radio118937.this.handler != null) {
                                Radio118937.this.handler.post(runnable);
                            }
                        }

                        @Override
                        public final void onStatsLoaded(final ListenerStats listenerStats) {
                            // Results are posted through the handler, and showTrackInfo posts its
                            // UI work once more.
                            final Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    Radio118937.this.showTrackInfo(item, listenerStats);
                                }
                            };
                            if (Radio118937.this.handler != null) {
                                Radio118937.this.handler.post(runnable);
                            }
                        }
                    });
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { item.uri });
                }
                else {
                    this.showTrackInfo(this.trackInfoItem, ListenerStats.empty());
                }
            }
            else {
                final AudioItem item = this.trackInfoItem;
                // Both outcomes open the dialog without listener stats.
                final TrackInfoTask.Listener trackInfoTaskCallback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoFailed() {
                        Radio118937.this.showTrackInfo(item, (ListenerStats)null);
                    }

                    @Override
                    public final void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        Radio118937.this.showTrackInfo(item, (ListenerStats)null);
                    }
                };
                // Assets are opened from the app's assets, prefixed with the playlist folder when
                // one is set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoTaskCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String assetPath = item.uri;
                        if (this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                            assetPath = this.playlist.folder + "/" + assetPath;
                        }
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post((Runnable)new Runnable() {
                                @Override
                                public final void run() {
                                    final String name = (item.title != null) ? item.title : item.uri;
                                    Toast.makeText(Radio118937.this, Radio118937.this.getString(2131296872, name), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskCallback);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 with no item to fetch is removed again and a toast is shown.
            if (this.handler != null) {
                this.handler.post((Runnable)new Runnable() {
                    @Override
                    public final void run() {
                        Radio118937.this.removeDialog(3);
                        Toast.makeText(Radio118937.this, 2131296511, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Element 0 must be
     * PERMISSION_GRANTED. An empty result array means the request was interrupted, and nothing is
     * set. The pending fields are cleared whatever the outcome.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            default: {
                // Other request codes go to super; the pending fields are cleared either way.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only expandable lists react. The manager's stored status decides: EXPANDED expands the list
     * again, SAVED reloads it with a 24 h age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Radio118937_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. The description scroll offset is read live from the dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding uses the START action with player type 3 and is skipped while a bind is pending or
     * done. Each receiver is registered only when its field is null, matching onStop, which
     * unregisters and nulls it. The final updatePlaybackUi acts only if the service connection
     * already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and the
            // next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Order: save the list, cancel the cache sync, unbind both services, unregister the receivers,
     * forget cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio118937_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next use look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * swatchColor == -1 means no controls colour. textColor is passed on, and there -1 means use
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.controlsColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts only while the service holds this list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio118937.this.isCurrentPlaylistLoaded()) {
                return;
            }
            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is null or not a PlayerState name, so the
                // service must send a valid name with every STATE_CHANGED.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the service's title, the pause button and a steady zeroed
                    // time before audio starts.
                    case Preparing: {
                        if (Radio118937.this.audioService != null) {
                            Radio118937.this.setTrackTitle(Radio118937.this.audioService.getNowPlayingText());
                        }
                        Radio118937.this.updatePlayButtons(true);
                        if (Radio118937.this.blinkTimer != null && Radio118937.this.timeView != null) {
                            Radio118937.this.blinkTimer.stop();
                            Radio118937.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio118937.this.seekBar != null) {
                            Radio118937.this.seekBar.setProgress(0);
                        }
                        Radio118937.this.setTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        Radio118937.this.updatePlayButtons(false);
                        if (Radio118937.this.blinkTimer != null) {
                            Radio118937.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also starts the progress loop, then
                    // stops the blinking.
                    case Playing: {
                        Radio118937.this.updatePlaybackUi();
                        Radio118937.this.updatePlayButtons(true);
                        if (Radio118937.this.blinkTimer != null && Radio118937.this.timeView != null) {
                            Radio118937.this.blinkTimer.stop();
                            Radio118937.this.timeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Stopped zeroes the bar and time, shows play, stops blinking, and blanks the
                    // title unless it already reads no_track.
                    case Stopped: {
                        if (Radio118937.this.seekBar == null) {
                            Radio118937.this.seekBar = (SeekBar)Radio118937.this.findViewById(R.id.seekbar);
                        }
                        if (Radio118937.this.seekBar != null) {
                            Radio118937.this.seekBar.setProgress(0);
                        }
                        Radio118937.this.setTimeText("0:00");
                        Radio118937.this.updatePlayButtons(false);
                        if (Radio118937.this.blinkTimer != null && Radio118937.this.timeView != null) {
                            Radio118937.this.blinkTimer.stop();
                            Radio118937.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio118937.this.statusText != null && !Radio118937.this.statusText.equals(Radio118937.this.getString(R.string.no_track))) {
                            Radio118937.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after each state change so the adapter reads the new state.
                final RecyclerView.Adapter adapter = Radio118937.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio118937.this.seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    Radio118937.this.seekBar.setProgress(seekPosition);
                    Radio118937.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    Radio118937.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                String title;
                // Example: text "X" while playing shows "X"; while stopped with a current title
                // other than no_track it shows an empty title; empty or missing text shows the
                // no_track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    title = nowPlayingText;
                    if (Radio118937.this.audioService != null && Radio118937.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        title = nowPlayingText;
                        if (Radio118937.this.statusText != null) {
                            title = nowPlayingText;
                            if (!Radio118937.this.statusText.equals(Radio118937.this.getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                else {
                    title = Radio118937.this.getString(R.string.no_track);
                }
                Radio118937.this.setTrackTitle(title);
            }
            else if (!"com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action) && "com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio118937.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's broadcasts into list updates for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceTakesList and the shuffle mode are read before this.playlist is replaced,
                // so they compare with and inherit from the old list.
                final boolean serviceTakesList = Radio118937.this.audioService != null && (Radio118937.this.audioService.getPlaylist() == null || Radio118937.this.audioService.getPlaylist().isSameAs(Radio118937.this.playlist));
                final Playlist.ShuffleMode playlistMode = Radio118937.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio118937_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio118937.this.playlist = loadedPlaylist;
                    // Repeat is reset to OFF on each load while the shuffle mode carries over.
                    Radio118937.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio118937.this.playlist.shuffleMode = playlistMode;
                    // Order: carry the service's current track into the new list, show it, save
                    // it, then hand it to the service when the service had no list or held the old
                    // one.
                    Radio118937.this.syncServicePlaylist(Radio118937.this.playlist);
                    Radio118937.this.updateListAdapter();
                    Radio118937.this.savePlaylist();
                    if (serviceTakesList) {
                        Radio118937.this.audioService.setPlaylist(Radio118937.this.playlist);
                        Radio118937.this.audioService.playerType = 3;
                    }
                    Radio118937.this.updatePlaybackUi();
                    // A paused service restarts the blinking, as on connect.
                    if (Radio118937.this.audioService != null && Radio118937.this.isCurrentPlaylistLoaded() && Radio118937.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio118937.this.blinkTimer != null) {
                        Radio118937.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expand.
                Radio118937.this.expandPlaylist();
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except the save, which the expand request already asked
                // for; the spinner stops even when no list came back.
                final boolean serviceTakesList = Radio118937.this.audioService != null && (Radio118937.this.audioService.getPlaylist() == null || Radio118937.this.audioService.getPlaylist().isSameAs(Radio118937.this.playlist));
                final Playlist.ShuffleMode playlistMode = Radio118937.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio118937_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio118937.this.playlist = loadedPlaylist;
                    Radio118937.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio118937.this.playlist.shuffleMode = playlistMode;
                    Radio118937.this.syncServicePlaylist(Radio118937.this.playlist);
                    Radio118937.this.updateListAdapter();
                    if (serviceTakesList) {
                        Radio118937.this.audioService.setPlaylist(Radio118937.this.playlist);
                        Radio118937.this.audioService.playerType = 3;
                    }
                }
                Radio118937.this.stopRefreshAnimation();
            }
            else if (!"com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renlavik.radiopetrecere2016.Radio118937.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for names outside PlaylistStatus. ERROR_EXPANDING stops the
                    // spinner; loading and saving errors change nothing here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio118937.this.stopRefreshAnimation();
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

    /**
     * Reconciles the cache service's entry for each track with the files on disk and with the
     * service's playback, off the UI thread, and returns whether anything changed so onPostExecute
     * can redraw the rows. radio must be set before execute, as syncCache does; the loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; its playlist, audioCacheService and audioService fields are read from
         * the background thread.
         */
        Radio118937 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.radio.playlist;
            final AudioCacheService cache = this.radio.audioCacheService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                // wifi decides whether files may stay marked cached; online decides whether queued
                // downloads are sent again.
                final boolean wifi = NetworkState.isWifi();
                final boolean online = NetworkState.isDownloadAllowed();
                if (this.radio.audioService != null) {
                    final boolean playingThisList = playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the lists differ, playingThisList is false. Every PLAYING or STREAMING
                    // entry is then stopped and no entry is marked current.
                    final AudioItem currentItem = playingThisList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean matches = item.matches(currentItem);
                            if (cache.hasItem(url)) {
                                final CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry loses its cached flag when not on Wi-Fi, when
                                    // it has no file name, or when its file no longer exists.
                                    if (!wifi || cache == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cache.getFilePath(cacheItem.fileName)).exists()) {
                                        cache.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when on Wi-Fi with its
                                    // file present, and otherwise drops back to NONE.
                                    if (wifi && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getFilePath(cacheItem.fileName)).exists()) {
                                        cache.setCached(url, true);
                                    }
                                    else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are enqueued again only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one becomes STOPPED.
                                    if (!playingThisList || !matches) {
                                        cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state its entry is
                            // left as it is. This also runs for a current track the cache had no
                            // entry for.
                            if (playingThisList && matches) {
                                CacheItem.CacheState currentState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, currentState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached and downloaded reconciliation runs; no
                    // playback marks change.
                    final int size = playlist.size();
                    for (int j = 0; j < size; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (cache.hasItem(url)) {
                                final CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!wifi || cache == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cache.getFilePath(cacheItem.fileName)).exists()) {
                                        cache.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getFilePath(cacheItem.fileName)).exists()) {
                                        cache.setCached(url, true);
                                    }
                                    else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.radio.playlist != null) {
                final AudioCacheService cacheService = this.radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled pass does not redraw, and an unchanged pass skips the redraw.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
