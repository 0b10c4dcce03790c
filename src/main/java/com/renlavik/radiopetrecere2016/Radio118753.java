/*
 * Drives a screen that lists the tracks of a radio playlist, plays them through a bound
 * AudioService and manages per-track downloads through a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks Radio118753_PlaylistManager to load or expand
 * it; the manager answers by local broadcast, and PlaylistManagerReceiver swaps in the new list,
 * syncs it with the service and refreshes the RecyclerView adapter. onStart binds both services
 * and registers three local receivers, and onStop releases them. Player broadcasts update the play
 * and pause buttons, the title, the elapsed time, and a blinking time label while paused, and a
 * CacheSyncTask reconciles cache records with files on disk off the main thread. Context menu
 * choices set a track as a ringtone, notification or alarm sound after the settings and storage
 * permission steps; they can also share a track, control its download, or show a track info dialog
 * filled by background metadata tasks.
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

public class Radio118753 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static helper shared by every instance of this screen; isParentReachable delegates to its
     * isReachable check with the key "material".
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is set when showTrackInfo
     * or the metadata listener opens the dialog, cleared by that dialog's OK and cancel listeners,
     * and carried across recreation under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Minus one means not chosen yet; onCreate then takes the StationNames default, and both share
     * actions use it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * Replaced by applyThemeColors, which onCreate calls with -1; it tints the play, pause and
     * stop icons and the title and time labels.
     */
    private int themeColor = -536870913;
    /**
     * Derived in applyThemeColors from the toolbar theme, which is given themeColor to work from.
     */
    private int accentColor = -536870913;
    /**
     * Last toolbar swatch color, applied as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Tracks the AudioCacheService binding: taken from bindService's return value in onStart, set
     * again on connect, and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so these broadcasts stay within the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass is kept here: syncCache cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored by a scrollTo that onPrepareDialog posts to
     * the scroll view.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text shown by dialog 2. They are filled by showTrackInfo or the
     * metadata listener, saved in onSaveInstanceState under matching keys and read back in
     * onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is still being fetched while progress dialog 3 is up. It is cleared when
     * the fetch finishes, fails or is cancelled, and is saved as "GettingTrackInfo" so that a
     * recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose listener stats failed to load; isNewHtml compares against
     * it so that stream is not fetched again. Being volatile, a write made on one thread is seen
     * by others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist resources allow expansion by Radio118753_PlaylistManager; it decides
     * whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the framework asks for a retained non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action item from the options menu. It is null before the menu is created or when the
     * menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run. When the menu item is not yet available,
     * showRefreshSpinner only sets this flag, and onCreateOptionsMenu replays it. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on this screen. The service may hold this same object or an equal copy;
     * isSameAs decides whether the two count as one list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistLoader;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept so it can be saved, restored and compared with the
     * no_track string.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Request code of the pending set-as-sound flow: 1 for ringtone, 2 for notification, 3 for
     * alarm, or -1 when none is pending. Together with pendingTrackIndex it survives the trip to
     * the system settings screen and the permission dialog.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row of the pending set-as-sound flow, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Bound audio service, taken from the binder in playerConnection and dropped in onDestroy;
     * playback calls check it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast; created on first use.
     */
    private Toast toast = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindingRequested = false;
    /**
     * The three sound flags gate the matching context menu entries and their actions; all three
     * start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the per-track Share context entry, while showShareAction keeps or removes the toolbar
     * Share item.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Bound cache service, or null while unbound; download actions fall back to starting the
     * service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Toggles the elapsed time label between visible and invisible on each tick.
     * onPlayerStateChanged starts it for Paused and stops it for every other state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                // blinkVisible holds the visibility for this tick and then flips, so the label
                // alternates.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility for the blinker's next tick; it starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper argument posts to the thread that built the activity,
     * which is the main thread. The track info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time from the service position, then posts itself again
     * after 1000 ms while the service reports playing. Once playback stops it is not rescheduled,
     * so updatePlaybackUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        final int delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        final int delay = 1000;
                        currentTimeView.postDelayed(this, delay);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * "AutoPlayTrack" extra; -1 means none. It is cleared after the first attempt, whether or not
     * that attempt played.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to AudioService. On connect it records the service and redraws the playback
     * controls. It then resumes blinking for a paused track of this list, reconciles the two
     * playlists and tries any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and the code below checks the result
            // of get() for null.
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            audioService = binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                boolean paused = (audioService.getPlayerState() == AudioService.PlayerState.Paused);
                if (paused) {
                    startBlinking();
                }
            }

            // If the service already holds an equal, non-empty list, this screen adopts the
            // service's object so that both share the current index and state. If the service has
            // no list or an empty one, it is given this screen's list. A different non-empty list
            // is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    boolean isSame = playlist.isSameAs(p);
                    if (isSame) {
                        playlist = p;
                        // The service's player type is set to 3 here and at each other place this
                        // class hands a list to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // list. Example: if the service is paused on this very list, canAutoPlay is false
                // and the paused track is not restarted.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested row takes priority over the default start at row 0. Both requests
                // are consumed here even when canAutoPlay is false.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at its data file and asks
     * it to load this screen's cache file. It then runs a cache sync so the rows show download
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio118753_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the loader here ties its lifetime to the cache binding.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Lower-cases "Radio" in the default locale and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", no album, artist "Band" and no year give "Song (Band)"; adding album
     * "Live" gives "Song (Live, Band)". A shareable link is appended after a space. With no title
     * only the location is used. The result is wrapped in listening_to, and is empty when there is
     * nothing to show.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Details are joined with commas in the order album, artist, year. With all
                    // three the result is "Song (Live, Band, 1999)"; with only a year it is "Song
                    // (1999)".
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                label = title;
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * First stage of a set-as-sound request, used when the app may not write system settings. It
     * records the request and explains why in a dialog. On OK it opens the system's write-settings
     * screen with request code 50; onActivityResult then re-checks and continues with
     * setRingtoneWithPermission. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Must equal the code onActivityResult looks for, or the flow stops after the
                // settings screen.
                final int interceptResult = 50;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
                        startActivityForResult(intent, interceptResult);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second stage, which needs the storage write permission. Without it the permission is
     * requested, after a rationale dialog when the system asks for one. The request code is the
     * sound code 1 to 3, so onRequestPermissionsResult can tell which sound was wanted. With the
     * permission the sound is set at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before without choosing not to be asked again; an
            // explanation is then shown before the system prompt.
            boolean mustShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (mustShowRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds ringtoneType here, because
                                // only the negative and cancel paths reset it.
                                ActivityCompat.requestPermissions(Radio118753.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The pending fields stay set so that onRequestPermissionsResult can use
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // request codes 1..3 come from the context menu groups
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared so that no request is left pending once the sound has been handed to the
            // service.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service with the LOAD action, the playlist file name and the
     * maximum age. The manager replies by local broadcast: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.action.LOAD", null,
                this, Radio118753_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118753_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Handles a STATE_CHANGED broadcast, which AudioServiceReceiver passes on only while the
     * service holds this screen's list. The state name is parsed with Enum.valueOf, which throws
     * if the extra is missing or unknown. Each state then sets the buttons, blinking and progress,
     * and finally every row is redrawn.
     */
    private void onPlayerStateChanged(Intent intent) {
        String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
        int type = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);

        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
            // Preparing shows the pause button at once and resets the position to 0:00 before any
            // audio arrives.
            case Preparing:
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                stopBlinking();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                break;

            case Playing:
                // Playing refreshes the time and the progress loop through updatePlaybackUi before
                // the buttons are switched.
                updatePlaybackUi();

                updatePlayPauseButtons(true);
                stopBlinking();
                break;

            case Paused:
                // Paused shows the play button and starts blinking the time label; the position is
                // left as it was.
                updatePlayPauseButtons(false);
                startBlinking();
                break;

            case Stopped:
                resetProgress();
                updatePlayPauseButtons(false);
                stopBlinking();
                // The title is blanked unless it already reads no_track, so a stopped player keeps
                // that message but drops the previous track's title.
                if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
                break;
            default:
                break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stopping leaves the label visible even if the blinker last hid it; without the label view
     * the blinker is not stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again after onStop has dropped the reference, then shows position 0
     * and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. The sync task uses this to decide whether a cached flag may
     * stay.
     */
    private boolean hasCachedFile(String fileName) {
        AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its place. When the
     * service's list is a different object from this screen's list, the new list is handed over
     * only if it is equal to that list, and the current row is carried across. The old index is
     * kept when its item is still the one playing; otherwise the playing item is looked up in the
     * new list by item, then by uri. The player state is copied in every case that hands over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: if the old list is at index 2 and that row is still playing, index
                    // 2 is kept. If the service now plays an item that sits at row 5 of the new
                    // list, indexOf finds 5. If neither lookup finds it, the index is -1 and the
                    // new list's current index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Despite its name, this is true whenever the service's list counts as the same as this
     * screen's by isSameAs, whether the player is playing, paused or stopped. Many UI updates
     * below are limited to that case.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Brings the controls in line with the service when it holds this screen's list: the elapsed
     * time from the service position, the progress loop when playing, and the play or pause
     * button. The title is fetched only when titleView is null, which is how playTrackAt and
     * onStop force a refresh.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            boolean playing = isPlaylistPlaying();
            if (playing) {
                boolean started = audioService.hasTrack();
                if (started) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    playing = audioService.isPlaying();
                    if (playing) {
                        // The first update waits 1000 ms, and progressUpdater then keeps
                        // rescheduling itself.
                        if (currentTimeView != null) {
                            final int delay = 1000;
                            currentTimeView.postDelayed(progressUpdater, delay);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; null gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Finishes a live-stream info request: it drops the task and the pending item, then on the
     * handler closes the progress dialog, builds the text from the listener stats and opens dialog
     * 2. Artist, album and year are blanked because only stream stats are known here.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The stats are compared with ListenerStats.empty() by reference, not with
                    // equals.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a stream title, the dialog title becomes the item title, a blank
                        // line, then the stream title; otherwise it is just the item title.
                        trackInfoTitle = (stats.getStreamTitle().length() > 0
                                ? item.title + newLine + newLine + stats.getStreamTitle() : item.title);
                        // An online value of 0 counts as offline and any other value as online.
                        // The stats block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String activity = getString((stats.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        shoutcast = activity + newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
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
     * Applies a shuffle mode to this screen's list and to the service's list, which may be a
     * different object. It then stores the mode's name under PLAYLIST_MODE in the audio
     * preferences and shows a non-empty message as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, but the service receives the mode through its
     * setter and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Creates one Toast lazily, reuses it and replaces its text, so rapid calls update the same
     * toast; null or empty messages are ignored.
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
     * Shows exactly one of play and pause: pause only when useState is true and the service holds
     * this list. Passing false forces the play button whatever the service state, and each button
     * is looked up again while its reference is null.
     */
    private void updatePlayPauseButtons(boolean useState) {
        boolean playing = (useState && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the label is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up on first use; a call made before the layout has the view changes nothing.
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
     * Tints the controls. An argument of -1 means take the control color from the toolbar theme;
     * if that theme attribute is absent, themeColor keeps its earlier value. The accent color is
     * then derived from the toolbar theme, which is passed themeColor.
     */
    private void applyThemeColors(int themeColorIn) {
        if (themeColorIn == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColorIn = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = themeColorIn;
            }
        } else {
            themeColor = themeColorIn;
        }

        accentColor = themeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // The play, pause and stop buttons are tinted with SRC_IN, which paints themeColor over
        // each icon's opaque pixels and keeps its shape.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(themeColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a phone ringtone, that the device has telephony. Each
     * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(trackIndex);
                AudioItem item = (validIndex ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        String format = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone needs it.
                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;      // can't tell, assume yes
    }

    /**
     * Selects a row and starts it: it moves the list's current index, gives the list to the
     * service and sends a play intent for that row. Nothing is sent when the adapter has no item
     * at that row or the service reference is null. While serviceBound is false, the play intent
     * also serves as the bind intent, so connecting refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
            startService(intent);

            // Forgetting the title view makes the next updatePlaybackUi reload the title from the
            // service.
            titleView = null;

            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        final String event = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * Rebuilds the list from the resource arrays through Radio118753_PlaylistManager. A fresh
     * playlist, with this screen's path, shuffle mode and repeat OFF, is published through the
     * manager's static setCurrentPlaylist before the EXPAND intent starts; the intent names the
     * resource arrays and the file and asks for a save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio118753_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio118753/radio_playlist_499202_389039_118753";
        builder.source = (Playlist.PlaylistSource.AUTOMATIC);
        builder.shuffleMode = (getShuffleMode());
        builder.repeatMode = (Playlist.RepeatMode.OFF);
        builder.ownerClassName = (getClass().getName());

        Radio118753_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118753_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118753_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118753_track_descriptions);

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118753_track_types);

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118753_playlist.json");

        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when none is)
     * under listIndex, plus the list's player state and current index. refreshPlaylistView scrolls
     * back to listIndex. Nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * Takes the shuffle mode from this screen's list first, then from the service, and otherwise
     * uses SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Preferences file with a fixed name, where the shuffle and repeat modes are written.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", MODE_PRIVATE);
    }

    /**
     * If the menu exists, the refresh item's action view is expanded now; otherwise
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the menu exists, and clears the pending request in both
     * cases.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the current list through the manager's static setCurrentPlaylist, then starts the
     * SAVE action with the playlist file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.action.SAVE", null,
                this, Radio118753_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118753_playlist.json");
        Radio118753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id selects the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share; onContextItemSelected decodes the same pairs. An invalid row gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop go to the service as intents
     * and do nothing while it is unbound. Previous and next drive the service only when it holds
     * this list; otherwise they just move this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the list's current row; without a list, row 0 is
                    // requested.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String event = getEventName();
                    final String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Acts as a toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list the cycle
                // starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs a context menu choice, where the item id is the row position and the group id the
     * action. Group 6 starts the track info flow and the other groups are decoded in the switch.
     * Groups 1 to 3 start the two-stage set-as-sound flow, 4 shares, and 11 to 19 control the
     * download and playback of that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // Labelled so that the inner switch can leave both switches with break groups and
                // reach the final return true. A plain break inside the inner switch instead runs
                // the code after that switch, which also returns true.
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // On Android 6.0 and later the app must first be allowed to modify
                            // system settings; without that, the request goes through the system
                            // settings screen first.
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            boolean didSomething = false;
                            if (playlist != null) {
                                AudioItem t = playlist.getItem(position);
                                if (t != null) {
                                    // The share text comes from getNowPlayingLabel; an empty label
                                    // falls back to listening to the station name.
                                    String text = getNowPlayingLabel(t);

                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    didSomething = true;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // The send intent is started only when an item was found; otherwise an
                            // error toast has already been shown.
                            if (didSomething) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem t = playlist.getItem(position);
                                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, since a matching PendingIntent with the
                                        // same code would be reused with its old extras.
                                        int alarmId = IdGenerator.next();

                                        Playlist playlistInfo = playlist;
                                        String title = t.title;
                                        // Play intent handed to the download as its auto-play
                                        // intent. It names the row, the playlist id, the manager's
                                        // action prefix and, when present, the title.
                                        final Intent notifyIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", position);
                                        notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);

                                        if (playlistInfo != null) {
                                            notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", playlistInfo.id);
                                        }
                                        notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio118753_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
                                        }
                                        // Also carries a PendingIntent for loading the saved
                                        // playlist file.
                                        final Intent loadIntent = Radio118753_PlaylistManager.createLoadIntent(this, "Radio118753_playlist.json");
                                        notifyIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, alarmId, notifyIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly; otherwise a DOWNLOAD intent
                                            // starts the service with the same uri and auto-play
                                            // intent.
                                            if (cacheService != null) {
                                                cacheService.download(t.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            final Intent intent1 = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent1.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", t.uri);
                                            intent1.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                                            intent1.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent1);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a download without auto-play for a downloadable item that is
                            // not a live stream.
                            case 12:
                                if (playlist != null) {
                                    AudioItem t = playlist.getItem(position);
                                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(t.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", t.uri);
                                        intent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem t = playlist.getItem(position);
                                    if (t != null) {
                                        cacheService.cancelDownload(t.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both ids simply play the row.
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Pause and stop apply only when the service holds this list and the
                            // row is its current track.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            // When the service holds this list and the row is its current track,
                            // the player is reset. Whenever the cache service is bound, the saved
                            // progress for the row's uri is set to 0. The rows are redrawn when
                            // either of these happened.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPlayer();
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(position), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the row's download, either directly or through a DELETE
                            // intent when the cache service is unbound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem t = playlist.getItem(position);
                                    if (t != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteDownload(t.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", t.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(item);
                        }
                        final String event = getEventName();
                        final String label = getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    boolean isHttp = t.type.isLiveStream();
                    pendingTrackInfoItem = t;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio118753_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: it inflates the control bar into its stub, wires play, pause
     * and stop, prepares the list and restores saved state. It then reads the auto-play extras and
     * starts loading or building the playlist, and finally sets ads, the volume stream, the
     * rotation and the theme colors. The services are bound later, in onStart, so the list may be
     * ready before the service is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio118753_activity_title);

        // The stub is given the radio control layout before inflation; if inflation returns
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of assigning a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The adapter is created later by refreshPlaylistView once a playlist exists;
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        // true while the track info dialog is shown or its data is still being fetched
        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, key for key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A fetch that was still under way counts as showing track info for the load
                // below.
                showingTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An explicit auto-play row may come from the launching intent, and a launch marked
            // fromNotification suppresses the default auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // from its saved file. The file is accepted if no older than 86,400,000 ms (24 h), or with
        // a max age of 0 while track info was showing. Otherwise the list is built straight from
        // the resource arrays.
        if (!Radio118753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio118753_track_types, R.array.Radio118753_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio118753/radio_playlist_499202_389039_118753";
                builder = builder.fromResources(this, R.array.Radio118753_track_files,
                        R.array.Radio118753_track_titles, R.array.Radio118753_track_descriptions,
                        R.array.Radio118753_track_types);
                builder.source = (Playlist.PlaylistSource.AUTOMATIC);
                builder.shuffleMode = (getShuffleMode());
                builder.repeatMode = (Playlist.RepeatMode.OFF);
                builder.ownerClassName = (getClass().getName());

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch works out expandability itself; after
            // recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio118753_track_types, R.array.Radio118753_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, the spinner is shown and the result arrives
            // through PlaylistManagerReceiver.
            final boolean expanding = Radio118753_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // An argument of -1 takes the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Only records that an instance is being retained; the superclass value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service with a START intent and binds the cache service. It then registers
     * the three local receivers and redraws the controls. bindingRequested stops a second bind
     * while the first is still connecting, and each receiver is registered only after onStop has
     * cleared it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindingRequested) {
                bindingRequested = true;
                final Intent startIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null,
                        Radio118753.this, AudioService.class);
                startIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so that onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Below Android 6.0, writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, and the sync task is cancelled. Both services are unbound and the receivers
     * unregistered. Cached view references are dropped so they are looked up again, and the
     * spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean pendingAction = Radio118753_PlaylistManager.isSavingOrExpanding(this);
            if (!pendingAction) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and both the pending item and the service reference are
        // dropped before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called with the toolbar swatch, where -1 means no swatch and the controls keep their
     * background. The text color, which may itself be -1, becomes the new tint through
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads the list and the services through this field from its background thread.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current list. It creates the adapter on first use or passes it the new list,
     * re-runs the cache sync and scrolls to the row saved by savePlaybackState. It then applies
     * pending auto-play the same way the player connection does. Without a playlist or a service,
     * auto-play waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        boolean newAdapter = adapter == null;
        if (newAdapter) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio118753);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter pa = (PlaylistAdapter) adapter;
                pa.setPlaylist(playlist);
            }
        }

        syncCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playAtIndex = (autoPlayTrackIndex >= 0);
            if (playAtIndex) {
                final Playlist p = audioService.getPlaylist();
                final boolean isSame = playlist.isSameAs(p);
                // Example: a service paused on another list gives true, so the requested row
                // starts; a service paused on this list gives false, and the row is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                final Playlist p = audioService.getPlaylist();
                final boolean isSame = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items; a spinner request made
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem((R.id.share));
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem((R.id.refresh));
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs options menu commands; items not marked processed fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving first stores the scroll row that refreshPlaylistView restores once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                final String event2 = getEventName();
                final String label2 = getActivityTitleForAnalytics();
                processed = true;
                break;
            // On this screen this item only reports that there is no current track.
            case R.id.goto_current_track:
                final Toast toast;

                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                processed = true;
                break;

            case R.id.share:
                String text = "";
                // Without a service track, the text comes from the list's current item through
                // getNowPlayingLabel. With one, it is listening_to around the service text (unless
                // that text is no_track), plus the item's uri for a remote item. Example: text "X"
                // with a remote uri u gives the listening_to text for "X", a space, then u.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        final String title = getNowPlayingLabel(playlist.getCurrentItem());
                        if (title != null && title.length() > 0) {
                            text = title;
                        }
                    }
                } else {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            // The shuffle items leave processed false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a list exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }

        return (processed ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Second half of setRingtoneWithPermission: request codes 1 to 3 are the sound types and
     * pendingTrackIndex is the row. A grant sets that sound, and a denial does nothing. Both
     * pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns from the system write-settings screen opened with code 50. The result code is not
     * used; instead the permission is checked again. If granted, the stored request continues with
     * the storage permission stage; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int interceptResult = 50;
        if (requestCode == interceptResult) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to an expandable list, the ad is refreshed and the list is handled by manager
     * status. EXPANDED expands again, and SAVED reloads the file with a 24-hour limit: 24 × 60 ×
     * 60 × 1000 = 86,400,000 ms. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio118753_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long millisecs = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(millisecs);
            }
        }
    }

    /**
     * Saves the scroll row and playback position before the screen is left, then resets
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is read from the live
     * dialog only while it is showing; otherwise the key is not written, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills dialogs before each show. For dialog 2, each section (artist, album, year, listener
     * stats, description) shows its heading, line and text only when its text is non-empty. For
     * dialog 3, it starts the matching background fetch for pendingTrackInfoItem, and the progress
     * dialog stays up until a callback removes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    tv.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when a description exists, in a
                        // runnable posted to the scroll view so it runs after the text change is
                        // processed.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem track = pendingTrackInfoItem;
            // Without an item, the progress dialog is removed on a posted runnable and an error
            // toast is shown.
            if (track == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio118753.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            final AudioItem finalTrack = track;
            // Live streams get listener stats instead of tag metadata. A stream whose last stats
            // fetch failed is shown at once with empty stats.
            if (track.type.isLiveStream()) {
                boolean isNewHtml = isNewHtml(track.uri);
                if (isNewHtml) {
                    pendingTrackInfoItem = track;
                    RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                        @Override
                        public void onStatsLoaded(ListenerStats stats) {
                            showTrackInfo(finalTrack, stats);
                        }

                        @Override
                        public void onStatsFailed() {
                            // Remembering the failed uri makes the next request for it skip the
                            // fetch.
                            lastBadHtml = finalTrack.uri;
                            showTrackInfo(finalTrack, ListenerStats.empty());
                        }
                    };
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                } else {
                    showTrackInfo(track, ListenerStats.empty());
                }
                return;
            }
            // Other tracks are read for title, album, artist and year; a missing title falls back
            // to the item's own.
            pendingTrackInfoItem = track;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    trackInfoTitle = (title != null && title.length() > 0 ? title : finalTrack.title);
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }

                @Override
                public void onTrackInfoFailed() {
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio118753.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            // Bundled assets are opened from the app package, under the playlist folder when it
            // has one; other uris are read by StreamInfoTask.
            if (track.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(listener);
                trackInfoTask = task;
                try {
                    String fileName = track.uri;
                    String folder = playlist.folder;
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder uses the uri alone.
                    String filePath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio118753.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                return;
            }
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{track.uri});
        }
    }

    /**
     * Creates dialog 2, whose view is kept in trackInfoView for onPrepareDialog, and dialog 3, an
     * indeterminate progress dialog. Closing dialog 2 by OK or cancel clears showingTrackInfo, and
     * cancelling dialog 3 cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);
                return builder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached progress dialog, so the next request
                        // builds a fresh one; nothing is done when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; onReceive
     * compares the action names and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player
     * on a background thread. It returns a Boolean that tells onPostExecute whether the rows need
     * redrawing. syncCache creates one instance per call and sets the activity field before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio118753 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The list and the cache service are read once at the start; each loop checks
            // isCancelled on every row, so a cancelled pass stops early.
            final Playlist p = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            boolean changed = false;
            if (p != null && cache != null) {
                // Cached files count only on Wi-Fi, and queued downloads may resume only when
                // NetworkState allows downloads.
                boolean cachesAllowed = NetworkState.isWifi();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Live play states apply only when the service holds this list; otherwise
                    // AudioItem.empty() is used as the current track.
                    final boolean playingCurrentTrackList = p.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingCurrentTrackList) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    final int trackCount = p.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem trackInfo = p.getItem(i);
                        if (trackInfo == null) {
                            continue;
                        }
                        final String urlString = trackInfo.uri;
                        final boolean trackIsCurrent = trackInfo.matches(currentTrack);

                        if (cache.hasItem(urlString)) {
                            final CacheItem cacheInfo = cache.getCacheItem(urlString);

                            if (cacheInfo.cached) {
                                // A cached flag stays only when on Wi-Fi with the file present;
                                // for example, a cached row whose file is gone is uncached and
                                // counts as a change.
                                if (!(cachesAllowed && activity.hasCachedFile(cacheInfo.fileName))) {
                                    cache.setCached(urlString, false);
                                    changed = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canStayCached = cachesAllowed && activity.hasCachedFile(cacheInfo.fileName);
                                if (canStayCached) {
                                    cache.setCached(urlString, true);
                                } else {
                                    cache.setStatus(urlString, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState existingState = cacheInfo.state;
                            // Queued rows are enqueued again when downloads are allowed, but only
                            // for downloadable items that are not live streams.
                            if (downloadsAllowed && existingState == CacheItem.CacheState.QUEUED) {
                                if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                    cache.enqueueDownload(trackInfo.uri);
                                }
                            } else if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentTrackList || !trackIsCurrent)) {
                                cache.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (!playingCurrentTrackList || !trackIsCurrent) {
                            continue;
                        }

                        CacheItem.CacheState newState;
                        // The current row takes STREAMING or PLAYING while audio plays and PAUSED
                        // while paused; a stopped player leaves it unchanged.
                        if (activity.audioService.isPlaying()) {
                            newState = (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        cache.setStatus(urlString, newState);
                        changed = true;
                    }
                } else {
                    // Without a player, only the cached flags are checked and no play states are
                    // touched.
                    final int trackCount = p.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem trackInfo = p.getItem(i);
                        if (trackInfo == null) {
                            continue;
                        }

                        final String urlString = trackInfo.uri;
                        if (cache.hasItem(urlString)) {
                            final CacheItem cacheInfo = cache.getCacheItem(urlString);

                            if (cacheInfo.cached) {
                                boolean canStayCached = cachesAllowed && activity.hasCachedFile(cacheInfo.fileName);
                                if (canStayCached) {
                                    continue;
                                }
                                cache.setCached(urlString, false);
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canStayCached = cachesAllowed && activity.hasCachedFile(cacheInfo.fileName);
                                if (canStayCached) {
                                    cache.setCached(urlString, true);
                                } else {
                                    cache.setStatus(urlString, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so the raw AsyncTask can return it as an Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and redraws the rows only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces this screen's
     * list, with repeat reset to OFF and the current shuffle mode kept, and is synced with the
     * service and shown. A missing saved file triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced, so it compares the service's list with
                // the old one; a service with no list also counts.
                boolean playerRunning = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playerRunning = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Radio118753_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may already hand the list over; playerRunning hands it over
                    // again when the service had no list or the old one.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is saved back to its file straight away, while an expanded one
                    // is covered by the save-after-expanding flag of the expand intent.
                    savePlaylist();
                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores blinking when the service is paused on this list.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerRunning = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playerRunning = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Radio118753_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's broadcasts and ignores every one of them unless the service
     * holds this screen's list, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean playing = isPlaylistPlaying();
            if (!playing) {
                return;
            }
            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                onPlayerStateChanged(intent);
            } else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                // A position change moves the seek bar and time label to the sent position, or to
                // 0 when the extra is missing.
                final String EXTRA_SEEK_POSITION = "com.renlavik.radiopetrecere2016.extra.SEEK_POSITION";
                if (seekBar != null) {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text from a stopped player is
                // blanked unless the title already reads no_track, matching the Stopped handling
                // in onPlayerStateChanged.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                final String errorString = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }
}
