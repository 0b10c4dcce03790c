/*
 * Starts a station from the launcher and, once it plays, opens the track info dialog for the first
 * row. It then recreates the activity through its controller. Afterwards playback must still be
 * running, the pause button visible again, and the latest dialog showing with the same title text
 * as before.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecreateTest extends StationTest {

    @Test
    public void playbackAndTheTrackInfoDialogSurviveRecreation() throws Exception {
        Harness harness = new Harness();
        ActivityController<? extends Activity> controller = harness.openFromLauncher(station);
        harness.until(harness.service(AudioService.class)::isPlaying);
        harness.pickFromContextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        // The dialog's content can appear after the dialog itself, so the wait is on the title
        // view rather than on the dialog.
        harness.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();

        // recreate destroys the activity and builds a new one. controller.get() then returns the
        // new instance, so references taken before this line point at the old one.
        controller.recreate();
        Activity activity = controller.get();
        harness.until(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(harness.service(AudioService.class).isPlaying());
        // Robolectric's latest dialog is checked after recreation, so it must be showing and carry
        // the title seen before.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shown, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
