/*
 * Tests the tasks that read a track's tags, AssetInfoTask on a bundled asset's descriptor and
 * HttpTrackInfoTask on an address, and checks that a cancelled ShoutcastTask reports only its
 * cancellation. Tags are faked through ShadowMediaMetadataRetriever, keyed by DataSource, so each
 * registration must use the key the task's lookup produces. Outcome records each callback, and its
 * await drives the main looper and a ServiceHost until a report arrives, then checks that it is
 * the only one and of the expected kind. ShoutcastTaskTest reuses Outcome.
 */
package nl.nordato.apps;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String REMOTE = "http://media.example.org/audio/harbour.mp3";
    /**
     * Keyed as the address with an empty header map; shared by both remote tests.
     */
    private static final DataSource REMOTE_SOURCE = DataSource.toDataSource(REMOTE, new HashMap<String, String>());

    /** Records what a task reports. */
    static final class Outcome implements PlaylistResultCallback {
        /**
         * Keeps every call in order, so a success followed by a cancel fails await's single-entry
         * check.
         */
        final List<String> calls = new ArrayList<>();
        Object result;
        int errorCode;
        Object errorDetail;

        @Override
        public void onSuccess(Object result) {
            calls.add("success");
            this.result = result;
        }

        @Override
        public void onFail(int errorCode, Object errorDetail) {
            calls.add("fail");
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
        }

        @Override
        public void onCancelled() {
            calls.add("cancelled");
        }

        /** Waits for the report and checks it is the only one. */
        Outcome await(String expected) {
            // Each wait uses a fresh ServiceHost, and it fails after ten seconds.
            new ServiceHost().await(() -> !calls.isEmpty());
            // One more idle lets a second callback, posted right after the first, arrive before
            // the check, so duplicates are caught.
            ServiceHost.idle();
            assertEquals(Collections.singletonList(expected), calls);
            return this;
        }
    }

    private static AssetFileDescriptor openAsset(String name) throws IOException {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio436439/playlist_861588_266178_436439/" + name);
    }

    @Test
    public void assetTaskReadsTheBundledTracksTags() throws IOException {
        AssetFileDescriptor afd = openAsset("morning.wav");
        // The key is the asset's descriptor, start offset and length, which the task must pass on
        // unchanged for these tags to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Harbour Band");
        Outcome outcome = new Outcome();

        new AssetInfoTask(outcome).execute(afd);

        TrackMetadata metadata = (TrackMetadata) outcome.await("success").result;
        // No year was registered, and it comes back as an empty string, not null.
        assertEquals(Arrays.asList("Morning", "Days", "Harbour Band", ""),
                Arrays.asList(metadata.getTitle(), metadata.getAlbum(), metadata.getArtist(), metadata.getYear()));
    }

    @Test
    public void remoteTaskReadsTheFilesTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_SOURCE, METADATA_KEY_TITLE, "Harbour");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_SOURCE, METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_SOURCE, METADATA_KEY_ARTIST, "Gulls");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_SOURCE, METADATA_KEY_YEAR, "1999");
        Outcome outcome = new Outcome();

        new HttpTrackInfoTask(outcome).execute(REMOTE);

        TrackMetadata metadata = (TrackMetadata) outcome.await("success").result;
        assertEquals(Arrays.asList("Harbour", "Coast", "Gulls", "1999"),
                Arrays.asList(metadata.getTitle(), metadata.getAlbum(), metadata.getArtist(), metadata.getYear()));
    }

    @Test
    public void untaggedTrackGivesNullAndUnreadableOneFails() throws IOException {
        // No tags at all: null, for which the screen shows the playlist's title.
        Outcome untagged = new Outcome();
        new AssetInfoTask(untagged).execute(openAsset("evening.wav"));
        // No tags are registered for this asset, and that still counts as success, with a null
        // result.
        assertNull(untagged.await("success").result);

        IllegalArgumentException unreadable = new IllegalArgumentException("not audio");
        // The lookup of the remote address throws this exception. The test expects the unreadable
        // code, with this same object as the detail.
        ShadowMediaMetadataRetriever.addException(REMOTE_SOURCE, unreadable);
        Outcome failed = new Outcome();
        new HttpTrackInfoTask(failed).execute(REMOTE);
        failed.await("fail");
        assertEquals(TrackInfoTask.FAIL_UNREADABLE, failed.errorCode);
        assertSame(unreadable, failed.errorDetail);
    }

    @Test
    public void cancelledTaskReportsOnlyCancelled() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            web.serve("http://radio.example.org:8000/7.html", "text/html", "<html><body>1,1,1,1,1,128,Song</body></html>");
            Outcome outcome = new Outcome();
            ShoutcastTask task = new ShoutcastTask(outcome);
            task.execute("http://radio.example.org:8000/live");
            // The request is under way; its result has not reached the main thread yet.
            while (web.requested.isEmpty()) {
                // Polls until the server has seen the request, so the cancel lands mid-fetch.
                Thread.sleep(5);
            }

            // Cancelled while the page is being fetched.
            task.cancel(true);

            // Only the cancellation may be reported; a late success would make the call list
            // longer.
            outcome.await("cancelled");
        }
    }
}
