/*
 * Keeps at most one MediaPlayer: play releases the old one, makes a new one for the track's URI
 * and prepares it asynchronously, and onPrepared starts it. Every state change goes through
 * setState, which copies the state into the playlist, reposts the foreground notification unless
 * stopped, and broadcasts STATE_CHANGED. resetPlayer is the single way to Stopped and drops the
 * notification. The track order comes from the Playlist, which the service moves on NEXT, PREVIOUS
 * and when a track completes. A static instance lets playlist managers hand it a list while it
 * runs.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer, in the foreground with a notification that has play,
 * pause and stop actions and opens the station that owns the list. Screens bind to it and send it
 * the actions below; it reports back with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.renlavik.radiopetrecere2016.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.renlavik.radiopetrecere2016.broadcast.";
    private static final String EXTRA_PREFIX = "com.renlavik.radiopetrecere2016.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One fixed id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, told of playlists that the playlist managers load or expand. */
    private static volatile AudioService instance;

    /** Which kind of screen handed over the list (3: a radio station). */
    public int playerType;
    /**
     * volatile because the static onPlaylistLoaded writes it from outside the service's own
     * callbacks.
     */
    private volatile Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * A list that a manager loaded or expanded becomes the service's when it holds none, so a
     * notification can resume it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        // A list already held is never replaced here; only setPlaylist replaces one.
        if (service != null && service.playlist == null) {
            service.playlist = playlist;
        }
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 on; IMPORTANCE_LOW shows the player
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // When paused, PLAY resumes if it names no track or the same item. For example, paused
            // on item 2: PLAY with index 2 resumes, while index 3 starts track 3 from the
            // beginning.
            if (state == PlayerState.Paused && (index == -1 || playlist == null || playlist.getItem(index) == currentItem)) {
                resume();
            } else if (playlist != null) {
                if (index != -1) {
                    // An explicit index wins; without one, an out-of-range current index is reset
                    // to the first track.
                    playlist.setCurrentIndex(index);
                } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                    playlist.setCurrentIndex(0);
                }
                play(playlist.getCurrentItem());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            resetPlayer();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // PREVIOUS always plays whatever previous() leaves current, while NEXT plays only when
            // advance returns true and otherwise leaves the current track alone.
            playlist.previous();
            play(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing frees the native player, and clearing instance stops onPlaylistLoaded from
        // handing lists to a destroyed service.
        releaseMediaPlayer();
        instance = null;
        super.onDestroy();
    }

    private void play(AudioItem item) {
        // Releasing first keeps only one player alive, so a null item just silences playback
        // without changing the state or the notification.
        releaseMediaPlayer();
        if (item == null) {
            return;
        }
        currentItem = item;
        setNowPlayingText(item.title);
        // TRACK_CHANGED and the new title go out before preparation, so screens update even if the
        // source then fails.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(item.uri);
            // Preparing is set only after setDataSource succeeds; prepareAsync returns at once,
            // and onPrepared or onError follows.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // When the source cannot be opened, reportError resets the player and broadcasts ERROR
            // with the exception's message.
            reportError(e.getMessage());
        }
    }

    private void resume() {
        // With no player this does nothing, and the state stays as it is.
        if (player != null) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored, so only a playing track moves to Paused.
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    public void resetPlayer() {
        releaseMediaPlayer();
        // Stopped is broadcast only when the state actually changes, and stopForeground(true)
        // removes the notification.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track moves on as the list's repeat and shuffle modes say; with repeat off, only
     * while autoStart is set. Otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With repeat OFF and autoStart false, playback stops after each track; with autoStart
        // true it advances until advance returns false, then stops.
        if (playlist != null && (autoStart || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem());
        } else {
            resetPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void reportError(String message) {
        // The reset comes first, so receivers get STATE_CHANGED with Stopped before the ERROR
        // broadcast.
        resetPlayer();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding the list can read it
            // without the service.
            playlist.playerState = newState;
        }
        if (newState != PlayerState.Stopped) {
            // Each state other than Stopped reposts the notification, which swaps its Play and
            // Pause actions.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // playerType goes out with every state, so receivers can tell which kind of screen started
        // playback.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title becomes empty, so the notification title and the broadcast extra always
        // hold a string.
        nowPlayingText = (text != null ? text : "");
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // While paused the notification is not ongoing, so the user can swipe it away; while
        // preparing or playing it cannot be dismissed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlayerState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // A tap opens the station that owns the list; it shows the playing track without restarting it.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Only one of Play or Pause is shown, matching the state, and Stop is always added.
        if (state == PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), actionIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // The request code is the action's hash, and the intent targets this service, so tapping
        // an action reaches onStartCommand with that action.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    // API used by the screens ---------------------------------------------------------------

    public String getPlayAction() {
        // The action strings are exposed so callers can send the same commands that onStartCommand
        // handles.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list outright, unlike onPlaylistLoaded; the current player keeps going.
        this.playlist = playlist;
    }

    /** Whether a finished track moves on to the next when repeat is off. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasTrack() {
        // False after a stop even though currentItem is kept, because resetPlayer does not clear
        // it.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 without one. */
    public int getPosition() {
        // While Preparing or Stopped this is -1 as well, since the player is only asked once it
        // has started.
        return (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no list.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored when there is no list; onCompletion reads the new mode when the next track
            // finishes.
            playlist.repeatMode = repeatMode;
        }
    }
}
