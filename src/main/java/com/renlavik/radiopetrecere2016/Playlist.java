/*
 * Keeps an ordered list of tracks and a current index, where -1 means none, which advance and
 * previous move according to the shuffle and repeat modes. PlaylistBuilder gathers tracks from
 * resource arrays, either as they are or by fetching each live .pls or .m3u entry over HTTP on the
 * caller's thread, and its build yields a Playlist or null after a failed or cancelled fetch.
 * PlaylistLoader writes one playlist as JSON to private storage and reads it back, rebuilding it
 * through the builder. Two lists count as the same when their ids match.
 */
package com.renlavik.radiopetrecere2016;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's tracks, with the player's place in them and how it moves on.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Shared by every playlist for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public int version;
    public int apiVersion;
    public long timestamp;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Assets folder of the station's asset tracks; empty when they lie at the top. */
    public String folder = "";
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, so getCurrentItem gives null; setCurrentIndex stores any value
     * unchecked.
     */
    private int currentIndex = -1;

    /** Lists compare by id, which needs no preparation. */
    public static void prepareComparison() {
    }

    /**
     * True when any live track names a .pls or .m3u playlist, whose streams the builder's addTracks
     * fetches.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so unequal lengths never index past either one.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (needsExpanding(AudioItem.Type.fromName(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsExpanding(AudioItem.Type type, String file) {
        // Locale.US keeps the lowercasing independent of the device language, so "LIVE.M3U" still
        // matches.
        String path = file.toLowerCase(Locale.US);
        return type.isLiveStream() && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    public int size() {
        return items.size();
    }

    /** Lists are the same when they have the same id, whatever their tracks. */
    public boolean isSameAs(Playlist other) {
        // Two lists whose ids are both null are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicates the later copies are never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by exact string; -1 when no track has this uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one and tells whether there is one to play. A finished
     * track repeats under ONE_TRACK; the end wraps round under ALL_TRACKS; SHUFFLE picks any track.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to play and leaves the index as it was.
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats; a MANUAL skip moves on even under ONE_TRACK, and an
        // index of -1 falls through to the moves below.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // May pick the current track again, and since it always succeeds, a shuffled list
            // never ends on its own.
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // From -1 this moves to the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last of 3 tracks (index 2), COMPLETED under OFF returns false and keeps index 2,
        // while MANUAL or ALL_TRACKS wraps to 0.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // With 3 tracks, index 0 or -1 goes to 2 and index 2 goes to 1.
            currentIndex = (currentIndex > 0 ? currentIndex - 1 : items.size() - 1);
        }
    }

    /**
     * Writes only the list's metadata and each track's four fields; modes, current index and
     * player state are not kept.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("location", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("version", version)
                .put("apiVersion", apiVersion).put("timestamp", timestamp).put("source", source.name())
                .put("folder", folder).put("ownerClassName", ownerClassName).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // The stored name goes into the builder's path. Missing version, apiVersion or timestamp
        // read as 0, while a missing id, name, source, tracks, location or type throws
        // JSONException; an unknown source or type name throws IllegalArgumentException from
        // valueOf.
        PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
        builder.version = json.optInt("version");
        builder.apiVersion = json.optInt("apiVersion");
        builder.timestamp = json.optLong("timestamp");
        builder.source = PlaylistSource.valueOf(json.getString("source"));
        builder.ownerClassName = json.optString("ownerClassName", null);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            builder.tracks.add(new AudioItem(track.getString("location"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.valueOf(track.getString("type"))));
        }
        // The builder never ran addTracks, so it is still PENDING and build returns a playlist,
        // not null.
        Playlist playlist = builder.build();
        // Set after build because the builder has no folder field.
        playlist.folder = json.optString("folder");
        return playlist;
    }

    /**
     * Makes a playlist from a station's resource arrays. addTracks also expands the live
     * playlists (.pls, .m3u) into the streams they name; fromResources takes the entries as they
     * are.
     */
    public static class PlaylistBuilder {
        public String id;
        public String path;
        public int version;
        public int apiVersion;
        public long timestamp;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by addTracks, which checks the state
         * before each entry.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Leaves id and path null unless the public fields are set later, and stamps the current
         * time.
         */
        public PlaylistBuilder(Context context) {
            timestamp = System.currentTimeMillis();
        }

        /**
         * The name is kept as path; build uses it as the list's name and, without an id, as its
         * id.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.path = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The titles, descriptions and types arrays must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException. The state is not touched, so build still
            // succeeds afterwards.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /**
         * Runs on the caller's thread and fetches each live playlist; a fetch that fails makes
         * build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            // A cancel or a failure changes the state and ends the loop before the next entry.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
                if (!needsExpanding(type, files[i])) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // Each stream becomes its own track with the entry's title, description and
                    // type, so a .pls naming two streams gives two tracks.
                    for (String stream : fetchStreams(files[i])) {
                        tracks.add(new AudioItem(stream, titles[i], descriptions[i], type));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Tracks added so far stay in the builder, but build now returns null.
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            // Only a still-running load becomes DONE; FAILED and CANCELLED are kept for build to
            // see.
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /** Example: a .pls line "File1=http://host/stream" and an .m3u line "http://host/stream" give that address. */
        private static List<String> fetchStreams(String playlistUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                List<String> streams = new ArrayList<>();
                // The whole body is read into memory as UTF-8 and split on LF or CRLF line ends.
                for (String line : new String(FileDownloader.readAll(in), StandardCharsets.UTF_8).split("\r?\n")) {
                    line = line.trim();
                    // Case-insensitive, so "file2=" counts too; the address is everything after
                    // the first '='.
                    if (line.matches("(?i)file\\d+=.*")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        streams.add(line);
                    }
                }
                // A playlist with no streams counts as a failed fetch, so addTracks marks the
                // builder FAILED.
                if (streams.isEmpty()) {
                    throw new IOException("No stream in " + playlistUrl);
                }
                return streams;
            } finally {
                connection.disconnect();
            }
        }

        /** The id defaults to the path, so lists built for the same station are the same list. */
        public Playlist build() {
            // PENDING, RUNNING and DONE builders all build; only FAILED or CANCELLED give null.
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null ? id : path);
            playlist.name = path;
            playlist.version = version;
            playlist.apiVersion = apiVersion;
            playlist.timestamp = timestamp;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The new playlist starts with current index -1 and the default player state.
            playlist.items.addAll(tracks);
            return playlist;
        }

        /**
         * May be called from another thread; a running addTracks stops before its next entry and
         * build then returns null.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile, so another thread may read or change it while a load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was last written, in wall-clock milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The same file under the app's files folder that openFileOutput writes in save.
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                // Taken before parsing, so it is set even when the JSON turns out invalid.
                timestamp = file.lastModified();
                Playlist loaded = fromJson(new JSONObject(new String(FileDownloader.readAll(in), StandardCharsets.UTF_8)));
                // If another thread changed the state meanwhile, the parsed list is dropped and
                // that state kept.
                if (state == LoadState.RUNNING) {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle only IOException; the state is FAILED
                // either way.
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Needs a playlist, given to the constructor or loaded first; MODE_PRIVATE replaces any
         * earlier file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds when the loader was made without a playlist.
            return playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
