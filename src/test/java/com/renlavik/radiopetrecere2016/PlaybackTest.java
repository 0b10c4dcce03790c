package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends StationTest {

    @Test
    public void buttonsAndNotificationPlayPauseAndStopWhileTimeAndSeekbarFollow() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        AudioService service = harness.service(AudioService.class);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);

        // a fresh start plays the first track
        harness.until(service::isPlaying);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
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
        assertEquals("0:00", time.getText().toString());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());

        // the notification's actions
        play.performClick();
        harness.until(service::isPlaying);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(seekBar.getProgress() > 0);
        sendAction(harness, service, 0);
        harness.until(service::isPaused);
        sendAction(harness, service, 0);
        harness.until(service::isPlaying);
        sendAction(harness, service, 1);
        harness.until(service::isStopped);
    }

    private void sendAction(Harness harness, AudioService service, int action) throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.actions[action].actionIntent.send();
        harness.deliverStartedServices();
    }
}
