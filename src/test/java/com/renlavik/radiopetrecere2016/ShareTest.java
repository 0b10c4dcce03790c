/*
 * Checks the text/plain ACTION_SEND intent a station starts when sharing. Shared from the first
 * row's context menu, or from the options menu once playing, the text is listening_to filled with
 * the title and stream URI; shared before the list arrives, it carries only the title.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends StationTest {

    @Test
    public void sharesTheTrackFromTheContextMenuAndThePlayingOneFromTheOptionsMenu() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        // listening_to is given one argument, the activity title and stream URI joined by a space.
        String expected = activity.getString(R.string.listening_to, activity.getTitle() + " " + Harness.STREAM);

        harness.pickFromContextMenu(activity, 0, R.string.audio_context_menu_share);
        // getNextStartedActivity takes the recorded intent off Robolectric's queue, so the second
        // check sees only the options menu's share.
        assertShared(expected, shadowOf(activity).getNextStartedActivity());

        harness.until(harness.service(AudioService.class)::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared(expected, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharesTheStationsOwnNameBeforeItsListArrives() throws Exception {
        // No wait follows the launch, so the share happens before any track is known.
        Activity activity = new Harness().openFromLauncher(station).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared(activity.getString(R.string.listening_to, activity.getTitle()), shadowOf(activity).getNextStartedActivity());
    }

    private static void assertShared(String text, Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
