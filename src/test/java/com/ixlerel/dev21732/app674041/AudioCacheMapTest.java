/*
 * Tests AudioCacheMap on its own, without any service. Each test builds a fresh map and records
 * every listener call as a string in heard, so one assertEquals on heard.toString() checks both
 * which calls were made and their order. The three tests cover status reports on state changes,
 * eviction once capacity is passed, and merging another map.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> heard = new ArrayList<>();

    @Test
    public void aNewEntryOrStateIsReportedOnce() {
        // The second constructor argument is the listener for removed entries; null means no one
        // hears evictions in this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, state) -> heard.add(key + " " + state);
        // Setting NONE twice and then QUEUED is expected to give two reports, not three: a
        // repeated state for an existing entry is not reported again.
        map.setState("http://example.com/a/x.mp3", CacheItem.CacheState.NONE);
        map.setState("http://example.com/a/x.mp3", CacheItem.CacheState.NONE);
        map.setState("http://example.com/a/x.mp3", CacheItem.CacheState.QUEUED);
        assertEquals("[http://example.com/a/x.mp3 NONE, http://example.com/a/x.mp3 QUEUED]", heard.toString());
        // the screens pass CacheItem.fileName instead of the key
        assertEquals(map.getFilePath("http://example.com/a/x.mp3"),
                map.getFilePath(map.getItem("http://example.com/a/x.mp3").fileName));
        // Two keys that end in the same file name but sit in different folders must get different
        // paths, so the path depends on more than the last segment of the key.
        assertFalse(map.getFilePath("http://example.com/a/x.mp3").equals(map.getFilePath("http://example.com/b/x.mp3")));
    }

    @Test
    public void pastCapacityTheOldestEntryGoesWithItsFile() throws Exception {
        // Capacity 2 with three keys: the third setFlag pushes out the oldest entry, 1.mp3, and
        // the listener is expected to get its key, its file path and true.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> heard.add(key + " " + path + " " + ok));
        File file = new File(map.getFilePath("http://example.com/1.mp3"));
        // The file for 1.mp3 is created before the eviction so the test can see it deleted; mkdirs
        // is needed because the cache folder under the temp directory may not exist yet.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFlag("http://example.com/1.mp3", true);
        map.setFlag("http://example.com/2.mp3", true);
        map.setFlag("http://example.com/3.mp3", true);
        assertEquals("[http://example.com/1.mp3 " + file.getPath() + " true]", heard.toString());
        assertFalse(file.exists());
        assertFalse(map.contains("http://example.com/1.mp3"));
        assertTrue(map.contains("http://example.com/3.mp3"));
    }

    @Test
    public void aMergeTakesTheOtherEntriesSilently() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag("http://example.com/1.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://example.com/1.mp3", CacheItem.CacheState.ERROR);
        other.setState("http://example.com/2.mp3", CacheItem.CacheState.DOWNLOADED);
        // The listener is attached only after both maps are filled, and the merge is expected not
        // to call it at all.
        map.statusListener = (key, state) -> heard.add(key);
        map.mergeFrom(other);
        // The other map's entry replaces this map's entry wholesale, so the cached flag set
        // earlier on 1.mp3 is lost and the state becomes ERROR.
        assertFalse(map.getItem("http://example.com/1.mp3").cached);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("http://example.com/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("http://example.com/2.mp3"));
        assertTrue(heard.isEmpty());
    }
}
