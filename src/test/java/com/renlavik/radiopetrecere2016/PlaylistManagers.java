package com.renlavik.radiopetrecere2016;

import android.content.ContextWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Reaches a station's PlaylistManager by its class, as the station reaches its own: each manager
 * names its status and current-playlist members in its own way, so they are found by their types.
 */
final class PlaylistManagers {
    private PlaylistManagers() {
    }

    private static Object call(Class<?> manager, Class<?> returns, Class<?>[] types, Object... args) {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), types)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(manager + " has no static " + returns + Arrays.toString(types));
    }

    static PlaylistStatus status(Class<?> manager, ContextWrapper context) {
        return (PlaylistStatus) call(manager, PlaylistStatus.class, new Class<?>[]{ContextWrapper.class}, context);
    }

    static void setCurrent(Class<?> manager, Playlist playlist) {
        call(manager, void.class, new Class<?>[]{Playlist.class}, playlist);
    }

    static Playlist current(Class<?> manager) {
        return (Playlist) call(manager, Playlist.class, new Class<?>[0]);
    }
}
