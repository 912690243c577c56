/*
 * Exercises Playlist's stepping rules: next and previous under each repeat mode, the separate play
 * order that shuffle builds, and the repair checkConsistency applies to a file whose index and
 * order do not fit its tracks. It also checks which track resource arrays count as expandable.
 * Most tests build lists in memory with list(). Only the repair test reads a file, through
 * Playlist.PlaylistLoader.
 */
package nl.nordato.apps;

import static nl.nordato.apps.Playlist.RepeatMode.ALL_TRACKS;
import static nl.nordato.apps.Playlist.RepeatMode.OFF;
import static nl.nordato.apps.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i is titled "Track i" with a URL ending in i.mp3, so a title shows the track's list
     * position even after shuffling.
     */
    static Playlist list(int count, Playlist.RepeatMode repeatMode) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem(AudioItem.Type.REMOTE, "http://media.example.org/" + i + ".mp3", "Track " + i, null));
        }
        Playlist playlist = new Playlist("list", "List", items);
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /** Steps a three-track list from the start index; "moved@index". */
    private static String step(Playlist.RepeatMode mode, int start, String move) {
        // PREVIOUS calls previous(); any other word is an AdvanceReason name passed to next. For
        // example step(OFF, 2, "COMPLETED") gives "false@2": next refuses to pass the last track
        // and the index stays at 2.
        Playlist playlist = list(3, mode);
        playlist.setCurrentIndex(start);
        boolean moved = move.equals("PREVIOUS") ? playlist.previous() : playlist.next(Playlist.AdvanceReason.valueOf(move));
        return moved + "@" + playlist.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Index -1 means no track is current, and the first next lands on track 0.
        assertEquals("true@0", step(OFF, -1, "MANUAL"));
        assertEquals("true@2", step(OFF, 1, "COMPLETED"));
        assertEquals("false@2", step(OFF, 2, "COMPLETED"));
        assertEquals("false@2", step(OFF, 2, "MANUAL"));
        assertEquals("true@0", step(OFF, 1, "PREVIOUS"));
        assertEquals("false@0", step(OFF, 0, "PREVIOUS"));

        // ONE_TRACK repeats only a completed track; a MANUAL step still moves on, and at the end
        // it stops as OFF does.
        assertEquals("true@1", step(ONE_TRACK, 1, "COMPLETED"));
        assertEquals("true@2", step(ONE_TRACK, 1, "MANUAL"));
        assertEquals("false@2", step(ONE_TRACK, 2, "MANUAL"));
        assertEquals("false@0", step(ONE_TRACK, 0, "PREVIOUS"));

        // ALL_TRACKS wraps both ways, forward from 2 to 0 and back from 0 to 2.
        assertEquals("true@0", step(ALL_TRACKS, 2, "COMPLETED"));
        assertEquals("true@0", step(ALL_TRACKS, 2, "MANUAL"));
        assertEquals("true@2", step(ALL_TRACKS, 0, "PREVIOUS"));
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist playlist = list(20, ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        for (int i = 0; i < 20; i++) {
            // Shuffling leaves the list order and titles as they were.
            assertEquals("Track " + i, playlist.getItem(i).title);
        }
        // the current track leads the new order, and every other track plays once after it
        List<Integer> played = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        seen.add(7);
        for (int i = 1; i < 20; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertTrue(seen.add(playlist.getCurrentIndex()));
            played.add(playlist.getCurrentIndex());
        }
        // 19 manual steps visit every other index exactly once, and not in plain list order from 8
        // onward.
        assertNotEquals(List.of(8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6), played);
        // previous steps back through the play order, to the 18th track played (played.get(17)),
        // not to the previous list index.
        assertTrue(playlist.previous());
        assertEquals(played.get(17), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        // From there, one step reaches the last track played, and the next wraps to 7, which leads
        // the shuffled order.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(7, playlist.getCurrentIndex());

        Playlist other = list(20, ALL_TRACKS);
        other.shuffle();
        // other is shuffled on its own, so its order differs from this playlist's.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(other));

        // back in SEQUENTIAL mode the list order plays again
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // With SEQUENTIAL set, next from 3 gives 4 even though a shuffled order is still stored.
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void checkConsistencyRepairsAFileThatDoesNotFitItsTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("odd.json", Context.MODE_PRIVATE)) {
            // The file holds two tracks, but currentIndex 5 points past them and order [1,1]
            // repeats one track and misses the other.
            out.write(("{\"timestamp\":1,\"id\":\"odd\",\"shuffleMode\":\"SHUFFLE\",\"repeatMode\":\"OFF\","
                    + "\"currentIndex\":5,\"order\":[1,1],\"tracks\":[{\"type\":\"remote\",\"uri\":\"http://a\"},"
                    + "{\"type\":\"remote\",\"uri\":\"http://b\"}]}").getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "odd.json");
        Playlist playlist = loader.read(context);

        // checkConsistency is static and takes no argument, yet it repairs the playlist just read:
        // the index is reset to -1, and stepping follows list order 0 then 1.
        Playlist.checkConsistency();

        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void onlyAFeedEntryMakesTheTracksExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // The Audio436439 arrays hold no feed entry; the Audio436440 arrays hold the feed that the
        // expand tests fetch.
        assertFalse(Playlist.isExpandable(context, R.array.Audio436439_track_types, R.array.Audio436439_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio436440_track_types, R.array.Audio436440_track_files));
    }
}
