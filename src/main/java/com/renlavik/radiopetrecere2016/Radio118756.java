/*
 * Drives a screen that lists the tracks of one radio playlist and controls playback through a
 * bound AudioService. onCreate either builds the list straight from resource arrays or asks
 * Radio118756_PlaylistManager to load a saved JSON copy. In the second case the manager's
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast later swaps in the new playlist and syncs it into
 * the service. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop unbinds both services and unregisters the receivers. Between those calls,
 * player state broadcasts, a one-second progress runnable and a background cache pass keep the
 * buttons, time text, seek bar and row states current. Context and options menu items play, pause,
 * download, share or set tracks as ringtone, notification or alarm sounds.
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
 * Passes itself to its own PlaylistAdapter as the click, row click and row context menu listener.
 * Row taps therefore land in onItemClick, and row menus land in onCreateContextMenu(ContextMenu,
 * int) further down.
 */
public class Radio118756 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with what the audio service is doing. It returns Boolean true when any record changed, so
     * onPostExecute redraws the list. syncCache cancels a running pass before starting a new one,
     * and onStop cancels it outright.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object params[]) {
            // Set whenever a cache record is rewritten; it becomes the task result that decides
            // whether the rows redraw.
            boolean changed = false;
            // playlist and cacheService are copied into locals so they stay fixed for the whole
            // pass even if onStop nulls the field; audioService, by contrast, is read from the
            // field each time.
            AudioCacheService cacheService = Radio118756.this.cacheService;
            Playlist playlist = Radio118756.this.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // pass returns false.
            if(playlist == null || cacheService == null) {
                if(playlist != null) {
                    AudioCacheService service = cacheService;
                }
            } else {
                // Read once per pass: networkAvailable is part of the test for whether a cached
                // file counts as present, and onWifi gates whether QUEUED items are handed to the
                // downloader.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                boolean onWifi = NetworkState.isWifi();
                // Without a bound audio service only the file checks run; the playback-state part
                // in the else branch needs the service.
                if(audioService == null) {
                    int count = playlist.size();
                    // isCancelled is checked before each item, so a pass replaced by syncCache or
                    // stopped in onStop ends early instead of finishing the whole list.
                    for(int i=0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            // Items the cache service holds no record for are skipped entirely.
                            if(cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked cached is demoted when its file cannot be
                                // confirmed. For example, a fileName of "a.mp3" whose path no
                                // longer exists turns cached to false.
                                if(cacheItem.cached) {
                                    // The file counts as present only when downloads are allowed,
                                    // the record has a non-empty file name, and the file at
                                    // getFilePath exists.
                                    boolean hasItem = networkAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!hasItem) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasItem = networkAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(hasItem) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // isPlaylist tells whether the service plays this same list; only then is the
                    // service's current item used, otherwise AudioItem.empty() is compared
                    // instead.
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int i=0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            // isCurrentItem marks the row that the service is on, used both to
                            // keep its PLAYING state and to write the live state below.
                            boolean isCurrentItem = item.matches(currentItem);
                            if(cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    boolean hasItem = networkAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!hasItem) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasItem = networkAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(hasItem) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi, QUEUED items that are downloadable and not live
                                // streams are handed to enqueueDownload; off Wi-Fi they simply
                                // stay queued for a later pass.
                                if(onWifi && state == CacheItem.CacheState.QUEUED) {
                                    boolean isDownloadable = item.isDownloadable();
                                    if(isDownloadable && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on takes STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other player state leaves the record as
                            // it is.
                            if(isPlaylist && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    AudioCacheService statusService;
                                    CacheItem.CacheState state;
                                    if(audioService.isStreaming()) {
                                        statusService = cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        statusService = cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    statusService.setStatus(uri, state);
                                    changed = true;
                                } else if(audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask works with Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass skips the redraw, and a pass that changed nothing leaves the
            // adapter alone.
            if(!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        PlaylistCacheTask() {}
    }

    /**
     * Handles local broadcasts from AudioService, registered in onStart. Every broadcast is
     * dropped unless the service is playing this activity's playlist, so progress of another
     * playlist never shows on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the player state as an enum name; valueOf throws if the extra
            // is missing or names no PlayerState.
            if("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                int type = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                case Stopped:
                    // The seek bar is looked up again here because onStop clears the field.
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // Stopping ends any pause blink and leaves the time text visible.
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it shows something other than the no_track
                    // text; a null statusText is also left alone.
                    if(statusText == null || statusText.equals(getString(R.string.no_track))) {
                        break;
                    }
                    setTrackTitle("");
                    break;
                // Preparing shows the new title and the pause button at once and resets the
                // position display to 0:00 before sound starts.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts the blinker, whose runnable toggles the time text's visibility on
                // each tick.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their play state markers follow the
                // player.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the unit TimeFormatter.format takes;
                // the seek bar is moved only once it has been looked up, but the time text is
                // always updated.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String posStr = TimeFormatter.format(pos);
                    setCurrentTimeText(posStr);
                } else {
                    int pos = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    String posStr = TimeFormatter.format(pos);
                    setCurrentTimeText(posStr);
                }
            } else if("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. When the player is already stopped and a
                // real title is showing, the incoming text is replaced by an empty title instead.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if(!"com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

        public AudioServiceReceiver() {}
    }

    /**
     * Builds the share text. It uses the title with an optional "(album, artist, year)" part, or
     * the uri when there is no title, and appends the uri for shareable items. Title "Intro" with
     * artist "Band" gives "Intro (Band)". The result is wrapped in the listening_to string, and is
     * empty when there is nothing to show.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if(audioItem != null) {
            String title = audioItem.title;
            // A missing title uses the bare uri with no details; when the uri is empty too, the
            // result stays empty.
            if(title == null || title.length() <= 0) {
                String track = audioItem.uri;
                if(track != null && track.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With all three parts, title "Intro", album "Live", artist "Band" and year "1999"
                // give "Intro (Live, Band, 1999)"; with only a year the same title gives "Intro
                // (1999)".
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if(hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if(hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if(hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if(hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if(hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Remote items also get their uri appended after a space.
                if(audioItem.isRemote()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the pending action in permissionRequestCode and permissionItemIndex, then either runs
     * it at once when storage write access is granted or asks for that permission. A rationale
     * dialog comes first when the platform says one is due. Request codes 1, 2 and 3 map to
     * ringtone types 1, 2 and 4 in setAsSound, and the answer is handled in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int contextMenuIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = contextMenuIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is not
        // held yet.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int button) {
                                // OK requests the permission with the stored code; Cancel or any
                                // other button forgets the pending action so a later result cannot
                                // act on it.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio118756.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        permissionRequestCode);
            }
        } else {
            // Permission already held: request code 3 (alarm) becomes ringtone type 4, matching
            // getRingtoneTypeName's cases; an unknown code does nothing.
            switch (requestCode) {
            case 1:
                setAsSound(contextMenuIndex, 1);
                break;
            case 2:
                setAsSound(contextMenuIndex, 2);
                break;
            case 3:
                setAsSound(contextMenuIndex, 4);
                break;
            }
            // The pending action is cleared once run, so a later permission result cannot replay
            // it.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void loadPlaylistFile(long callerMaxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist JSON; the result arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        // callerMaxAgeMillisecs travels as the MAX_AGE_MILLISECS extra; 86400000 ms, as used by
        // callers, is one day.
        Intent intent = new Intent(
                "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.LOAD",
                null, this, Radio118756_PlaylistManager.class);
        intent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                "Radio118756_playlist.json");
        intent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                callerMaxAgeMillisecs);
        startService(intent);
    }

    // UI

    void showTrackInfo(final AudioItem getTrackInfoItem, final ListenerStats stats) {
        // Runs when a track info lookup finishes. It clears the loader, then on the main thread
        // closes the progress dialog (id 3), fills the trackInfo fields and shows the info dialog
        // (id 2), whose onPrepareDialog reads those fields.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler
                .post(new Runnable() {
                    @Override
                    public final void run() {
                        String shoutcastInfo = "";
                        removeDialog(3);
                        // Stats count as valid only when non-null and not the object returned by
                        // ListenerStats.empty(), compared by reference.
                        boolean validStats = (stats != null && stats != ListenerStats.empty());
                        if (validStats) {
                            String lfs = System
                                    .getProperty("line.separator");
                            // A non-empty stream title is shown under the item title after a blank
                            // line: "Radio", two line separators, then "Song".
                            trackInfoTitle = stats.getStreamTitle()
                                    .length() <= 0 ? getTrackInfoItem.title
                                    : getTrackInfoItem.title
                                            + lfs
                                            + lfs
                                            + stats.getStreamTitle();
                            // Builds five lines: online or offline status, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate.
                            shoutcastInfo = getString(
                                            stats.online != 0 ? R.string.metadata_status_online
                                                    : R.string.metadata_status_offline)
                                    + lfs
                                    + getString(
                                                    R.string.metadata_current_listeners,
                                                    Integer.valueOf(stats.currentListeners),
                                                    Integer.valueOf(stats.uniqueListeners))
                                    + lfs
                                    + getString(
                                            R.string.metadata_peak_listeners,
                                            Integer.valueOf(stats.peakListeners))
                                    + lfs
                                    + getString(
                                            R.string.metadata_max_listeners,
                                            Integer.valueOf(stats.maxListeners))
                                    + lfs
                                    + getString(
                                            R.string.metadata_bitrate,
                                            Integer.valueOf(stats.bitrate));
                        } else {
                            trackInfoTitle = getTrackInfoItem.title;
                        }
                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are cleared so values from an earlier lookup are
                        // hidden by onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = getTrackInfoItem.description;
                        // Scroll resets to the top for a fresh lookup; onSaveInstanceState stores
                        // the live offset when the activity is recreated.
                        trackInfoScrollY = 0;
                        // showingTrackInfo tells onPrepareDialog to fill the dialog and
                        // onSaveInstanceState to keep it across recreation.
                        showingTrackInfo = true;
                        showDialog(2);
                        differsFromLastHtml(getTrackInfoItem.uri);
                    }
                });
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, persists
     * its enum name under PLAYLIST_MODE, then shows the given text as a toast. The options menu
     * passes null to skip the toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String string) {
        Playlist playlistOfAudioService;
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (audioService != null) {
            playlistOfAudioService = audioService.getPlaylist();
        } else {
            playlistOfAudioService = null;
        }
        if (playlistOfAudioService != null) {
            playlistOfAudioService.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk synchronously on the calling thread before returning.
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    /**
     * Same pattern for repeat mode, stored under REPEAT_MODE; the service is told through
     * setRepeatMode rather than by editing its playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. onPrepareDialog starts a remote
     * lookup only for such a uri and otherwise opens the dialog with empty stats.
     */
    private boolean differsFromLastHtml(String string) {
        if (string != null && !string.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    private void showPermissionDialog(String string,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button constant;
        // back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(
                this)
                .setMessage(string)
                .setPositiveButton(
                        android.R.string.ok,
                        onClickListener)
                .setNegativeButton(
                        android.R.string.cancel,
                        onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows one of play and pause: pause only when playing is true and the service plays this
        // playlist, play otherwise. The buttons are looked up lazily in case the controls were not
        // yet inflated.
        if(playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        int visibility;
        if(playButton != null) {
            if(playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        // A missing pause button just leaves the play button updated.
        if(pauseButton == null) {
            return;
        }
        if(playing) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        pauseButton.setVisibility(visibility);
    }

    private void ensureWriteSettings(int requestCode, int contextMenuIndex) {
        // Used when the app may not modify system settings. It records the pending action, then
        // offers to open the system screen that grants this package write-settings access.
        permissionRequestCode = requestCode;
        permissionItemIndex = contextMenuIndex;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int button) {
                        switch (button) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE.
                        case -1:
                            Intent intent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri
                                    .parse("package:com.renlavik.radiopetrecere2016"));
                            // the pending request is resumed in onActivityResult
                            startActivityForResult(intent, 50);
                            return;
                        case -2:
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void showToast(String toastText) {
        // Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
        // toasts; empty or null text shows nothing.
        if (toastText == null || toastText.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    private void applyThemeColors(int iconColor) {
        // Colours the play, pause and stop icons and the title and time text. iconColor -1 means
        // no colour was given, so the control colour of the toolbar theme is used when that
        // attribute resolves; otherwise textColor keeps its previous value. tintColor starts equal
        // to textColor and becomes the toolbar theme's accent colour when the theme exists.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = iconColor;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the colour.
            playView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int itemIndex, int actionType) {
        // Hands an item to SetRingtoneService after checks in this order. External storage must be
        // mounted, the playlist and index must be valid, the item must not be a live stream, and
        // for a ringtone (type 1) the device must have telephony. Each failed check shows a long
        // toast naming the reason.
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state))
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(actionType)),
                    1).show();
        else if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream())
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(actionType)),
                            1).show();
                else if (!hasTelephony() && actionType == 1)
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                else {
                    // The item, its playlist's folder and the type 1, 2 or 4 travel to the service
                    // as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE",
                            actionType);
                    startService(intent);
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
    }

    private void setCurrentTimeText(String string) {
        // Looked up lazily because the time view may not exist before the controls are inflated or
        // after onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
            return;
        }
        return;
    }

    private void playTrack(int trackIndex) {
        // Selects trackIndex in the playlist, hands the playlist to the service and starts a play
        // action carrying the index. If the service is not bound yet it is bound now and
        // onServiceConnected refreshes the UI; otherwise the now-playing UI refreshes directly.
        // Nothing plays when the adapter has no item at that index or the service is null.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter
                    .getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is used for every request this screen sends, also as the PLAYER_TYPE
            // extra.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService
                    .getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi set the title again from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String string) {
        // statusText keeps the text even when the view is missing, so onSaveInstanceState can
        // carry it across recreation.
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    private String getRingtoneTypeName(int i) {
        // Maps the ringtone type codes 1, 2 and 4 to display names; any other value throws.
        // Callers must therefore pass a type, not a request code: 3 would throw.
        switch (i) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + i);
    }

    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the four resource arrays through the playlist manager, which
        // is told to save it to the JSON file and answers with PLAYLIST_EXPANDED. The empty
        // playlist built here carries the path, source, modes and owner class. The refresh spinner
        // runs until hideRefreshProgress.
        Intent playlistManagerIntent = new Intent(
                "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio118756_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio118756/radio_playlist_499202_389039_118756";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        // The template playlist is handed over before startService queues the EXPAND intent.
        Radio118756_PlaylistManager.setCurrentPlaylist(playlist);
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio118756_track_files);
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio118756_track_titles);
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio118756_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio118756_track_types);
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME",
                "Radio118756_playlist.json");
        playlistManagerIntent.putExtra(
                "com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);
        showRefreshProgress();
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache() {
        // Cancelling with true may interrupt the worker thread; the old pass also stops at its
        // next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.execute();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call or swaps in the current playlist, restarts the
        // cache pass, and scrolls back to the row saved by savePlaylistState. It then handles a
        // pending auto-play once the service is bound.
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio118756);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0, the top of the list, when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service; when the service is not bound yet,
        // onServiceConnected makes the same check later.
        if(playlist == null || audioService == null) {
            return;
        }
        // Auto-play fires only when the service is stopped, or when it is paused on another
        // playlist.
        // A specific track from the launch intent takes precedence over starting at track 0.
        if(autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Both flags are cleared even when playback was not started, so auto-play is tried
            // only once per launch.
            autoPlayTrack = -1;
            shouldAutoPlay = false;
        } else if(shouldAutoPlay) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file, separate from this activity's getPreferences file, which holds
        // listIndex and the player state.
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // Resolves the shuffle mode from the activity's playlist, then from the service, then
        // SEQUENTIAL. The stored PLAYLIST_MODE preference is not read here.
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row as listIndex, plus the playlist's player state name
        // and current index, in this activity's private preferences; refreshPlaylistView scrolls
        // back to listIndex.
        if(layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // The layout manager returns -1 when no row is fully visible, so 0 is stored instead.
        if(firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisibleItem);
        if(playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and isSameAs matches them; most
        // UI updates are gated on it.
        boolean result;
        if(audioService == null || playlist == null) {
            result = false;
        } else {
            Playlist serviceList = audioService.getPlaylist();
            result = playlist.isSameAs(serviceList);
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older releases need no runtime grant, so
        // true is returned.
        boolean Boolean;
        Boolean = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Boolean = Settings.System.canWrite(this);
        }
        return Boolean;
    }

    private boolean hasTelephony() {
        // A phone type of 0 (PHONE_TYPE_NONE) means no voice radio. When the TelephonyManager is
        // unavailable, the device is treated as having telephony, which keeps the ringtone action
        // offered.
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != 0) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private void showRefreshProgress() {
        // When the refresh item exists, its action view expands now; otherwise progressRunning
        // remembers the request, and onCreateOptionsMenu calls back here once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the spinner if shown and forgets any pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void updateNowPlayingUi() {
        // Acts only when the service plays this playlist. It sets the title if the title view was
        // cleared, and shows the position, with -1 treated as unknown and shown as 0:00. It then
        // starts progressRunnable while playing and updates the play and pause buttons.
        int time = 0;
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                time = audioService.getPosition();
                if(time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null) {
                    // The runnable reposts itself every 1000 ms while the service plays and stops
                    // once it does not.
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager and asks it to write the JSON file; onStop
        // calls this for expandable playlists.
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.action.SAVE", null, this, Radio118756_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118756_playlist.json");
        Radio118756_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service onto newPlaylist while keeping its position. If the service's list is
        // a different object from this activity's playlist, it must match newPlaylist by isSameAs
        // or nothing changes, and the current index is carried over. newPlaylist also takes the
        // service's player state before it is set on the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int lastPos = serviceList.getCurrentIndex();
                    // When the service list's own index still points at its current item, that
                    // index is reused in newPlaylist as is. Otherwise the item is searched in
                    // newPlaylist, first as an item and then by uri; a current item found at 6
                    // gives index 6, while a failed search leaves -1 and the index untouched.
                    if (lastPos == -1 || !AudioItem.areSame(serviceList.getItem(lastPos), audioService.getCurrentItem())) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            lastPos = newPlaylist.indexOf(lastItem);
                            if (lastPos == -1) {
                                lastPos = newPlaylist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            lastPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(lastPos)) {
                        newPlaylist.setCurrentIndex(lastPos);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Station used for the fallback share text; -1 until onCreate reads the default from
     * StationNames.
     */
    int stationId = -1;

    /**
     * The running cache pass, if any; replaced by syncCache and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Ringtone request code (1, 2 or 3) waiting on a permission answer, or -1 when none is
     * pending.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index the pending request applies to, or -1 when none.
     */
    private int permissionItemIndex = -1;

    /**
     * Bound through cacheConnection and nulled in onStop. Several menu actions check it for null
     * and fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Player type preference read in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The trackInfo text fields are filled by showTrackInfo, drawn into dialog 2 by
     * onPrepareDialog and saved in onSaveInstanceState.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 starts the lookup from it,
     * and it is saved as GettingTrackInfo across recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup task, cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Uri for which differsFromLastHtml returns false, so no remote lookup starts for it; saved
     * under LastBad7Html.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item; non-null only while the menu keeps that item, as decided by
     * needRefresh.
     */
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;

    /**
     * Also acts as a flag: null makes updateNowPlayingUi set the title from the service again.
     */
    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton stopButton;

    boolean showingTrackInfo;

    protected RecyclerView recyclerView;

    private TextView currentTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted on the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * The list shown by this screen. It is replaced by loaded or expanded playlists, and by the
     * service's own instance when that is the same list.
     */
    private Playlist playlist;

    /**
     * Default text and icon colour, white with 0xdf alpha, used until the theme or toolbar swatch
     * supplies one.
     */
    private int textColor = 0xdfffffff;

    private int tintColor = 0xdfffffff;

    int trackInfoScrollY;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private AudioService audioService;

    private boolean cacheBound;

    private CacheLoader cacheHolder;

    private String statusText;

    /**
     * A refresh spinner requested before the menu item existed; saved across recreation.
     */
    private boolean progressRunning;

    /**
     * Whether the refresh action is kept in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is used once and
     * then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * True on a fresh launch not opened from the notification; cleared after the first auto-play
     * check.
     */
    private boolean shouldAutoPlay;

    /**
     * Context menu switches; with these defaults, only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Set when the resource track list is expandable, meaning the playlist goes through the
     * manager's load, expand and save cycle.
     */
    private boolean playlistExpandable;

    /**
     * Phase of the blink: each blinker tick sets the time text visible or invisible from it and
     * then flips it.
     */
    private boolean blinkVisible = false;

    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView == null) {
                        return;
                    }
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position every second while it plays. It moves the seek bar when present
     * and always updates the time text, with -1 meaning no position and shown as 0:00. It reposts
     * itself on whichever view exists and stops once the service is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int playerSeek = audioService.getPosition();
                if (playerSeek != -1) {
                    seekBar.setProgress(playerSeek);
                    setCurrentTimeText(TimeFormatter
                            .format(playerSeek));
                } else {
                    seekBar.setProgress(playerSeek);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int playerSeek = audioService.getPosition();
                if (playerSeek != -1) {
                    setCurrentTimeText(TimeFormatter
                            .format(playerSeek));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean defaultEnabled = true;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || playlist.isValidIndex(index) == false)
            return;
        AudioItem item;
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, matching the check in setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        return;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio118756_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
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

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so the item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // Write-settings access is checked first; without it, the user is sent to system
                // settings and the storage step resumes in onActivityResult.
                if(canWriteSettings()) {
                    ensureStoragePermission(1, itemId);
                } else {
                    ensureWriteSettings(1, itemId);
                }
                return true;
            }
            break;
        case 2:
            if (notificationSoundEnabled) {
                if(canWriteSettings()) {
                    ensureStoragePermission(2, itemId);
                } else {
                    ensureWriteSettings(2, itemId);
                }
                return true;
            }
            break;
        case 3:
            if (alarmSoundEnabled) {
                if(canWriteSettings()) {
                    ensureStoragePermission(3, itemId);
                } else {
                    ensureWriteSettings(3, itemId);
                }
                return true;
            }
            break;
        case 4:
            if (shareEnabled) {
                // Share text is formatNowPlaying of the row; when that is empty, listening_to is
                // filled with the station name instead.
                int error = 0;
                Intent shareIntent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        String text = formatNowPlaying(audioItem);
                        if(text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                        }
                        shareIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        error = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    error = R.string.error_no_playlist;
                }
                // A failure shows a toast and falls through to break, so the method still returns
                // true.
                if (error != 0) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case 6:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                    // starts the lookup from it.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Download then play, only for downloadable non-live items. A PendingIntent for
                // the audio service's PLAY action, carrying this index, player type 3 and the
                // playlist id, is passed to the download as its autoplay intent. It also carries a
                // pending LOAD intent for the playlist manager.
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent autoPlayIntent;
                    // A fresh request code per PendingIntent stops the system from matching an
                    // earlier one that differs only in extras and handing back its old extras.
                    int requestCode = IdGenerator.next();
                    Playlist plist = playlist;
                    String title = audioItem.title;
                    autoPlayIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", itemId);
                    autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                    if(plist != null) {
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", plist.id);
                    }
                    autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX", Radio118756_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio118756_PlaylistManager.createLoadIntent(this, "Radio118756_playlist.json");
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    PendingIntent autoPlayIntentPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                    if(autoPlayIntentPending != null) {
                        // With the cache service bound the call goes directly; otherwise an
                        // equivalent DOWNLOAD intent starts AudioCacheService.
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntentPending);
                        } else {
                            intent = new Intent(
                                    "com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.renlavik.radiopetrecere2016.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.renlavik.radiopetrecere2016.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
                                    autoPlayIntentPending);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent leads to a toast, but the item still counts as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case 12:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Queues a download without autoplay, with the same bound-or-intent fallback
                    // as above.
                    if(cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    intent = new Intent(
                            "com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.extra.AUTOPLAY",
                            false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if(playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        case 14:
        // Groups 14 and 15 both play the row.
        case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            if (audioService != null && playlist != null){
                // Pause (16) and stop (17) act only when the row is the service's current track of
                // this playlist; otherwise the switch breaks and still returns true.
                boolean isCurrentOnService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (isCurrentOnService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null){
                boolean isCurrentOnService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (isCurrentOnService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case 18:
            if(audioService != null && playlist != null) {
                boolean isCurrentOnService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                // Resets a row's saved progress to 0, and for the service's current track resets
                // the player too. The list redraws only when something was reset and an adapter
                // exists.
                boolean redraw = false;
                if(isCurrentOnService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPlayer();
                    if(cacheService != null) {
                        String trackUri = playlist.getUri(itemId);
                        cacheService.setProgress(trackUri, 0);
                    }
                    redraw = true;
                } else if(cacheService != null) {
                    String trackUri = playlist.getUri(itemId);
                    cacheService.setProgress(trackUri, 0);
                    redraw = true;
                }
                if(redraw) {
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if(recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    // Deletes the downloaded file, directly or through a DELETE intent when the
                    // cache service is not bound.
                    if(cacheService != null) {
                        cacheService.deleteDownload(audioItem.uri);
                        return true;
                    }
                    intent = new Intent(
                            "com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.renlavik.radiopetrecere2016.extra.FROM_URI",
                            audioItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Handled groups that did nothing still report true, so the base class never sees them.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.renlavik.radiopetrecere2016.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (!(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)) {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a null mode or no
            // playlist treated as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio118756_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An already set stationId is kept; only -1 is replaced by the default station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean isGettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or an item whose lookup was under way, forces max age 0
            // in the loadPlaylistFile call below.
            isGettingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            isGettingTrackInfo = false;
        }

        // Missing extras give -1 for AutoPlayTrack and false for fromNotification.
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack",
                    -1);
            fromNotification = i.getBooleanExtra(
                    "fromNotification", false);
        }

        // Auto-play only on a fresh start; recreation or opening from the notification leaves
        // current playback alone.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so nothing is requested again; a fresh start still decides whether the refresh
        // action shows.
        if (Radio118756_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio118756_track_types,
                        R.array.Radio118756_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or queues it until the menu exists.
            if (Radio118756_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio118756_track_types,
                    R.array.Radio118756_track_files);
            // needRefresh keeps the refresh action in the menu for expandable lists.
            if (playlistExpandable) {
                needRefresh = true;
                // a saved playlist younger than a day is reused unless track info is being restored
                loadPlaylistFile(!showingTrackInfo
                        && !isGettingTrackInfo ? 86400000L
                        : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio118756/radio_playlist_499202_389039_118756";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio118756_track_files,
                        R.array.Radio118756_track_titles,
                        R.array.Radio118756_track_descriptions,
                        R.array.Radio118756_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // This runs before onStart binds the service, so refreshPlaylistView stops short
                // of auto-play and onServiceConnected does it later.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(
                WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView);
            AlertDialog.Builder positiveListener = builder
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Closing or cancelling the info dialog clears the flag, so
                                    // onPrepareDialog and onSaveInstanceState treat it as closed.
                                    showingTrackInfo = false;
                                }
                            });
            AlertDialog.Builder cancelListener = positiveListener
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            AlertDialog dialog = cancelListener.create();
            return dialog;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                    getString(
                            R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(
                                        DialogInterface dialog) {
                                    // Only a running lookup is cancelled; the dialog is also
                                    // removed so the next showDialog(3) builds a fresh one.
                                    if (trackInfoLoader != null) {
                                        trackInfoLoader
                                                .cancel(true);
                                        trackInfoLoader = null;
                                        trackInfoItem = null;
                                        removeDialog(3);
                                    }
                                }
                            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning) {
                showRefreshProgress();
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
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (!canWriteSettings()) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            } else if (permissionRequestCode != -1
                    && permissionItemIndex != -1) {
                ensureStoragePermission(permissionRequestCode,
                        permissionItemIndex);
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    protected void onDestroy() {
        // Stops a running info lookup. audioService is dropped here rather than in onStop, so the
        // reference survives a stop and restart.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String requeue;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
        default:
            break;
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            requeue = "";
            if(audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    requeue = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentAudioItem = audioService
                        .getCurrentItem();
                // Remote items get their uri appended, so the text reads as the listening text, a
                // space, then the uri.
                if(currentAudioItem != null && currentAudioItem.isRemote()) {
                    if(requeue.length() > 0) {
                        requeue = requeue + " ";
                    }
                    requeue = requeue
                            + currentAudioItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem playlistItem = playlist.getCurrentItem();
                String newRequeue = formatNowPlaying(playlistItem);
                requeue = newRequeue;
            }
            if (requeue.length() == 0) {
                requeue = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
            }
            Intent intent = new Intent(
                    android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, requeue);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        // Shuffle items leave handled false, so the base class also sees them; repeat items report
        // handled only when a playlist exists.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaybackOrder(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaybackOrder(shuffleMode, null);
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // Always just shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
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

    @Override
    protected void onPause() {
        // Saves the scroll position and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                // trackInfoView is created in onCreateDialog; without it there is nothing to fill.
                if (trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle == null
                            || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeader = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText
                                .setText(trackInfoDescription);
                        descriptionText
                                .setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description is laid out,
                        // restoring the trackInfoScrollY saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView
                                    .post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView
                                                    .scrollTo(
                                                            0,
                                                            trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            // With no item there is nothing to look up; NoTrackInfoRunnable is posted to the main
            // thread instead.
            if (item == null) {
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                return;
            }

            boolean isRemote = item.type.isLiveStream();
            if (isRemote) {
                if (differsFromLastHtml(item.uri)) {
                    final AudioItem remoteItem = item;
                    trackInfoItem = item;
                    RemoteInfoCallback callback = new RemoteInfoCallback(
                            this, remoteItem);
                    RemoteInfoTask audioTask = new RemoteInfoTask(
                            callback);
                    trackInfoLoader = audioTask;
                    audioTask.execute(new String[] { remoteItem.uri });
                } else {
                    final AudioItem remoteItem = item;
                    ListenerStats blankStats = ListenerStats.empty();
                    showTrackInfo(remoteItem, blankStats);
                }
            } else {
                trackInfoItem = item;
                AssetInfoCallback callback = new AssetInfoCallback(
                        this, item);
                boolean isAsset = item.isAsset();
                if (isAsset) {
                    AssetMetadataTask audioTask = new AssetMetadataTask(
                            callback);
                    trackInfoLoader = audioTask;
                    try {
                        String trackPath;
                        String trackFileFromRemote = item.uri;
                        // The asset path is folder/uri, or the uri alone when the playlist has no
                        // folder: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String folderPath = playlist.folder;
                        if (folderPath == null
                                || "".equals(folderPath)) {
                            trackPath = trackFileFromRemote;
                        } else {
                            StringBuilder builder2 = new StringBuilder();
                            trackPath = builder2
                                    .append(folderPath)
                                    .append("/")
                                    .append(trackFileFromRemote)
                                    .toString();
                        }
                        audioTask
                                .execute(new AssetFileDescriptor[] { getAssets().openFd(
                                        trackPath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            final AudioItem remoteItem = item;
                            handler.post(new LoadFailureRunnable(this,
                                    remoteItem));
                        }
                    }
                } else {
                    StreamInfoTask fileTask = new StreamInfoTask(
                            callback);
                    trackInfoLoader = fileTask;
                    fileTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int grantResults[]) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    // Uses the saved row index; the mapping of codes 1, 2 and 3 to types 1, 2 and
                    // 4 matches ensureStoragePermission.
                    setAsSound(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsSound(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsSound(permissionItemIndex, 4);
                }
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio118756_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is taken only while the info dialog is up; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",
                trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
                progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so onStop will not unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio118756_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        // Unbinds even when only binding had started, because bindService was already called in
        // that case too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(
            int bgAdjustedColor, int textAdjustedColor) {
        if (bgAdjustedColor != -1) {
            toolbarColor = bgAdjustedColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textAdjustedColor);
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
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if (!"com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver() {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the current shuffle mode, sync it into the service and redraw.
     * LOADED also saves it back and restores the paused blink, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matchPlaylist is decided against the old playlist before it is replaced: a
                // service with no list, or with the same list, is switched to the new one.
                boolean matchPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null
                            || serviceList.isSameAs(playlist)) {
                        matchPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist playlistCopy = Radio118756_PlaylistManager
                        .getCurrentPlaylist();

                if(playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if(matchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null
                            || serviceList.isSameAs(playlist)) {
                        matchPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist playlistCopy = Radio118756_PlaylistManager
                        .getCurrentPlaylist();

                if(playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(matchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renlavik.radiopetrecere2016.Radio118756.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent
                        .getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus
                        .valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
        }

        public AudioCacheServiceReceiver() {
        }
    }

    private View trackInfoView;
    int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * On connect the service comes from the binder's serviceReference. An empty service takes this
     * playlist, while a service already on the same list lends its instance to the activity and
     * the adapter so both share one object. Any pending auto-play then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName componentName,
                IBinder binder
        ) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null
                    && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null
                        || playlistFromService.size() == 0) {
                    audioService
                            .setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist
                        .isSameAs(playlistFromService)) {
                    // From here on the activity and the service hold the same playlist object, so
                    // index changes made by either are seen by both.
                    playlist = playlistFromService;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlistFromService);
                    }
                }
                // Same rule as refreshPlaylistView: play only when stopped, or when paused on a
                // different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName componentName) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service gets its two cache file names and is asked to load this
     * screen's cache file, then a cache pass starts so the rows show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName service,
                IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference
                    .get();
            cacheBound = true;
            cacheService
                    .setCurrentFile("audio_cache.dat");
            cacheService
                    .requestLoad("Radio118756_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName service) {
            cacheBound = false;
            cacheHolder = null;
        }
    };
}
