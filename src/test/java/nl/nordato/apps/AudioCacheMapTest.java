/*
 * Tests AudioCacheMap on its own. The status listener must fire only on a real change. Merge must
 * settle entries that both maps hold. createLocalFilename must skip names already taken by entries
 * or by files on disk, and the replaced file must go through the constructor's callback.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the cache's record that AudioCacheService's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://media.example.org/audio/a.mp3";
    private static final String B = "http://media.example.org/audio/b.mp3";
    private static final String C = "http://media.example.org/audio/c.mp3";

    @Test
    public void statusListenerHearsEachChangeOnce() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        // Each call is recorded as "filename status", so the list shows both the order and the
        // number of notifications.
        map.statusListener = (filename, status) -> heard.add(filename + " " + status);
        map.setStatus(A, CacheItem.Status.PLAYING);
        // Setting the same status again must not notify, so PLAYING appears only once in the
        // expected list.
        map.setStatus(A, CacheItem.Status.PLAYING);
        map.setStatus(A, CacheItem.Status.STOPPED);
        assertEquals(Arrays.asList(A + " PLAYING", A + " STOPPED"), heard);
    }

    @Test
    public void mergeKeepsAnOnlyDownloadAndOtherwiseTakesTheOtherItem() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setDownloaded(A, true);
        theirs.setStatus(A, CacheItem.Status.ERROR);
        mine.setStatus(B, CacheItem.Status.QUEUED);
        theirs.setStatus(B, CacheItem.Status.PLAYING);
        theirs.setStatus(C, CacheItem.Status.QUEUED);

        // After the merge, A is downloaded only in mine, so it stays cached with status NONE and
        // ignores theirs' ERROR. B takes theirs' PLAYING, and C, held only by theirs, is added.
        mine.merge(theirs);
        assertTrue(mine.isCached(A));
        assertEquals(CacheItem.Status.NONE, mine.getStatus(A));
        assertEquals(CacheItem.Status.PLAYING, mine.getStatus(B));
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus(C));
    }

    @Test
    public void newLocalNamesAvoidNamesInUseAndAReplacedFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records the entry, the deleted file's name and the success flag; the test
        // waits for it with host.await instead of checking at once.
        AudioCacheMap map = new AudioCacheMap((filename, path, success) ->
                deleted.add(filename + " " + new File(path).getName() + " " + success));
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        Files.write(new File(directory, "a.mp3").toPath(), new byte[1]);
        map.setLocalFilename(A, "a.mp3");
        map.setLocalFilename(B, "a-1.mp3");

        // "a.mp3" exists on disk and "a-1.mp3" is B's name, so the expected free name is
        // "a-2.mp3".
        String name = map.createLocalFilename(A);
        assertEquals("a-2.mp3", name);
        map.setLocalFilename(A, name);
        new ServiceHost().await(() -> !deleted.isEmpty());
        assertEquals(A + " a.mp3 true", deleted.get(0));
        assertFalse(new File(directory, "a.mp3").exists());
    }
}
