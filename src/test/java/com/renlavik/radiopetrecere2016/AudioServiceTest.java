/*
 * Drives AudioService under Robolectric with the media player shadowed: each test registers fake
 * media for its uris, gives the service a one- or two-track playlist, starts playback with a
 * track-index intent and then advances the main looper or waits through Harness.until. One test
 * covers a track ending under two repeat modes, the other a data source that throws, which must
 * stop the service and broadcast the exception's message.
 */
package com.renlavik.radiopetrecere2016;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the player does when a track ends, and when the device's player fails. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void aFinishedTrackMovesOnOnlyAsTheRepeatModeSays() throws Exception {
        Harness harness = new Harness();
        for (String uri : new String[]{"a.mp3", "b.mp3"}) {
            // Each track is registered as one second long with no preparation delay, so idling the
            // looper past a second finishes it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService service = harness.service(AudioService.class);
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        service.setPlaylist(playlist);

        play(harness, service, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("repeat off stops after the track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(harness, service, 1);
        // After 1.5 s track b, one second long, has ended and repeat all has started track a
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals("repeat all wraps round", "a.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void aPlayerErrorStopsAndReportsIt() throws Exception {
        Harness harness = new Harness();
        ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp3"), new java.io.IOException("unreadable"));
        AudioService service = harness.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"bad.mp3"},
                new String[]{"Bad"}, new String[]{""}, new String[]{"file"}).build());
        // The receiver is registered before playback starts so the error broadcast cannot be
        // missed.
        java.util.List<Intent> errors = harness.listen("com.renlavik.radiopetrecere2016.broadcast.ERROR");
        play(harness, service, 0);
        harness.until(() -> errors.size() == 1);
        assertEquals("unreadable", errors.get(0).getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    private static void play(Harness harness, AudioService service, int index) throws Exception {
        Intent play = new Intent(service.getPlayAction(), null, harness.app, AudioService.class);
        play.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);
        harness.app.startService(play);
        // The second condition lets the wait end even when the service is stopped again by the
        // time the looper has run.
        harness.until(() -> !service.isStopped() || service.getNowPlayingText().length() > 0);
    }
}
