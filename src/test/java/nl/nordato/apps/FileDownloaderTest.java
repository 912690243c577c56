/*
 * Starts FileDownloader as a service with intent extras and checks the broadcasts it answers with.
 * A ServiceHost listens for the actions and drives the started work, and a LocalWeb records every
 * URL that is fetched. Each test registers its listener before it starts the service, so no answer
 * can be missed. tearDown shuts the host down after every test.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * FileDownloader's rules that the cache's download and cancel rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * LocalWeb serves this URL in the first test only; the cancel test only gets it echoed back,
     * with no server running.
     */
    private static final String URL = "http://media.example.org/audio/harbour.mp3";
    private static final String FROM_URI = "nl.nordato.apps.extra.FROM_URI";
    private static final String AUDIO_CACHE_FILENAME = "nl.nordato.apps.extra.AUDIO_CACHE_FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        try (LocalWeb web = new LocalWeb().serve(URL, "audio/mpeg", "new")) {
            File target = new File(app.getFilesDir(), "harbour.mp3");
            Files.write(target.toPath(), "old".getBytes());
            // Both the success and the error action are heard, so the single answer that arrives
            // shows which way the download went.
            List<Intent> heard = host.listen("nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED",
                    "nl.nordato.apps.FileDownloader.broadcast.ERROR");
            app.startService(new Intent(app, FileDownloader.class).putExtra(FROM_URI, URL)
                    .putExtra("nl.nordato.apps.extra.TO_PATH", target.getPath())
                    .putExtra("nl.nordato.apps.extra.OVERWRITE", false));
            // The test waits for the answer instead of reading it at once, because the answer
            // comes only after the service's own work ends.
            host.await(() -> heard.size() == 1);

            assertEquals("nl.nordato.apps.FileDownloader.broadcast.ERROR", heard.get(0).getAction());
            assertEquals("old", new String(Files.readAllBytes(target.toPath())));
            // An empty request log shows that the existing file stopped the download before
            // anything was fetched.
            assertTrue(web.requested.isEmpty());
        }
    }

    @Test
    public void aCancelThatFindsNoDownloadIsAnsweredAtOnce() {
        List<Intent> heard = host.listen("nl.nordato.apps.FileDownloader.broadcast.CANCELLED");
        app.startService(new Intent("nl.nordato.apps.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(FROM_URI, URL)
                .putExtra("nl.nordato.apps.extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(AUDIO_CACHE_FILENAME, "audio_cache.dat"));
        // The answer is read right after one run, with no wait, so the CANCELLED broadcast must
        // come from the cancel itself and not from a download.
        host.run();
        // The broadcast carries back the URL and cache filename it was given, so a listener can
        // tell which request it answers.
        assertEquals(URL, heard.get(0).getStringExtra(FROM_URI));
        assertEquals("audio_cache.dat", heard.get(0).getStringExtra(AUDIO_CACHE_FILENAME));
    }
}
