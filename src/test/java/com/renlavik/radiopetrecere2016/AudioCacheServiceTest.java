package com.renlavik.radiopetrecere2016;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service downloads a file, marks it cached and saves its cache file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void downloadsIntoTheCacheAndSavesTheCacheFile() throws Exception {
        Harness harness = new Harness();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.setCurrentFile("test_cache.dat");
        String file = "http://127.0.0.1:" + standin.ShoutcastServer.PORT + "/listen.pls";
        assertTrue(cache.enqueueDownload(file));
        harness.until(() -> cache.isCached(file));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(file).state);
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(cache.getPath(file)).toPath())).contains("/stream"));
        harness.until(() -> harness.app.getFileStreamPath("test_cache.dat").exists());

        // asked again, the cached file is ready at once and the download notification goes
        assertTrue(cache.enqueueDownload(file));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(file).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a missing file: the download fails and the entry says so
        String missing = "http://127.0.0.1:1/none.mp3";
        cache.enqueueDownload(missing);
        harness.until(() -> cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
    }
}
