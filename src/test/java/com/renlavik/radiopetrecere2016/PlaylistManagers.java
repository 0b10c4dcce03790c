package com.renlavik.radiopetrecere2016;

import android.content.ContextWrapper;

import java.lang.reflect.Method;

/**
 * Reaches a station's PlaylistManager by its class, as the station reaches its own. The managers
 * keep the names they came with: each member is looked up by the names they give it.
 */
final class PlaylistManagers {
    private PlaylistManagers() {
    }

    static PlaylistStatus status(Class<?> manager, ContextWrapper context) {
        try {
            return (PlaylistStatus) method(manager, new String[]{"getStatus", "readStatus"}, ContextWrapper.class).invoke(null, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setCurrent(Class<?> manager, Playlist playlist) {
        try {
            method(manager, new String[]{"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class).invoke(null, playlist);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Playlist current(Class<?> manager) {
        try {
            return (Playlist) method(manager, new String[]{"getCurrentPlaylist", "getLoadedPlaylist"}).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first of the names that the manager declares with these parameters. */
    private static Method method(Class<?> manager, String[] names, Class<?>... parameters) throws NoSuchMethodException {
        for (String name : names) {
            try {
                return manager.getDeclaredMethod(name, parameters);
            } catch (NoSuchMethodException e) {
                // the manager names it otherwise
            }
        }
        throw new NoSuchMethodException(manager.getName() + "." + String.join(" or ", names));
    }
}
