package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrackInfoTest extends StationTest {

    /**
     * Picks track info for row 0 and checks that a progress dialog shows first. It then waits for
     * that dialog to be replaced and returns the dialog that took its place.
     */
    private Dialog trackInfo(Harness harness, Activity activity) throws Exception {
        harness.pickFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        harness.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheStreamServersStatsAndSong() throws Exception {
        Harness harness = new Harness();
        // The song contains a comma, so the title must be taken whole from the status body.
        Harness.server().setSong("Band - Song, Live");
        Activity activity = harness.openStation(station);
        Dialog dialog = trackInfo(harness, activity);
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The title is the station title, a line separator, and then the song.
        assertTrue(title, title.startsWith(activity.getTitle() + System.lineSeparator()));
        assertTrue(title, title.endsWith("Band - Song, Live"));
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The first stats line is the online status. Max listeners 100 and bitrate 128 are the
        // values expected from the harness server.
        assertEquals(activity.getString(R.string.metadata_status_online), stats.split(System.lineSeparator())[0]);
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aStreamWhoseStatsFailShowsItsInfoWithoutThem() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        harness.until(harness.service(AudioService.class)::isPlaying);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // nothing answers on port 1
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "http://127.0.0.1:1/stream";
        // The item's uri field is changed in place, so the info task reads the unreachable address
        // while playback goes on.
        Dialog dialog = trackInfo(harness, activity);
        // With no stats fetched, the title is the station title alone, with no song after it, and
        // the stats text is hidden.
        assertEquals(activity.getTitle().toString(), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
