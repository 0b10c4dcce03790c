/*
 * Runs once for each station name listed, loading that station's PlaylistManager class by name and
 * starting it with SAVE, LOAD, EXPAND and CANCEL intents. A receiver registered before each test
 * collects the manager's answers in arrival order. send starts one intent and returns the first
 * answer after it. The manager's static status and current list are read and replaced through
 * PlaylistManagers, and assertAnswer checks the answer's action, the stored status, and the status
 * extra when one is present.
 */
package com.renlavik.radiopetrecere2016;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each station's PlaylistManager, started by intent as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this single prefix, which does not vary by station, unlike the action and
     * broadcast names.
     */
    private static final String EXTRA = "com.renlavik.radiopetrecere2016.PlaylistManager.extra.";
    private final String station;
    private final Class<?> manager;
    /**
     * The per-station prefix for actions and broadcasts. For "Radio118753" a load is
     * com.renlavik.radiopetrecere2016.Radio118753.PlaylistManager.action.LOAD.
     */
    private final String prefix;
    private Harness harness;
    /**
     * Every answer the manager broadcasts, in order; the tests index into it by count.
     */
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String station) throws ClassNotFoundException {
        this.station = station;
        this.manager = Class.forName("com.renlavik.radiopetrecere2016." + station + "_PlaylistManager");
        this.prefix = "com.renlavik.radiopetrecere2016." + station + ".PlaylistManager.";
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Seventeen manager names, five more than StationTest's twelve activities, so managers are
        // covered here even for names StationTest does not run.
        return Arrays.asList(new Object[][]{
                {"Radio118753"},
                {"Radio118749"},
                {"Radio118758"},
                {"Radio118765"},
                {"Radio118784"},
                {"Radio118934"},
                {"Radio118755"},
                {"Radio118769"},
                {"Radio118754"},
                {"Radio118756"},
                {"Radio118761"},
                {"Radio118767"},
                {"Radio118770"},
                {"Radio118759"},
                {"Radio118935"},
                {"Radio118937"},
                {"Radio119123"},
        });
    }

    @Before
    public void listen() throws Exception {
        harness = new Harness();
        String broadcast = prefix + "broadcast.";
        // The receiver is registered before any intent is sent, so the first answers are already
        // collected.
        broadcasts = harness.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
    }

    private Intent send(String action, String file) throws Exception {
        // An explicit intent aimed at the manager class. When file is null, the FILENAME extra is
        // left out entirely, which LOAD answers with an error.
        Intent intent = new Intent(prefix + "action." + action, null, harness.app, manager);
        if (file != null) {
            intent.putExtra(EXTRA + "FILENAME", file);
        }
        return send(intent);
    }

    private Intent send(Intent intent) throws Exception {
        // The count taken before starting marks where this intent's answer will land, so earlier
        // answers are skipped.
        int before = broadcasts.size();
        harness.app.startService(intent);
        harness.until(() -> broadcasts.size() > before);
        // Only the first new answer is returned; any later ones stay in the list for the caller to
        // read by index.
        return broadcasts.get(before);
    }

    private Playlist fromResources() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(harness.app);
        builder.path = station + "/playlist";
        return builder.fromResources(harness.app, id("track_files"), id("track_titles"),
                id("track_descriptions"), id("track_types")).build();
    }

    /** The arrays that the intent names: Radio118753's, as the stations without an activity have none. */
    private int id(String array) {
        // getIdentifier returns 0 for an array that does not exist, so a missing array surfaces as
        // a zero resource id rather than an exception.
        return harness.app.getResources().getIdentifier("Radio118753_" + array, "array", harness.app.getPackageName());
    }

    private void assertAnswer(String broadcast, PlaylistStatus status, Intent answer) {
        assertEquals(prefix + "broadcast." + broadcast, answer.getAction());
        assertEquals(status, PlaylistManagers.status(manager, harness.app));
        // Some answers carry the status as its enum name in an extra; that extra is compared only
        // when it is present.
        if (answer.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void savesThenLoadsFreshAndRefusesStaleOrMissingFiles() throws Exception {
        Playlist saved = fromResources();
        // setCurrent writes the manager's static list directly, so SAVE has something to write.
        PlaylistManagers.setCurrent(manager, saved);
        assertAnswer("PLAYLIST_SAVED", PlaylistStatus.SAVED, send("SAVE", "test.json"));

        // Clearing the current list shows that the following LOAD rebuilds it from the file.
        PlaylistManagers.setCurrent(manager, null);
        assertAnswer("PLAYLIST_LOADED", PlaylistStatus.FRESH, send("LOAD", "test.json"));
        Playlist loaded = PlaylistManagers.current(manager);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.getItem(0).uri, loaded.getItem(0).uri);

        File file = harness.app.getFileStreamPath("test.json");
        // Backdating the file by two days (2 × 86400000 ms) makes it STALE. LOAD then refuses the
        // file even though it still exists.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, send("LOAD", "test.json"));

        assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, send("LOAD", "missing.json"));
        // LOAD with no file name is an ERROR rather than NOT_FOUND. SAVE with no current list is
        // an ERROR as well.
        assertAnswer("ERROR", PlaylistStatus.ERROR_LOADING, send("LOAD", null));
        PlaylistManagers.setCurrent(manager, null);
        assertAnswer("ERROR", PlaylistStatus.ERROR_SAVING, send("SAVE", "test.json"));
    }

    @Test
    public void expandsTheListFromTheArraysThatTheIntentNamesAndSavesIt() throws Exception {
        Playlist unexpanded = fromResources();
        // The resource list points at a .pls playlist file, which expansion must replace with the
        // stream itself.
        assertTrue(unexpanded.getItem(0).uri.endsWith(".pls"));
        PlaylistManagers.setCurrent(manager, unexpanded);
        Intent expand = expandIntent();
        harness.app.startService(expand);
        // EXPAND with SAVE_AFTER_EXPANDING answers twice, EXPANDED and then SAVED, so the wait is
        // on a count of two.
        harness.until(() -> broadcasts.size() == 2);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertAnswer("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(1));
        Playlist expanded = PlaylistManagers.current(manager);
        // The expanded list keeps the id, so isSameAs holds. Its first URI is the served stream,
        // and the named file has been written.
        assertTrue(expanded.isSameAs(unexpanded));
        assertEquals(Harness.STREAM, expanded.getItem(0).uri);
        assertTrue(harness.app.getFileStreamPath("expanded.json").exists());

        // With no current list to expand, the same intent yields a single ERROR answer, the third
        // in the list.
        PlaylistManagers.setCurrent(manager, null);
        harness.app.startService(expand);
        harness.until(() -> broadcasts.size() == 3);
        assertAnswer("ERROR", PlaylistStatus.ERROR_EXPANDING, broadcasts.get(2));
    }

    private Intent expandIntent() {
        Intent expand = new Intent(prefix + "action.EXPAND", null, harness.app, manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", id("track_files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", id("track_titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id("track_descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id("track_types"));
        expand.putExtra(EXTRA + "FILENAME", "expanded.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void aCancelStopsTheLoadsAndExpansionsThatFollowIt() throws Exception {
        // CANCEL is started without waiting for an answer. The load after it is answered with
        // CANCELLED_LOADING instead of a result.
        harness.app.startService(new Intent(prefix + "action.CANCEL", null, harness.app, manager));
        assertAnswer("ERROR", PlaylistStatus.CANCELLED_LOADING, send("LOAD", "test.json"));

        // one answer, the cancel, and no error after it
        PlaylistManagers.setCurrent(manager, fromResources());
        assertAnswer("ERROR", PlaylistStatus.CANCELLED_EXPANDING, send(expandIntent()));
        // The count spans the whole test, so the CANCEL intent itself broadcast nothing.
        assertEquals(2, broadcasts.size());
    }
}
