/*
 * Drives both playlist managers through the LOAD, SAVE, EXPAND and CANCEL intents their screens
 * send. It then checks the broadcasts, the status each manager records and the playlist each holds
 * in a static field. A ServiceHost delivers the started intents and the broadcasts, and a LocalWeb
 * serves the feed when an expansion needs one. Tests that start from a saved file write it first
 * with Playlist.PlaylistLoader.save. Because the playlists are static, tearDown clears both after
 * shutting the host down, so no test sees another test's list.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers, started with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name for Audio436439_PlaylistManager is built on this prefix, so
     * the names follow whatever the manager class reports.
     */
    private static final String PREFIX = Audio436439_PlaylistManager.getActionPrefix();
    private static final String FILENAME = "nl.nordato.apps.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "nl.nordato.apps.PlaylistManager.extra.STATUS";
    /**
     * The file lives in the app's private files area; the unreadable-file test overwrites it there
     * through openFileOutput.
     */
    private static final String FILE = "Audio436439_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
        Audio436439_PlaylistManager.setLoadedPlaylist(null);
        Audio436440_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Audio436439's fixed list, built as its onCreate builds it. */
    static Playlist musicList(Context context) {
        // The expander is given the asset folder and the four parallel resource arrays (files,
        // titles, descriptions, types), and build turns them into the playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetPath = "Audio436439/playlist_861588_266178_436439";
        return expander.withTracks(context, R.array.Audio436439_track_files, R.array.Audio436439_track_titles,
                R.array.Audio436439_track_descriptions, R.array.Audio436439_track_types).build();
    }

    /** Sends a LOAD as Audio436439's requestPlaylistLoad does and returns the answer. */
    private Intent load(long maxAge) {
        // Both outcomes are heard, so the size check below proves that each LOAD gets exactly one
        // answer.
        List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio436439_PlaylistManager.class)
                .putExtra(FILENAME, FILE)
                .putExtra("nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        host.run();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void saveWritesThePlaylistFile() throws Exception {
        List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist playlist = musicList(app);
        // The index is moved to 2 before saving, so the check below shows that the current
        // position survives the round trip.
        playlist.setCurrentIndex(2);
        Audio436439_PlaylistManager.setLoadedPlaylist(playlist);
        // before and after bracket the save, so the stamp in the file must lie between them.
        long before = System.currentTimeMillis();
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio436439_PlaylistManager.class).putExtra(FILENAME, FILE));
        host.run();
        long after = System.currentTimeMillis();
        Thread.sleep(5);

        assertEquals(FILE, heard.get(0).getStringExtra(FILENAME));
        assertEquals(PlaylistStatus.SAVED, Audio436439_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open alone fills loader.timestamp; read then builds the playlist from the same loader.
        loader.open(app, FILE);
        // the file is stamped with the time it was saved
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist saved = loader.read(app);
        // The four tracks come from the Audio436439 arrays; item 3 comes back as the live stream
        // URL with type LIVE, so the track type survives saving.
        assertEquals(4, saved.getCount());
        assertEquals(2, saved.getCurrentIndex());
        assertEquals("http://radio.example.org:8000/live", saved.getItem(3).uri);
        assertEquals(AudioItem.Type.LIVE, saved.getItem(3).type);
    }

    @Test
    public void loadOfASavedFileBroadcastsLoaded() throws Exception {
        Playlist playlist = musicList(app);
        new Playlist.PlaylistLoader(playlist).save(app, FILE);

        // A max age of one day (86400000 ms) accepts the file written just above.
        Intent answer = load(86400000L);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals(playlist.id, answer.getStringExtra("nl.nordato.apps.PlaylistManager.extra.PLAYLIST_ID"));
        // The loaded playlist is a new object read back from the file, so it is compared with
        // isSameAs, and its folder and titles are checked separately.
        Playlist loaded = Audio436439_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Audio436439/playlist_861588_266178_436439", loaded.folder);
        assertEquals("Evening", loaded.getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio436439_PlaylistManager.readStatus(app));
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // No file has been written yet, so the answer's status is NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), load(86400000L).getStringExtra(STATUS));

        new Playlist.PlaylistLoader(musicList(app)).save(app, FILE);
        // Sleeping 20 ms makes the file older than the 10 ms max age of the next LOAD.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE.name(), load(10L).getStringExtra(STATUS));
        // a max age of 0 takes the file however old it is
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        // The file is overwritten with HTML that the loader cannot read as a playlist.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("<html>not a playlist</html>".getBytes("UTF-8"));
        }
        // a failed loader ends in ERROR_LOADING, on both managers
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), load(0L).getStringExtra(STATUS));
        // The second manager exposes its action names as public constants, not through a prefix.
        List<Intent> heard = host.listen(Audio436440_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
        app.startService(new Intent(Audio436440_PlaylistManager.LOAD_ACTION, null, app, Audio436440_PlaylistManager.class)
                .putExtra(FILENAME, FILE));
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), heard.get(0).getStringExtra(STATUS));
        // After the error, the manager no longer reports itself as loading or expanding.
        assertFalse(Audio436440_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandHandsTheServiceTheExpandedPlaylist() {
        // The service starts with the same unexpanded playlist, and EXPAND must leave it holding
        // the manager's playlist, now four tracks long.
        AudioService service = host.bindable(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = "Audio436439/playlist_861588_266178_436439";
        // The playlist is built without withTracks, so its tracks can come only from the resource
        // arrays that EXPAND carries.
        Audio436439_PlaylistManager.setLoadedPlaylist(expander.build());
        service.setPlaylist(Audio436439_PlaylistManager.getLoadedPlaylist());
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio436439_PlaylistManager.class)
                .putExtra("nl.nordato.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436439_track_files)
                .putExtra("nl.nordato.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436439_track_titles)
                .putExtra("nl.nordato.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436439_track_descriptions)
                .putExtra("nl.nordato.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436439_track_types));
        host.run();

        assertEquals(4, service.getPlaylist().getCount());
        assertSame(Audio436439_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
    }

    /** Sends an EXPAND as Audio436440's expandPlaylist does. */
    private void expandPodcast() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = "Audio436440/playlist_861588_266178_436440";
        Audio436440_PlaylistManager.setCurrentPlaylist(expander.build());
        // Besides the four resource arrays, the intent asks for the expanded list to be saved to
        // Audio436440_playlist.json.
        app.startService(new Intent(Audio436440_PlaylistManager.EXPAND_ACTION, null, app, Audio436440_PlaylistManager.class)
                .putExtra(Audio436440_PlaylistManager.FILES_RES_ID, R.array.Audio436440_track_files)
                .putExtra(Audio436440_PlaylistManager.TITLES_RES_ID, R.array.Audio436440_track_titles)
                .putExtra(Audio436440_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Audio436440_track_descriptions)
                .putExtra(Audio436440_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Audio436440_track_types)
                .putExtra(Audio436440_PlaylistManager.FILENAME, "Audio436440_playlist.json")
                .putExtra(Audio436440_PlaylistManager.SAVE_AFTER_EXPANDING, true));
    }

    @Test
    public void expandOfTheFeedBroadcastsExpandedAndSaves() throws Exception {
        List<Intent> heard = host.listen(Audio436440_PlaylistManager.PLAYLIST_EXPANDED_ACTION,
                Audio436440_PlaylistManager.PLAYLIST_SAVED_ACTION);
        AudioService service = host.bindable(AudioService.class);
        // The LocalWeb constructor points the JVM proxy at itself, so the feed URL reaches it
        // unchanged; it is closed again before the assertions.
        try (LocalWeb web = new LocalWeb()) {
            web.serve(ScreenFixture.FEED_URL, "application/rss+xml", ScreenFixture.FEED);
            expandPodcast();
            service.setPlaylist(Audio436440_PlaylistManager.getCurrentPlaylist());
            host.run();
        }

        // The answers come in order: EXPANDED first, carrying the asset folder as the playlist id,
        // then SAVED.
        assertEquals(Audio436440_PlaylistManager.PLAYLIST_EXPANDED_ACTION, heard.get(0).getAction());
        assertEquals("Audio436440/playlist_861588_266178_436440", heard.get(0).getStringExtra(Audio436440_PlaylistManager.PLAYLIST_ID));
        assertEquals(Audio436440_PlaylistManager.PLAYLIST_SAVED_ACTION, heard.get(1).getAction());
        Playlist expanded = Audio436440_PlaylistManager.getCurrentPlaylist();
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < expanded.getCount(); i++) {
            AudioItem item = expanded.getItem(i);
            tracks.add(item.type + " " + item.uri + " " + item.title + " " + item.description);
        }
        // The bundled asset track comes first, then one REMOTE track for each feed item that has
        // an enclosure; the third item has no audio and yields no track.
        assertEquals(List.of("ASSET welcome.wav Welcome A bundled introduction",
                "REMOTE http://media.example.org/podcast/1.mp3 Episode 1 The first",
                "REMOTE http://media.example.org/podcast/2.mp3 Episode 2 The second"), tracks);
        assertEquals("Audio436440/playlist_861588_266178_436440", expanded.folder);
        assertSame(expanded, service.getPlaylist());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "Audio436440_playlist.json");
        // The file written by SAVE_AFTER_EXPANDING reads back with the same three tracks.
        assertEquals(3, loader.read(app).getCount());
    }

    @Test
    public void aFeedThatCannotBeReadEndsInErrorExpanding() throws Exception {
        List<Intent> heard = host.listen(Audio436440_PlaylistManager.ERROR_ACTION);
        // No feed is served, so LocalWeb answers its URL with a 404 and expansion ends in
        // ERROR_EXPANDING.
        try (LocalWeb web = new LocalWeb()) {
            expandPodcast();
            host.run();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), heard.get(0).getStringExtra(Audio436440_PlaylistManager.STATUS));
    }

    @Test
    public void cancelEndsInCancelled() throws Exception {
        // The file is saved first, so the LOAD below would succeed if it were not cancelled.
        new Playlist.PlaylistLoader(musicList(app)).save(app, FILE);
        List<Intent> loadErrors = host.listen(PREFIX + "broadcast.ERROR");
        List<Intent> expandErrors = host.listen(Audio436440_PlaylistManager.ERROR_ACTION);
        // CANCEL acts on arrival, so the work each manager still holds after it is cancelled
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio436439_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio436439_PlaylistManager.class).putExtra(FILENAME, FILE));
        app.startService(new Intent(Audio436440_PlaylistManager.CANCEL_ACTION, null, app, Audio436440_PlaylistManager.class));
        expandPodcast();
        // Four deliveries are made, CANCEL then LOAD to the first manager and CANCEL then EXPAND
        // to the second, and each one's worker is awaited before the next.
        for (int i = 0; i < 4; i++) {
            host.awaitWorker(host.deliverNext());
        }
        ServiceHost.idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), loadErrors.get(0).getStringExtra(STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), expandErrors.get(0).getStringExtra(STATUS));
        // The cancelled load leaves no playlist loaded.
        assertNull(Audio436439_PlaylistManager.getLoadedPlaylist());
    }
}
