/*
 * Runs AudioCacheService under Robolectric the way the screens do. It is bound through ServiceHost
 * and then driven by started intents and direct calls, while a LocalWeb serves the audio URL. Each
 * test waits for the broadcasts or item statuses a job produces, then checks the cache map, the
 * files on disk and the requests LocalWeb received. setUp resets the held map of all three cache
 * file names and selects "audio_cache.dat", so each test starts from that file.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each job of AudioCacheService, bound and started as the screens do, through the services it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://media.example.org/audio/harbour.mp3";
    private static final String DOWNLOAD = "nl.nordato.apps.AudioCache.action.DOWNLOAD";
    private static final String FROM_URI = "nl.nordato.apps.extra.FROM_URI";
    private static final String FILENAME = "nl.nordato.apps.extra.FILENAME";
    /**
     * Filled with 7 in setUp, so a stored file can be compared byte for byte with what was served.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalWeb web;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String file : new String[]{"audio_cache.dat", "Audio436439_cache.dat", "other.dat"}) {
            // The held maps are reached through static methods, so each name is reset here before
            // the next test can see an earlier test's entries.
            AudioCacheService.putCache(file, null);
        }
        // Only URL is served; the missing-file test expects a 404 for any other URL.
        web = new LocalWeb().serve(URL, 200, "audio/mpeg", AUDIO);
        host = new ServiceHost();
        // as the screen's cacheConnection does
        cache = host.bindable(AudioCacheService.class);
        // From here on, getItem, setStatus and isCached work on the map of this file.
        cache.selectFile("audio_cache.dat");
        host.run();
    }

    @After
    public void tearDown() {
        host.shutdown();
        web.close();
    }

    /**
     * Each job intent names the track's URL in FROM_URI, and the explicit component sends it to
     * AudioCacheService.
     */
    private Intent intent(String action, String key) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(FROM_URI, key);
    }

    private void start(String action, String key) {
        app.startService(intent(action, key));
    }

    private boolean status(String key, CacheItem.Status status) {
        return cache.getItem(key).status == status;
    }

    @Test
    public void downloadStoresTheFileAndThenFindsItInTheCache() throws Exception {
        // Both broadcasts go into one list, so its size counts finished requests of either kind.
        List<Intent> heard = host.listen(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE);
        start(DOWNLOAD, URL);
        host.await(() -> heard.size() == 1);

        CacheItem item = cache.getItem(URL);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(cache.getFilePath(URL));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(AudioCacheService.ACTION_DOWNLOADED, heard.get(0).getAction());
        assertEquals(file.getPath(), heard.get(0).getStringExtra("nl.nordato.apps.extra.TO_PATH"));

        start(DOWNLOAD, URL);
        host.await(() -> heard.size() == 2);
        assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, heard.get(1).getAction());
        // A single request at LocalWeb shows that the second DOWNLOAD was answered from the cache
        // without fetching.
        assertEquals(1, web.requested.size());
        // the request that downloads nothing takes the service out of the foreground again
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplaySendsTheGivenIntent() {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("nl.nordato.apps.audio.action.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the given PendingIntent is expected to be sent once the file is
        // cached; it shows up as the application's first broadcast.
        app.startService(intent(DOWNLOAD, URL).putExtra("nl.nordato.apps.extra.AUTOPLAY", true)
                .putExtra("nl.nordato.apps.extra.AUTOPLAY_INTENT", play));
        host.await(() -> cache.isCached(URL));
        assertEquals("nl.nordato.apps.audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelDownloadStopsADownloadInProgress() {
        // With hold set, the test expects the download to stay in progress until the latch is
        // counted down below.
        web.hold = new CountDownLatch(1);
        // the download's own end, which carries TO_PATH as the answer to a stray cancel does not
        List<Intent> ends = host.listen("nl.nordato.apps.FileDownloader.broadcast.CANCELLED",
                "nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED");
        start(DOWNLOAD, URL);
        host.await(() -> status(URL, CacheItem.Status.DOWNLOADING));
        cache.cancelDownload(URL);
        // The cancel's work runs before the latch is released, so it lands while the download is
        // still open.
        host.run();
        web.hold.countDown();
        // Waiting for an end that carries TO_PATH makes the asserts run only after the downloader
        // itself has finished.
        host.await(() -> ends.stream().anyMatch(end -> end.hasExtra("nl.nordato.apps.extra.TO_PATH")));
        assertTrue(status(URL, CacheItem.Status.CANCELLED));
        assertFalse(cache.isCached(URL));
        assertFalse(new File(cache.getFilePath(URL)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // Builds a finished download by hand: a file in the map's directory, its name recorded for
        // URL, and the item marked downloaded.
        File file = new File(cache.cache.getDirectory(), "harbour.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        cache.cache.setLocalFilename(URL, "harbour.mp3");
        cache.setDownloaded(URL, true);
        List<Intent> deleted = host.listen(AudioCacheService.ACTION_DELETED);

        start("nl.nordato.apps.AudioCache.action.DELETE", URL);
        host.await(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("nl.nordato.apps.extra.TO_PATH"));
    }

    @Test
    public void savedCacheIsRestoredInANewServiceInstance() {
        cache.cache.setLocalFilename(URL, "harbour.mp3");
        cache.setDownloaded(URL, true);
        cache.setStatus(URL, CacheItem.Status.PAUSED);
        cache.setProgress(URL, 1234);
        List<Intent> saved = host.listen(AudioCacheService.ACTION_SAVED);
        // No FILENAME is given, yet the restore below reads "audio_cache.dat", so the save is
        // expected to write the selected file.
        app.startService(new Intent("nl.nordato.apps.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.await(() -> saved.size() == 1);

        // a new process: nothing is held in memory
        host.shutdown();
        // Dropping the held map means the values checked below can only come from the file written
        // above.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new ServiceHost();
        cache = host.bindable(AudioCacheService.class);
        // LOAD_CACHE is sent and run before the file is selected again; getItem must then return
        // each field as it was saved.
        app.startService(new Intent("nl.nordato.apps.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(FILENAME, "audio_cache.dat"));
        host.run();
        cache.selectFile("audio_cache.dat");

        CacheItem item = cache.getItem(URL);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("harbour.mp3", item.fileName);
        assertEquals(1234, item.progress);
    }

    @Test
    public void saveOfAnotherFileWritesThatFilesOwnMap() throws Exception {
        String old = "http://media.example.org/audio/old.mp3";
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(old, CacheItem.Status.DOWNLOADED);
        AudioCacheService.putCache("other.dat", other);
        cache.setStatus(URL, CacheItem.Status.QUEUED);
        List<Intent> saved = host.listen(AudioCacheService.ACTION_SAVED);
        // The written file must hold other's entries, not the selected map's, and the held map
        // must stay the same object.
        app.startService(new Intent("nl.nordato.apps.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(FILENAME, "other.dat"));
        host.await(() -> saved.size() == 1);

        AudioCacheMap written = AudioCacheMap.read(app.getFileStreamPath("other.dat"));
        assertTrue(written.contains(old));
        assertFalse(written.contains(URL));
        assertSame(other, AudioCacheService.getCache("other.dat"));
    }

    @Test
    public void loadAndMergeTakesInTheScreensFileAndDeletesIt() throws Exception {
        String old = "http://media.example.org/audio/old.mp3";
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setStatus(old, CacheItem.Status.DOWNLOADED);
        screens.setDownloaded(old, true);
        File file = app.getFileStreamPath("Audio436439_cache.dat");
        screens.write(file);
        cache.setStatus(URL, CacheItem.Status.QUEUED);
        List<Intent> loaded = host.listen(AudioCacheService.ACTION_LOADED);

        // Expected to merge the screens' file into the selected map, broadcast LOADED and delete
        // the file; the wait needs both the broadcast and the deletion.
        cache.loadAndMerge("Audio436439_cache.dat");
        host.await(() -> loaded.size() == 1 && !file.exists());
        assertTrue(cache.isCached(old));
        // URL's QUEUED status must survive the merge, since the screens' file does not hold it.
        assertTrue(status(URL, CacheItem.Status.QUEUED));
    }

    @Test
    public void missingOrHtmlAnswersEndInError() {
        String page = "http://media.example.org/audio/page.mp3";
        String missing = "http://media.example.org/audio/missing.mp3";
        // An answer typed text/html, which must end in ERROR instead of being stored as audio.
        web.serve(page, "text/html; charset=UTF-8", "<html><body>Sign in</body></html>");
        List<Intent> errors = host.listen(AudioCacheService.ACTION_ERROR);
        start(DOWNLOAD, missing);
        start(DOWNLOAD, page);
        host.await(() -> status(missing, CacheItem.Status.ERROR) && status(page, CacheItem.Status.ERROR));
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertFalse(new File(cache.getFilePath(page)).exists());
        // The first error is expected from missing, which was started first, and it names the 404;
        // the second names the content type.
        assertTrue(errors.get(0).getStringExtra("nl.nordato.apps.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra("nl.nordato.apps.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadForAFileNoLongerSelectedIsRecordedInThatFile() throws Exception {
        web.hold = new CountDownLatch(1);
        List<Intent> downloaded = host.listen(AudioCacheService.ACTION_DOWNLOADED);
        start(DOWNLOAD, URL);
        host.await(() -> status(URL, CacheItem.Status.DOWNLOADING));
        // The selection changes mid-download; the finished download must still be recorded in
        // "audio_cache.dat", the file selected when it started.
        cache.selectFile("other.dat");
        host.run();
        web.hold.countDown();
        host.await(() -> downloaded.size() == 1);

        // URL is not tracked in other.dat's map, while the first file, read back from disk, shows
        // it cached at a path that exists.
        assertFalse(cache.isTracked(URL));
        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(first.isCached(URL));
        assertTrue(new File(first.getLocalPath(URL)).exists());
    }
}
