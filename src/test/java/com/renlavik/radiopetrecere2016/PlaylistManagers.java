package com.renlavik.radiopetrecere2016;

import android.content.ContextWrapper;

/** Reaches a station's PlaylistManager by its class, as the station reaches its own. */
final class PlaylistManagers {
    private PlaylistManagers() {
    }

    static PlaylistStatus status(Class<?> manager, ContextWrapper context) {
        try {
            return (PlaylistStatus) statusReader(manager).invoke(null, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The manager's own status reader: getStatus in some stations, readStatus in others. */
    private static java.lang.reflect.Method statusReader(Class<?> manager) throws NoSuchMethodException {
        try {
            return manager.getDeclaredMethod("getStatus", ContextWrapper.class);
        } catch (NoSuchMethodException e) {
            return manager.getDeclaredMethod("readStatus", ContextWrapper.class);
        }
    }

    static void setCurrent(Class<?> manager, Playlist playlist) {
        try {
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Playlist current(Class<?> manager) {
        try {
            return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
