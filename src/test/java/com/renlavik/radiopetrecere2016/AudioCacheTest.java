package com.renlavik.radiopetrecere2016;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AudioCacheTest extends StationTest {

    @Test
    public void theStationBindsTheCacheAndItsSyncTaskReconcilesThePlaylistsEntries() throws Exception {
        Harness harness = new Harness();
        ActivityController<? extends Activity> controller = harness.openFromLauncher(station);
        AudioCacheService cache = harness.service(AudioCacheService.class);
        harness.until(harness.service(AudioService.class)::isPlaying);
        // the station named the shared cache file
        assertEquals(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));

        // a downloaded file in the cache folder becomes cached, and the playing track is marked
        File file = new File(AudioCacheMap.getDirectory(), "stream.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cacheMap.setPath(Harness.STREAM, file.getPath());
        cache.setStatus(Harness.STREAM, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop().restart().start().resume();
        harness.until(() -> cache.isCached(Harness.STREAM)
                && cache.getCacheItem(Harness.STREAM).state == CacheItem.CacheState.STREAMING);

        // a cached entry whose file is gone is cached no more
        assertTrue(file.delete());
        controller.pause().stop().restart().start().resume();
        harness.until(() -> !cache.isCached(Harness.STREAM));
    }
}
