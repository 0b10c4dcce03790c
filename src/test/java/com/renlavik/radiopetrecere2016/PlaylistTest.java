/*
 * Unit tests of Playlist and AudioItem built through PlaylistBuilder under Robolectric. They trace
 * how advance and previous move the current index under each repeat mode and advance reason, how
 * lists and items compare, and which live tracks the builder fetches and expands.
 */
package com.renlavik.radiopetrecere2016;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules by which a playlist moves on, compares and expands. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list with id "id" and one FILE-type track per URI, with empty titles and
     * descriptions; given no URIs, it builds an empty list.
     */
    private static Playlist playlist(String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(texts, "");
        java.util.Arrays.fill(types, "file");
        return builder.addTracks(uris, texts, texts, types).build();
    }

    @Test
    public void advancesAsTheRepeatModeSays() {
        Playlist p = playlist("a", "b");
        // The test starts on the last of two tracks, index 1.
        p.setCurrentIndex(1);
        assertFalse("the end of the list stops a finished track", p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        // With repeat off, COMPLETED at the end returns false and leaves the index at 1. MANUAL
        // wraps from 1 to 0.
        assertTrue("a manual next wraps round", p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, COMPLETED keeps index 0, while MANUAL moves from 0 to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a finished track repeats", 0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next leaves it", 1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, COMPLETED at index 1 wraps to 0, and previous from 0 goes back to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals("previous wraps round to the last", 1, p.getCurrentIndex());

        assertFalse("an empty list has nothing to play", playlist().advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void listsAreTheSameByIdAndTracksMatchByTypeAndUri() {
        Playlist p = playlist("a", "b");
        Playlist other = playlist("c");
        // Lists with the same id count as the same whatever their tracks, here two tracks against
        // one.
        assertTrue(p.isSameAs(other));
        other.id = "another";
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(null));

        AudioItem item = new AudioItem("b", "title", "", AudioItem.Type.FILE);
        assertEquals(1, p.indexOf(item));
        // indexOf needs both the type and the URI to match, so the same URI as LIVE is not found,
        // while indexOfUri matches the URI alone.
        assertEquals(-1, p.indexOf(new AudioItem("b", "title", "", AudioItem.Type.LIVE)));
        assertEquals(1, p.indexOfUri("b"));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null));
        // An index past the end gives null rather than throwing.
        assertNull(p.getItem(2));
    }

    @Test
    public void onlyLivePlaylistFilesAreExpandedAndAFailedFetchBuildsNothing() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The first station's resource arrays contain at least one expandable entry.
        assertTrue(Playlist.isExpandable(context, R.array.Radio118753_track_types, R.array.Radio118753_track_files));

        Playlist.PlaylistBuilder live = new Playlist.PlaylistBuilder("id", "name");
        live.addTracks(new String[]{"http://127.0.0.1:1/listen.pls"}, new String[]{"t"}, new String[]{"d"}, new String[]{"live"});
        // Nothing answers on port 1, so fetching the live .pls fails and build returns null
        // instead of a list.
        assertNull(live.build());

        // A live URI that is not a .pls is kept as it is.
        Playlist stream = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"http://127.0.0.1:1/stream"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"live"}).build();
        assertEquals("a plain stream is taken as it is", "http://127.0.0.1:1/stream", stream.getUri(0));
    }
}
