/*
 * Checks that a station screen shows the up arrow and that pressing it starts the station list and
 * finishes the screen.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpTest extends StationTest {

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Activity activity = new Harness().openStation(station);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The mask picks out the up-arrow bit from any other display options.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Robolectric records the started intent instead of launching it, so it is read back here.
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
