package com.renlavik.radiopetrecere2016;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AudioCacheTest extends StationTest {

    @Test
    public void theStationBindsTheCacheAndItsSyncTaskReconcilesThePlaylistsEntries() throws Exception {
        Harness harness = new Harness();
        ActivityController<? extends Activity> controller = harness.openFromLauncher(station);
        AudioCacheService cache = harness.service(AudioCacheService.class);
        harness.until(harness.service(AudioService.class)::isPlaying);
        // the station named the shared cache file
        assertEquals(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));

        // a stale entry: flagged cached with no file, and marked as playing
        cache.setCached(Harness.STREAM, true);
        cache.setStatus(Harness.STREAM, CacheItem.CacheState.PLAYING);
        controller.pause().stop().restart().start().resume();
        harness.until(() -> !cache.isCached(Harness.STREAM));
        harness.until(() -> cache.getCacheItem(Harness.STREAM).state == CacheItem.CacheState.STREAMING);
        assertFalse(cache.isCached(Harness.STREAM));
    }
}
