/*
 * Drives one radio station screen: a track list, play, pause and stop controls, a now-playing
 * title and time, and a track info dialog, all backed by a bound AudioService and
 * AudioCacheService. onCreate either builds the playlist at once from resource arrays or asks
 * Radio118754_PlaylistManager to load or expand it, and PlaylistManagerReceiver later installs the
 * result and hands it to the service. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes each of these, so bindings and registrations live only
 * between start and stop. Player broadcasts update the buttons, title and time only while the
 * service is playing this screen's own playlist, as isPlayingOwnPlaylist decides. Context menu
 * choices lead to ringtone setting behind two permission steps, sharing, cache actions and a
 * two-dialog track info flow, while CacheSyncTask reconciles cache entries on a background thread.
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
 * Serves as its own click listener for the play, pause and stop buttons wired in onCreate, and as
 * the PlaylistAdapter's item-click and context-menu listener, so list taps and long-press menus
 * all land in methods of this class. State is split between this activity's playlist field and the
 * playlist held by AudioService, and most UI updates first check that the two match.
 */
public class Radio118754 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Colors
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string before blanking the title.
     */
    private String statusText;

    // Service bindings
    private AudioService audioService;
    /**
     * Non-null exactly while registered with mLocalBroadcastManager: onStart registers only when
     * it is null, and onStop unregisters it and sets it back to null, so a second onStart cannot
     * register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; cleared in
     * onStop and onServiceDisconnected. onStop unbinds only while it is true, so a bind that
     * returned false is never unbound.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop. Callers check it and, where an
     * action must still happen, fall back to starting AudioCacheService with an explicit intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured from the live scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while the progress dialog (id 3) is fetching info for this item. It is saved
     * as the "GettingTrackInfo" parcelable, so after recreation onPrepareDialog can start the
     * fetch again; showTrackInfo and a cancelled fetch clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats lookup failed; isNewHtml compares against it so that
     * stream is not queried again, and it survives recreation under the key "LastBad7Html".
     * Declared volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is managed by Radio118754_PlaylistManager through
     * Radio118754_playlist.json rather than built directly from resource arrays. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a bound service
     * consumes it, starting track 0 if the player is free.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // Control objects
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable in onCreate,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be visible: set by showTrackInfo,
     * cleared by the dialog's OK and cancel handlers, and saved across recreation so onCreate can
     * tell a dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected finds the service holding a playlist
     * that compares as the same, this field points at the service's own instance, so index and
     * mode changes made through either side affect one object.
     */
    private Playlist playlist;
    private CacheLoader metadataLoader;
    /**
     * These view fields are looked up lazily with findViewById and cached. onStop sets seekBar and
     * trackTitleView back to null so they are found again on the next start; playTrack also nulls
     * trackTitleView, which makes updateNowPlaying rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station has not been looked up yet; onCreate fills it in.
     */
    int stationId = -1;

    // Context Menu
    private int ringtoneRequestType = -1;
    /**
     * Together with ringtoneRequestType, holds a ringtone request while permission dialogs or the
     * system settings screen are open. A value of -1 in either means nothing is pending, and every
     * outcome path (grant, denial, cancel, direct set) puts both back to -1.
     */
    private int ringtoneItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeSecondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; serviceBinding covers
     * the gap between bindService and the connection, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Context Menu options
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled above, these flags decide which context menu entries
     * onCreateContextMenu adds, and onContextItemSelected checks them again before acting. With
     * these values only the track info and share entries are added.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Options Menu options
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick gives the time text; flipped after every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    // Flag set to start playback when this activity starts
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the
     * service's and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isTimeTextEnabled();
            updateNowPlaying();
            // Resumes the blinking time text when the service is paused on this screen's playlist.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // Three cases: the service has a non-empty playlist that compares as ours, so ours is
            // replaced by the service's instance and the adapter is pointed at it; the service has
            // an unrelated non-empty playlist, which is left alone; or the service has no playlist
            // or an empty one, so it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // Autoplay may start only when the player is stopped, or is paused on some other
                // playlist; a track paused on this playlist is not restarted. Example: paused on
                // another station's list gives true, paused on this list gives false.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track from the launching intent takes precedence over the default
                // first track. Both flags are cleared even when playback was not allowed, so
                // refreshPlaylistView cannot start it later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // No explicit track: a fresh launch plays track 0, again only if canAutoPlay
                // allows it.
                if (autoPlayPending) {
                    // Always play first track if no specific track requested
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, which holds the per-URI cache state that the sync task and
     * the cache menu actions work on.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at its working file and asks it to load this station's
            // cache file before syncCache reads entries for the playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio118754_cache.dat");
            syncCache();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection clears the flag so the next onStart binds again; audioCacheService
            // itself is not cleared here.
            cacheBound = false;
            metadataLoader = null;
            isCacheEnabled();
        }
    };

    // Title blinker task
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the time text between visible and invisible; stopTitleBlink stops
            // the blinker and forces it back to VISIBLE, since a tick may have left it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Progress updater task
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself after 1000 ms only while the service reports playing, so the chain
            // ends on its own after pause or stop. A position of -1 means the service has none and
            // the text shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the chain continues
                // through currentTimeView's queue.
                isTimeTextEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Joins the non-empty fields in brackets after the title, separated by ", ". Examples: title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)". Album "B" with year "1999" gives
     * "Song (B, 1999)". Year alone gives "Song (1999)". The URL is appended after a space when the
     * item shows it. With no title the URL is used alone. The result is wrapped in the
     * listening_to string, and is empty when there is nothing to show.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder nowPlaying;
        String str = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemName = itemName + " (";
                    if (hasArtist) {
                        itemName = itemName + artist;
                        // Artist and album together give both, e.g. title "Song", artist "A",
                        // album "B", year "1999" gives "Song (A, B, 1999)".
                        if (hasAlbum) {
                            itemName = itemName + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = new StringBuilder();
                            nowPlaying.append(itemName);
                            nowPlaying.append(", ");
                            itemName = nowPlaying.append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            nowPlaying = new StringBuilder();
                            nowPlaying.append(itemName);
                            itemName = nowPlaying.append(year).toString();
                        }
                    } else {
                        itemName = itemName + album;
                        if (hasYear) {
                            nowPlaying = new StringBuilder();
                            nowPlaying.append(itemName);
                            nowPlaying.append(", ");
                            itemName = nowPlaying.append(year).toString();
                        }
                    }
                    itemName = itemName + ")";
                }
                str = item.isRemote() ? (itemName.length() > 0 ? itemName + " " : itemName) + item.uri : itemName;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        // getString fills the listening_to format with the built text; callers treat an empty
        // return as nothing to share and substitute the station name.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Sets a sound once write-settings access is known to be granted: it stores the pending
     * request, then sets the sound at once if storage writing is already allowed, or asks for that
     * permission, first through an explanation dialog when the system says one should be shown.
     * typeFlag is the menu flag 1, 2 or 3 and doubles as the permission request code.
     */
    private void requestRingtonePermission(int typeFlag, int position) {
        this.ringtoneRequestType = typeFlag;
        this.ringtoneItemIndex = position;
        // A result other than 0 (PERMISSION_GRANTED) means writing to external storage is not yet
        // allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // With a rationale due, the request moves to the positive button of an explanation
            // dialog; the negative button and cancelling drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                ringtoneRequestType = -1;
                                ringtoneItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored flag is the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 line up with the menu
                                // flags and find the item through ringtoneItemIndex.
                                ActivityCompat.requestPermissions(Radio118754.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneRequestType);
                                return;
                            default:
                                ringtoneRequestType = -1;
                                ringtoneItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        ringtoneRequestType = -1;
                        ringtoneItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, typeFlag);
            return;
        }
        // Permission already held: flag 1 sets type 1, flag 2 type 2, and flag 3 type 4, which
        // getRingtoneTypeName names the alarm sound. Example: the alarm entry on row 5 calls
        // setRingtone(5, 4). Any other flag does nothing.
        switch (typeFlag) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        // The request finished within this call, so nothing stays pending.
        this.ringtoneRequestType = -1;
        this.ringtoneItemIndex = -1;
    }

    /**
     * Asks Radio118754_PlaylistManager to load the playlist from Radio118754_playlist.json,
     * passing maxAge in milliseconds as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0.
     * The outcome reaches PlaylistManagerReceiver through the LOADED and NOT_LOADED broadcasts it
     * registers for.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.action.LOAD", null,
                this, Radio118754_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118754_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track info flow, reached from every fetch listener and fallback. Clearing
     * trackInfoTask and trackInfoItem first means a later cancel or onSaveInstanceState no longer
     * sees a fetch in progress. The dialog work is posted to uiHandler, so it runs on that
     * handler's thread whichever thread called this.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The order matters: the progress dialog is removed, the text fields are
                    // filled, the scroll offset is reset and showingTrackInfo is set before
                    // showDialog, because onPrepareDialog reads all of these when it fills dialog
                    // 2.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's, which may be the same
     * object, then stores it under "PLAYLIST_MODE" as the enum constant name, e.g. "SHUFFLE". A
     * toast shows only for a non-empty message; the options menu passes null and the shuffle
     * indicator passes text.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern for repeat: the service is told through setRepeatMode, this screen's playlist
     * field is set directly, and the mode is stored under "REPEAT_MODE" as its name, e.g.
     * "ALL_TRACKS".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the fields onPrepareDialog shows. Stats count as present only when they are not the
     * very object ListenerStats.empty() returns, a reference comparison. Artist, album and year
     * are always reset to empty strings, so those three sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, a blank line and the
            // stream title; an empty stream title leaves just the item title.
            trackInfoTitle = stats.getStreamTitle().length() > 0
                    ? item.title + newLine + newLine + stats.getStreamTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // from a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and touches outside, so every way of closing the dialog reaches
     * one of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. isPlaying counts only when the service is on this
     * screen's playlist, so playback started from another screen leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingNow = isPlaying && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * Reads the field once into a local, so the null check and the call use the same reference;
     * CacheSyncTask calls this from its background thread while onStop may clear the field. False
     * for an unbound service or a null or empty name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI other than the last one whose stats lookup failed. Example: after
     * stream U fails, U gives false and its info dialog opens without a new request, until a
     * different stream V fails and replaces lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * On API 23 and later a sound can be set only with the write-settings grant, which the system
     * settings screen gives. This stores the pending request and, on the positive button, opens
     * that screen for this package with request code 50; onActivityResult picks the request up
     * again.
     */
    private void requestWriteSettingsPermission(int typeFlag, int position) {
        this.ringtoneRequestType = typeFlag;
        this.ringtoneItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        ringtoneRequestType = -1;
                        ringtoneItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        ringtoneRequestType = -1;
                        ringtoneItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                ringtoneRequestType = -1;
                ringtoneItemIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist; a service with no playlist
        // simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this screen's current playlist object, no index
                // search is needed and only the player state is copied. Otherwise a service
                // playing unrelated content is left alone by the return below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Recovers the service's current track in the loaded list: the service
                    // playlist's own index is used when its item matches the service's current
                    // item, otherwise the current item is looked up in the loaded list by item and
                    // then by URI. Example: index 4 no longer matching, with the current item
                    // found at 6 in the loaded list, gives 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range for the loaded list leaves the loaded
                    // list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the live player state into the loaded list before it replaces the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Lazily creates the shared toast with empty text, then sets and shows each non-empty message
     * on it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    /**
     * A color of -1 means derive from the toolbar theme: the themed context's control color is
     * used when the attribute resolves, otherwise themeColor keeps its current value. The
     * secondary color starts equal to themeColor and becomes the theme's accent when available.
     * Only themeColor is applied, as a SRC_IN tint on the play, pause and stop icons and as the
     * text color of the title and time.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeSecondaryColor = themeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each ending in a toast on failure: external storage mounted, a
     * playlist present, a valid item at position, not a live stream, and for type 1 a phone
     * service. On success SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone type here, as getRingtoneTypeName shows; without a
                    // phone radio only notification and alarm sounds can be set.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view once and caches it; skips silently when the layout has none.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves this screen's playlist to position and proceeds only if the adapter has an item there
     * and the service object exists. The service gets the playlist with auto start off and a play
     * intent carrying TRACK_INDEX. trackTitleView is nulled because updateNowPlaying writes the
     * title only while that field is null.
     */
    private void playTrack(int position) {
        // Update the index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Bind to the player service if not yet bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even if the view is
     * not found.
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

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * A playlist installed by PlaylistManagerReceiver always gets this repeat mode.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to the name used in toasts: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so callers pass the type (1, 2 or
     * 4), not the menu flag 3.
     */
    private String getRingtoneTypeName(int typeFlag) {
        int resId;
        if (typeFlag != 4) {
            switch (typeFlag) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + typeFlag);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays (files, titles,
     * descriptions, types) and save it to Radio118754_playlist.json afterwards. A playlist shell
     * with path, source, current play order, repeat OFF and this class as owner is registered as
     * the manager's current playlist before the service starts. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio118754_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio118754/radio_playlist_499202_389039_118754";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio118754_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio118754_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio118754_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio118754_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio118754_track_types);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118754_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Installs the current playlist in the list: the first call creates the adapter, later calls
     * swap the playlist in. It then starts a cache sync, scrolls to the row savePlaybackState
     * stored as "listIndex", and, if the service object exists, consumes a pending autoplay under
     * the same rule as onServiceConnected. With no service yet, the pending flags wait for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Set the list adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio118754));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // Restore list position
        SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
        if (playerPrefs != null) {
            int listIndex = playerPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start playback if pending
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No autoplay request: leave without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position lives separately
     * in getPreferences(MODE_PRIVATE), which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: this screen's playlist, then the service's shuffle mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (-1). With a playlist it also stores the player state name and current index. commit writes
     * synchronously, so the values are on disk when this returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Gate used across the screen: the service exists, this screen has a playlist, and the two
     * playlists compare as the same.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (M) no such grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as missing; when no TelephonyManager is returned the device is
     * treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not ready yet, start once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar when the layout has one and resets the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears the pending flag, so a menu created later does not start an animation that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is on this screen's playlist. With a track it shows the position,
     * or "0:00" for -1, and starts the one-second progress chain while playing; the title is
     * written only when trackTitleView is null, as it is after onStop or playTrack.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers this screen's playlist as the manager's current one and asks it to save to
     * Radio118754_playlist.json; PLAYLIST_SAVED and errors come back to PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.action.SAVE", null,
                this, Radio118754_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118754_playlist.json");
        Radio118754_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list position;
     * onContextItemSelected decodes both. Group 6 (track info) is added only for a non-null item,
     * and group 1 (ringtone) only where a phone service exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio118754_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, it moves on to the storage permission
     * step; otherwise the pending request is dropped. Example: alarm flag 3 on row 2 resumes as
     * requestRingtonePermission(3, 2).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneRequestType != -1 && ringtoneItemIndex != -1) {
                    requestRingtonePermission(ringtoneRequestType, ringtoneItemIndex);
                }
            } else {
                ringtoneRequestType = -1;
                ringtoneItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist; pause and stop only forward the action. With no service
     * object these three do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, without starting
                // playback. No playlist gives an error toast.
                if (id == R.id.prev) {
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
                // getPlayOrder and announces the new state.
                if (id == R.id.indicator_shuffle) {
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a playlist
                // without a mode counts as OFF.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu, and an id of -1 goes straight
     * to the superclass. Groups 1 to 4 and 6 come from this class's menu, groups 11 to 19 act on
     * the cache and the player, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean needUpdate = false;
                // Label on the outer switch: inside the nested switch, "break menuGroups" leaves
                // both and reaches the final return true, skipping the buildEventName and
                // getActivityTitleForAnalytics calls that a plain break from the nested switch
                // reaches.
                menuGroups:
                switch (groupId) {
                    // Sound entries pass through up to two grants. Example: alarm (group 3) on row
                    // 7, on API 23 without write-settings access, calls
                    // requestWriteSettingsPermission(3, 7); after the settings screen,
                    // onActivityResult calls requestRingtonePermission(3, 7), which ends in
                    // setRingtone(7, 4).
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemIndex);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the row's text from buildNowPlayingText, or listening_to with the
                        // station name when that text is empty. A missing playlist or item only
                        // shows a toast and falls to the break.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem sharedItem = playlist.getItem(itemIndex);
                                if (sharedItem != null) {
                                    String text = buildNowPlayingText(sharedItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(itemIndex);
                                    // Download-then-play for a downloadable, non-live item. The
                                    // play intent carries the track index, player type 3, the
                                    // playlist id, the manager's action prefix, the title when
                                    // present, and a PendingIntent that reloads
                                    // Radio118754_playlist.json. Each PendingIntent gets its own
                                    // IdGenerator request code, so the system does not treat them
                                    // as one PendingIntent.
                                    if (downloadItem != null && downloadItem.isDownloadable()
                                            && !downloadItem.type.isLiveStream()) {
                                        // Generate a request code for the pending intent
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = downloadItem.title;
                                        Intent playIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX",
                                                itemIndex);
                                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio118754_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio118754_PlaylistManager.createLoadIntent(this,
                                                "Radio118754_playlist.json");
                                        playIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        // Finally wrap the prepared play intent
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        // The bound cache service takes the download directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                        // play PendingIntent starts it. Both paths break to the
                                        // shared ending.
                                        if (pendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(downloadItem.uri, false, true,
                                                        pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI",
                                                    downloadItem.uri);
                                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Queues a download without autoplay, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false; live streams and items that are not
                            // downloadable are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(itemIndex);
                                    if (downloadItem != null && downloadItem.isDownloadable()
                                            && !downloadItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(downloadItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI",
                                                downloadItem.uri);
                                        downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs the bound cache service; without it nothing is sent
                            // and the menu is still consumed.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem downloadItem = playlist.getItem(itemIndex);
                                    if (downloadItem != null) {
                                        audioCacheService.cancelDownload(downloadItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups simply play the row.
                            case 14:
                            case 15:
                                playTrack(itemIndex);
                                break;
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of this screen's playlist in the service; otherwise the menu is
                            // consumed without effect.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // For this activity's own current track, playback is cleared before
                            // the URL's cache progress is set to 0. "return true" is reached only
                            // when the adapter exists to refresh the rows.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPlayer();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                        }
                                        needUpdate = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                        needUpdate = true;
                                    }
                                    if (needUpdate) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletes the cached download, directly or through a DELETE intent to
                            // AudioCacheService.
                            case 19:
                                if (playlist != null) {
                                    AudioItem cachedItem = playlist.getItem(itemIndex);
                                    if (cachedItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteDownload(cachedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI",
                                                cachedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem infoItem = playlist.getItem(itemIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    trackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Set-up order: controls stub, buttons, list, station id, saved state, launch extras, playlist
     * route, then volume stream, ad, display rotation and theme colors. The list must exist before
     * a playlist is installed, because refreshPlaylistView uses recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio118754_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces the stub with the radio_controls layout; NO_ID leaves the inflated root
            // with its own id. If inflation gives no view, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Playback Controls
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only while still -1, so the default station id is fetched once per instance.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        boolean notPending = false;
        boolean showingInfo;
        // Restore state if available
        if (savedInstanceState != null) {
            // showingInfo is true when either the info dialog was open or a fetch was still
            // running (GettingTrackInfo present); it selects a max age of 0 below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on the view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        // Get any parameters from our starter
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is pending only on a fresh start (no saved state) not launched from a
        // notification; a recreated activity or a notification tap never autoplays the first
        // track.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : notPending;
        // When the manager is idle the route is chosen here: an expandable list is loaded from
        // JSON and arrives later through PlaylistManagerReceiver, otherwise the list is built from
        // the resource arrays and shown at once.
        if (!Radio118754_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio118754_track_types,
                    R.array.Radio118754_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh start: 86400000 ms (24 hours). Recreated while the info dialog was showing
                // or loading: 0.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio118754/radio_playlist_499202_389039_118754";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio118754_track_files,
                        R.array.Radio118754_track_titles,
                        R.array.Radio118754_track_descriptions,
                        R.array.Radio118754_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // In a new instance audioService is still null here, so any pending autoplay waits
                // for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio118754_track_types,
                        R.array.Radio118754_track_files);
            }
            if (Radio118754_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info loads. Each is created once and refilled in onPrepareDialog; removeDialog discards one
     * so the next showDialog creates it again. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch and forgets the item, so
                // recreation will not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * Share is shown as an action when room allows, or removed when shareMenuVisible is false. The
     * refresh item is kept only when needRefreshAction is set, and a refresh animation requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops an unfinished info fetch and drops the item and service references before the activity
     * goes.
     */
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

    /**
     * Handled items return true at the end and unhandled ones go to the superclass. The shuffle
     * items change the order but still report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Text preference: the service's now-playing text, unless empty or equal to no_track,
            // wrapped in listening_to, plus the URI of a remote current item; otherwise the
            // playlist's current item through buildNowPlayingText; otherwise listening_to with the
            // station name. Example: no service track and current index -1 shares the station
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playlist state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream stats, description) shows its heading,
     * divider line and text only when its value is non-empty, and the title falls back to
     * track_has_no_title. Dialog 3: starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View castView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View castLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView castTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (castView != null) {
                        castView.setVisibility(View.VISIBLE);
                    }
                    if (castLineView != null) {
                        castLineView.setVisibility(View.VISIBLE);
                    }
                    if (castTextView != null) {
                        castTextView.setText(trackInfoShoutcast);
                        castTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (castView != null) {
                        castView.setVisibility(View.GONE);
                    }
                    if (castLineView != null) {
                        castLineView.setVisibility(View.GONE);
                    }
                    if (castTextView != null) {
                        castTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so scrollTo runs later from the scroll view's queue rather
                            // than during this call, after the description text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Three fetch routes, all ending in showTrackInfo: live streams ask RemoteInfoTask for
            // listener stats, assets are read through AssetMetadataTask, and other items through
            // StreamInfoTask. The item is held in a final local so the listeners keep it after the
            // field is cleared.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose stats lookup failed before skips the request. A failed lookup
                    // records its URI in lastBadHtml and still shows the dialog with empty stats.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatsFailed() {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Stream is known to give no usable metadata
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        // A file has no listener stats, and fillTrackInfo shows no tags.
                        showTrackInfo(item, ListenerStats.empty());
                    }

                    @Override
                    public void onTrackInfoFailed() {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI. Example:
                        // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item the progress dialog has nothing to wait for and is removed on the next
            // handler turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu flags stored by requestRingtonePermission; a grant (0)
     * sets the sound for ringtoneItemIndex with types 1, 2 and 4, and an empty result array counts
     * as denial. Other codes go to the superclass. The pending request is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(ringtoneItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(ringtoneItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(ringtoneItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneRequestType = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * For a manager-backed list, the manager's stored status picks the refresh: EXPANDED runs a
     * new expansion, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio118754_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate. The scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise none is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and player type 3, using serviceBinding to avoid a
     * second bind before the first connects. The cache bind records bindService's result, and each
     * receiver is registered only if not already present. audioService is nulled only in
     * onDestroy, so the final updateNowPlaying does nothing on a first start and on a restart uses
     * the reference kept from the earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Use local manager to prevent foreign apps from seeing our events
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding. The sync task
     * is cancelled before the cache service is unbound and its field nulled. Cached views are
     * forgotten so the next start finds them again, and the refresh animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio118754_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; color2 goes to
     * applyThemeColors, where -1 means derive the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color2);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the manager. For LOADED and EXPANDED, isOurPlayer is computed
     * before the playlist field is replaced, so it compares the service's list with the previous
     * one; a bound service with no playlist also counts as ours.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean isOurPlayer = false;
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isOurPlayer = true;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                // Read before the replacement, so the play order of the previous list carries
                // over, while repeat always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio118754_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list to the service unless the service holds
                    // unrelated content; then the rows are refreshed, the list is saved back, and
                    // a service that was on the old list is given this one again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isOurPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updateNowPlaying();
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A load that produced nothing falls back to building the list from resources through
            // expandPlaylist.
            if ("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same installation as LOADED but without saving, since the expand request already
            // asked for a save after expanding; then the refresh animation ends.
            if ("com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isOurPlayer = true;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio118754_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isOurPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // For ERROR broadcasts the STATUS extra names a PlaylistStatus constant, and valueOf
            // throws IllegalArgumentException for any other name. Only ERROR_EXPANDING has an
            // effect: it stops the refresh animation.
            if (!"com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renlavik.radiopetrecere2016.Radio118754.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    // Receive actions from the player service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is on this screen's playlist.
            String action = intent.getAction();
            // Only act on our events
            if (!isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant; valueOf throws
                // for any other value, including a missing extra. Preparing shows the service's
                // title, the pause button and zero progress; Stopped resets progress and blanks
                // the title unless it reads no_track; Playing restarts updateNowPlaying's progress
                // chain; Paused shows play and blinks the time. Rows are redrawn afterwards in
                // every case.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Applies a pushed position to the seek bar when there is one and always to the time
            // text; a missing SEEK_POSITION extra reads as 0.
            if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                isTimeTextEnabled();
                int seekPosition = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }
            // Empty or missing text shows no_track. Non-empty text is blanked while the player is
            // stopped and the title is not already no_track, so the title stays blank after a
            // stop.
            if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // ERROR broadcasts put their message in the title slot; TRACK_CHANGED, and an ERROR
            // with no message, change nothing here.
            if (!"com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                // Update UI to show the error
                String message = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the player and storage state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the background pass reads the activity's playlist and
         * both services through it.
         */
        Radio118754 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once at the start, so the pass keeps working on them
            // even if the fields change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService syncCacheService = activity.audioCacheService;
            AudioService syncAudioService = activity.audioService;
            boolean hasChanges = false;
            if (currentPlaylist != null && syncCacheService != null) {
                // Both network flags are read once per pass: keeping or marking entries as cached
                // needs Wi-Fi, and re-queueing downloads needs downloads to be allowed.
                boolean wifiConnected = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                if (syncAudioService != null) {
                    boolean serviceIsPlayingOurPlaylist = currentPlaylist.isSameAs(syncAudioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, and the per-item playing marks below also require
                    // serviceIsPlayingOurPlaylist.
                    AudioItem currentItem = serviceIsPlayingOurPlaylist ? syncAudioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    hasChanges = false;
                    // The loop checks isCancelled before each item, so a newer sync or onStop ends
                    // an old pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (syncCacheService.hasItem(uri)) {
                                CacheItem cacheItem = syncCacheService.getCacheItem(uri);
                                // Reconciliation rule: a cached entry stays cached only while on
                                // Wi-Fi with its file present. A downloaded entry that is not
                                // cached becomes cached under the same condition; otherwise it is
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        syncCacheService.setCached(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        syncCacheService.setCached(uri, true);
                                    } else {
                                        syncCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is enqueued again once downloads are allowed,
                                // skipping live streams and items that are not downloadable.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        syncCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlayingOurPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    syncCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state its mark is left alone.
                            // Example: the service paused on row 3 sets row 3's URI to PAUSED.
                            if (serviceIsPlayingOurPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (syncAudioService.isPlaying()) {
                                    if (syncAudioService.isStreaming()) {
                                        cacheService = syncCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = syncCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!syncAudioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = syncCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached/downloaded reconciliation runs. Queued
                    // downloads and playing marks are left as they are.
                    int count = currentPlaylist.size();
                    hasChanges = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (syncCacheService.hasItem(uri)) {
                                CacheItem cacheItem = syncCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    syncCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        syncCacheService.setCached(uri, true);
                                    } else {
                                        syncCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read the flag from the generic result.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
