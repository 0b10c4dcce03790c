package com.renlavik.radiopetrecere2016;

import android.content.ContextWrapper;

/** Reaches a station's PlaylistManager by its class, as the station reaches its own. */
final class PlaylistManagers {
    private PlaylistManagers() {
    }

    static PlaylistStatus status(Class<?> manager, ContextWrapper context) {
        try {
            java.lang.reflect.Method read;
            try {
                read = manager.getDeclaredMethod("getStatus", ContextWrapper.class);
            } catch (NoSuchMethodException e) {
                // The other name that the first-commit managers give it
                read = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
            }
            return (PlaylistStatus) read.invoke(null, context);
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
