/*
 * Opens each station from the launcher and checks its list. The list must show a single row whose
 * title text matches the activity title and whose track URI is the stream the harness serves, not
 * a playlist file.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OpenStationTest extends StationTest {

    @Test
    public void opensFromLauncherAndListsItsExpandedPlaylist() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openFromLauncher(station).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter can still be null right after launch, so the wait checks for null before it
        // checks for exactly one row.
        harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // A RecyclerView has no child views until it is measured and laid out. Without these two
        // calls, getChildAt(0) would return null; 480 by 800 is just a size large enough for one
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getTitle().toString(), title.getText().toString());
        assertEquals(Harness.STREAM, ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
    }
}
