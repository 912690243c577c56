/*
 * Checks ShoutcastTask against a LocalWeb server. Given a stream address, the task fetches the
 * server's stats page and reports either a PlaylistResult or a failure with a code and a detail.
 * Each test gets a fresh server. fetch starts the task and waits, through
 * TrackInfoTaskTest.Outcome, for exactly one report of the expected kind.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastTaskTest {

    private static final String STREAM = "http://radio.example.org:8000/live";
    /**
     * The page the task asks for when given STREAM; the first test proves it is the only request.
     */
    private static final String PAGE = "http://radio.example.org:8000/7.html";

    private LocalWeb web;

    @Before
    public void startWeb() throws IOException {
        web = new LocalWeb();
    }

    @After
    public void stopWeb() {
        web.close();
    }

    private TrackInfoTaskTest.Outcome fetch(String expected) {
        TrackInfoTaskTest.Outcome outcome = new TrackInfoTaskTest.Outcome();
        new ShoutcastTask(outcome).execute(STREAM);
        return outcome.await(expected);
    }

    private PlaylistResult fetchPage(String body) {
        web.serve(PAGE, "text/html", body);
        return (PlaylistResult) fetch("success").result;
    }

    @Test
    public void readsTheStatsFromTheServers7Html() {
        // The comma list maps by position: current 12, status 1, peak 40, maximum 500, unique 9,
        // bitrate 128, then the song title.
        PlaylistResult result = fetchPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Gulls - Morning Tide</body></html>");

        assertEquals(Collections.singletonList(PAGE), web.requested);
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Gulls - Morning Tide", result.getSongTitle());
    }

    @Test
    public void errorAnswerFailsWithItsStatus() {
        // Nothing is served for the page here, so the server answers 404 and the failure carries
        // no detail.
        TrackInfoTaskTest.Outcome outcome = fetch("fail");

        assertEquals(404, outcome.errorCode);
        assertNull(outcome.errorDetail);
    }

    @Test
    public void songTitleKeepsItsCommasAndMayBeEmpty() {
        // The title is everything after the sixth comma, so its own commas are kept.
        assertEquals("Bach, J. S., Air", fetchPage("<html><body>3,1,3,32,3,64,Bach, J. S., Air</body></html>").getSongTitle());

        // Nothing after the sixth comma gives an empty title, not null, and the trailing newline
        // is not part of it.
        PlaylistResult offAir = fetchPage("<html><body>0,0,5,32,0,0,</body></html>\n");
        assertEquals(0, offAir.status);
        assertEquals("", offAir.getSongTitle());
    }

    @Test
    public void pageWithoutTheStatsFailsWithThePage() {
        String[] pages = {"<html><body>Stream offline</body></html>", "<html><body>1,1,x,32,1,128,Song</body></html>"};
        for (String page : pages) {
            web.serve(PAGE, "text/html", page);
            TrackInfoTaskTest.Outcome outcome = fetch("fail");
            // A page with no list, or one with a non-numeric field, fails as unreadable and
            // carries the page body as its detail.
            assertEquals(TrackInfoTask.FAIL_UNREADABLE, outcome.errorCode);
            assertEquals(page, outcome.errorDetail);
        }
    }
}
