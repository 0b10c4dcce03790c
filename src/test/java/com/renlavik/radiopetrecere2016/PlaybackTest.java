/*
 * Walks one station through play, pause and stop in three ways: from its buttons, from its
 * foreground notification's actions, and by opening the station from that notification. After each
 * step the harness waits for AudioService to reach the expected state before the views are
 * checked. The main looper is advanced by hand so that the time label and seek bar have a known
 * elapsed time to show.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends StationTest {

    @Test
    public void buttonsAndNotificationPlayPauseAndStopWhileTimeAndSeekbarFollow() throws Exception {
        Harness harness = new Harness();
        // the stream and a mirror: two rows
        Harness.server().setStreams(2);
        // Robolectric's media player needs media info for each data source. This entry gives the
        // mirror, whose URI is the stream's plus ?2, a one-hour duration and no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Harness.STREAM + "?2"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Activity activity = harness.openStation(station);
        AudioService service = harness.service(AudioService.class);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);

        // a fresh start plays the first track
        harness.until(service::isPlaying);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Idling the main looper for three seconds moves Robolectric's clock forward, so the
        // position label reads 0:03.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        assertEquals("0:03", time.getText().toString());

        pause.performClick();
        harness.until(service::isPaused);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        harness.until(service::isPlaying);
        activity.findViewById(R.id.stop).performClick();
        harness.until(service::isStopped);
        // Stop resets both the position label and the seek bar to zero.
        assertEquals("0:00", time.getText().toString());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());

        // the notification's actions
        play.performClick();
        harness.until(service::isPlaying);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only a nonzero progress is asserted, since the bar's scale is not fixed by this test.
        assertTrue(seekBar.getProgress() > 0);
        // Notification action 0 toggles between pause and play, and action 1 stops.
        sendAction(harness, service, 0);
        harness.until(service::isPaused);
        sendAction(harness, service, 0);
        harness.until(service::isPlaying);
        sendAction(harness, service, 1);
        harness.until(service::isStopped);

        // Play while paused plays the row asked for, not the paused one
        play.performClick();
        harness.until(service::isPlaying);
        pause.performClick();
        harness.until(service::isPaused);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Clicking row 1 while paused starts that row. assertSame then checks that the very item
        // object from the playlist is current.
        harness.until(service::isPlaying);
        AudioItem playing = service.getCurrentItem();
        assertSame(service.getPlaylist().getItem(1), playing);

        // the notification opens the owning station, which shows the track without restarting it
        List<Intent> trackChanges = harness.listen("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
        // Sending the content intent starts an activity, which Robolectric records as started
        // intents rather than launching.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(station.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        // The recorded intent is replayed into a new station activity so that its fromNotification
        // extra reaches onCreate.
        Activity shown = Robolectric.buildActivity(station, opened).setup().get();
        harness.until(() -> shown.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPlaying());
        assertSame(playing, service.getCurrentItem());
        // No TRACK_CHANGED broadcast arrived after listening began, so opening the station did not
        // start the track again.
        assertTrue(trackChanges.isEmpty());
    }

    /**
     * Fires one action of the last foreground notification, then has the harness deliver the
     * service starts the send caused.
     */
    private void sendAction(Harness harness, AudioService service, int action) throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.actions[action].actionIntent.send();
        harness.deliverStartedServices();
    }
}
