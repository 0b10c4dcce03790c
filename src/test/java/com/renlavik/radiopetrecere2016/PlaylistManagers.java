package com.renlavik.radiopetrecere2016;

import android.content.ContextWrapper;

/** Reaches a station's PlaylistManager by its class, as the station reaches its own. */
final class PlaylistManagers {
    private PlaylistManagers() {
    }

    /** The stations' managers name their status reader getStatus or readStatus. */
    static PlaylistStatus status(Class<?> manager, ContextWrapper context) {
        try {
            java.lang.reflect.Method reader;
            try {
                reader = manager.getDeclaredMethod("getStatus", ContextWrapper.class);
            } catch (NoSuchMethodException e) {
                reader = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
            }
            return (PlaylistStatus) reader.invoke(null, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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
