/*
 * Drives a station's options menu through Robolectric's shadow activity and checks each choice in
 * two places. The choice must appear in the shared preferences file named after AudioActivity, and
 * in either the running AudioService or the station's own PlaylistManager. The first test steps
 * through the shuffle, repeat and go-to-current-track items. The second test refreshes the list
 * and expects it to be expanded again under the same id, with the shuffle mode chosen before the
 * refresh kept.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OptionsMenuTest extends StationTest {

    @Test
    public void shuffleRepeatAndGoToCurrentTrack() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        AudioService service = harness.service(AudioService.class);
        // The menu choices act on the service, so the test starts only once the service exists and
        // is playing.
        harness.until(service::isPlaying);
        // The preferences file name is the full AudioActivity class name, not the station's name.
        // A change to that name makes every read below return null.
        SharedPreferences prefs = activity.getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", Context.MODE_PRIVATE);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle off is checked only in preferences, where it is stored as SEQUENTIAL.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // ALL_TRACKS is checked only on the playlist; its preference string is not asserted.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The text compared is that of the most recent toast Robolectric recorded.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistThroughItsManager() throws Exception {
        Harness harness = new Harness();
        Activity activity = harness.openStation(station);
        // Each station has its own manager class, named by adding _PlaylistManager to the
        // activity's full class name. Its static members are reached by reflection through
        // PlaylistManagers.
        Class<?> manager = Class.forName(station.getName() + "_PlaylistManager");
        // The station saves its list on start. Waiting for SAVED gives a settled list whose object
        // and id the refresh can be compared against.
        harness.until(() -> PlaylistManagers.status(manager, activity) == PlaylistStatus.SAVED);
        Playlist before = PlaylistManagers.current(manager);
        // Shuffle is turned on before the refresh so that the last assert can show the mode
        // outlives the new list.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The station may hand its manager an empty list to expand before the EXPAND arrives.
        harness.until(() -> PlaylistManagers.current(manager) != before && PlaylistManagers.current(manager).size() > 0
                && PlaylistManagers.status(manager, activity) == PlaylistStatus.SAVED);
        // After the refresh, the first URI is the stream rather than the playlist file, and the id
        // is unchanged, so the new list counts as the same list.
        assertEquals(Harness.STREAM, PlaylistManagers.current(manager).getItem(0).uri);
        assertEquals(before.id, PlaylistManagers.current(manager).id);
        // the refreshed list keeps the order that was chosen
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service(AudioService.class).getShuffleMode());
    }
}
