/*
 * Drives the track-info action from a row's context menu on the screens under Robolectric and
 * checks the dialog it ends in. showInfo and fields are shared by the nested classes: showInfo
 * opens the dialog through a ScreenFixture, and fields reads its six text and heading pairs.
 * BothScreens runs each of its tests once per screen class, with tags faked through
 * ShadowMediaMetadataRetriever keyed by DataSource. LiveStream checks the stats page the fixture's
 * local web serves, and FeedEpisode checks the fallback when the tag lookup throws.
 */
package nl.nordato.apps;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track info chosen from a row's context menu, through the progress dialog to the track-info
 * dialog.
 */
@RunWith(Enclosed.class)
public class ScreenTrackInfoTest {

    /**
     * The only page the live-stream row may request; the tests compare the whole request list with
     * just this entry, so a second fetch or another address fails them.
     */
    private static final String STATS = "http://radio.example.org:8000/7.html";
    /**
     * Multi-line fields are compared against texts joined with the host's line separator, not a
     * fixed newline.
     */
    private static final String NL = System.lineSeparator();
    /** The dialog's fields in the order fields() reads them. */
    private static final int[][] FIELDS = {{R.id.title_text, R.id.title_text}, {R.id.artist_text, R.id.artist_heading},
            {R.id.album_text, R.id.album_heading}, {R.id.year_text, R.id.year_heading},
            {R.id.shoutcast_text, R.id.shoutcast_heading}, {R.id.description_text, R.id.description_heading}};

    /** Chooses track info on the row and waits for the track-info dialog. */
    static Dialog showInfo(ScreenFixture f, int row) {
        // Fails at once if the menu item could not be chosen, instead of timing out in the wait
        // below.
        assertTrue(f.chooseFromRow(row, R.string.audio_context_menu_track_info));
        // The progress dialog shows first and lacks the title view, so waiting only for a showing
        // dialog would return it; await fails after ten seconds.
        f.host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The condition above has just proved this to be the track-info dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, Shoutcast stats and description as shown, null where hidden with its heading. */
    static List<String> fields(Dialog dialog) {
        List<String> shown = new ArrayList<>();
        // Each pair is text view, then heading; the title pair names its text view twice, so its
        // heading check always passes.
        for (int[] ids : FIELDS) {
            TextView text = (TextView) dialog.findViewById(ids[0]);
            boolean visible = text.getVisibility() == View.VISIBLE;
            // A field shown without its heading, or a heading left over a hidden field, fails
            // here.
            assertEquals(visible, dialog.findViewById(ids[1]).getVisibility() == View.VISIBLE);
            // Hidden gives null, so an expected null means the row is hidden, not shown empty.
            shown.add(visible ? text.getText().toString() : null);
        }
        return shown;
    }

    /**
     * Each test runs once per row of screens(), and the run is labelled with that row's first
     * value.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class BothScreens {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            // Per row: label, activity class, index of the remote row, the address its tags are
            // keyed by, then the expected descriptions of row 0 and of the remote row.
            return Arrays.asList(
                    new Object[]{"Audio436439", Audio436439.class, 2, ScreenFixture.REMOTE,
                            "A bundled track", "A track streamed from the web, which can be downloaded"},
                    new Object[]{"Audio436440", Audio436440.class, 1, "http://media.example.org/podcast/1.mp3",
                            "A bundled introduction", "The first"});
        }

        private final Class<? extends Activity> screenClass;
        private final int remoteRow;
        private final String remoteUrl;
        private final String bundledDescription;
        private final String remoteDescription;
        /**
         * Built in start and closed in stop, so no screen outlives its test.
         */
        private ScreenFixture f;

        /**
         * Arguments come in the order of a screens() row; the label is not kept.
         */
        public BothScreens(String name, Class<? extends Activity> screenClass, int remoteRow, String remoteUrl,
                           String bundledDescription, String remoteDescription) {
            this.screenClass = screenClass;
            this.remoteRow = remoteRow;
            this.remoteUrl = remoteUrl;
            this.bundledDescription = bundledDescription;
            this.remoteDescription = remoteDescription;
        }

        @Before
        public void start() throws Exception {
            f = new ScreenFixture(screenClass);
        }

        @After
        public void stop() {
            f.close();
        }

        /**
         * Registers the same four tags for the source, so every expected list here starts Tide,
         * Gulls, Coast, 1999; a lookup under any other source finds none of them.
         */
        private static void tag(DataSource source) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tide");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gulls");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Coast");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        }

        @Test
        public void bundledTrackShowsItsTags() {
            // The screen opens its own descriptor of the asset: every descriptor stands for it.
            DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
            // Keyed by the transform's output, so whichever descriptor the screen opens resolves
            // to these tags.
            tag(DataSource.toDataSource("bundled"));

            // The stats field is expected hidden because row 0 is not a stream.
            assertEquals(Arrays.asList("Tide", "Gulls", "Coast", "1999", null, bundledDescription), fields(showInfo(f, 0)));
        }

        @Test
        public void remoteFileShowsItsTags() {
            // Keyed as the address with an empty header map.
            tag(DataSource.toDataSource(remoteUrl, new HashMap<String, String>()));

            assertEquals(Arrays.asList("Tide", "Gulls", "Coast", "1999", null, remoteDescription), fields(showInfo(f, remoteRow)));
        }

        @Test
        public void bundledTrackInfoBeingReadAtARotationIsReadAgain() {
            DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
            tag(DataSource.toDataSource("bundled"));
            // Tasks handed to the list's add are queued but never run, so the tag read is still
            // pending when the screen rotates.
            ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
            assertTrue(f.chooseFromRow(0, R.string.audio_context_menu_track_info));
            // Clearing the override before the rotation lets the task the recreated screen starts
            // actually run.
            ShadowPausedAsyncTask.overrideExecutor(null);

            // The old instance is kept because the last dialog id must be read from it after
            // recreation.
            Activity before = f.screen;
            // A copy of the current configuration with only the orientation changed.
            Configuration landscape = new Configuration(before.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            f.controller.configurationChange(landscape);
            // The fixture must point at the new instance; later lookups would otherwise hit the
            // destroyed one.
            f.screen = f.controller.get();
            // Android reopens the progress dialog in onRestoreInstanceState, before a playlist
            // that the screen loads is back; Robolectric leaves that out, so it is done here.
            f.screen.showDialog(shadowOf(before).getLastShownDialogId());
            // The first task never ran, so a title view can only come from the tags being read
            // again by the new screen.
            f.host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

            assertEquals(Arrays.asList("Tide", "Gulls", "Coast", "1999", null, bundledDescription),
                    fields(ShadowDialog.getLatestDialog()));
        }

        @Test
        public void cancellingTheProgressDialogCancelsTheFetch() {
            // Holding the work makes the cancel happen before the fetch has run.
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_track_info));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());

            // Cancelling first and only then running the held work checks that a late completion
            // of the cancelled fetch opens nothing.
            progress.cancel();
            held.forEach(Runnable::run);
            f.settle();

            // No newer dialog was shown after the progress dialog, so the track-info dialog never
            // opened.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    /**
     * Runs once, on the first screen only; row 3 there is the live stream.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class LiveStream {

        private ScreenFixture f;

        @Before
        public void start() throws Exception {
            f = new ScreenFixture(Audio436439.class);
            // Drops requests made while the screen started, so the list holds only those the info
            // action makes.
            f.web.requested.clear();
        }

        @After
        public void stop() {
            f.close();
        }

        @Test
        public void showsTheSongAndTheServersStats() {
            List<String> shown = fields(showInfo(f, 3));

            // Exactly one request, to the stats page.
            assertEquals(Arrays.asList(STATS), f.web.requested);
            // The title field holds the station name, a blank line and the current song; artist,
            // album and year are hidden, and the stats field holds five lines.
            assertEquals(Arrays.asList("Example Radio" + NL + NL + "Harbour Song, Live", null, null, null,
                    "The stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                            + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", "A live stream"), shown);
        }

        @Test
        public void streamWithoutStatsIsNotAskedAgain() {
            // A 404 with an empty body replaces the stats page.
            f.web.serve(STATS, 404, "text/html", new byte[0]);
            // Without stats the title holds only the station name and the stats field is hidden.
            List<String> withoutStats = Arrays.asList("Example Radio", null, null, null, null, "A live stream");
            Dialog info = showInfo(f, 3);
            assertEquals(withoutStats, fields(info));
            // Closes the first dialog so the second showInfo waits for a fresh one.
            info.cancel();

            assertEquals(withoutStats, fields(showInfo(f, 3)));
            // Still one request: the second opening did not fetch the page again.
            assertEquals(Arrays.asList(STATS), f.web.requested);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class FeedEpisode {

        @Test
        public void failedLookupShowsTheEpisodesOwnTitleAndDescription() throws Exception {
            // Registered before the fixture is built: the lookup for the episode's address throws.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://media.example.org/podcast/1.mp3",
                    new HashMap<String, String>()), new IllegalArgumentException("no answer"));
            ScreenFixture f = new ScreenFixture(Audio436440.class);
            try {
                // The failed lookup falls back to the episode's own title and description, with
                // the tag fields hidden.
                assertEquals(Arrays.asList("Episode 1", null, null, null, null, "The first"), fields(showInfo(f, 1)));
                // After the failure the screen no longer holds the task.
                assertNull(((Audio436440) f.screen).trackInfoTask);
            } finally {
                // Closed even when an assertion above fails.
                f.close();
            }
        }
    }
}
