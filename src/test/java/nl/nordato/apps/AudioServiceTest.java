/*
 * Drives AudioService through the intents and calls the screens use, with each track's length and
 * errors described to Robolectric's ShadowMediaPlayer, so playback advances only as the main
 * looper's clock is moved. setUp collects the broadcasts. heard() shortens each one to its state,
 * text, position or action and then empties the list, so each assertion sees only what followed
 * the previous one. The tests cover play, pause, seek and skips, what a track's end leads to under
 * each repeat and shuffle mode, loading another playlist, retries after errors, and audio focus.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService, bound and started with the intents the screens send; the tracks are described to
 * Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Action and broadcast names are these prefixes plus a suffix; heard() strips BROADCAST to
     * keep the suffix.
     */
    private static final String ACTION = "nl.nordato.apps.audio.action.";
    private static final String BROADCAST = "nl.nordato.apps.broadcast.";
    private static final String TRACK_INDEX = "nl.nordato.apps.extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        service = host.bindable(AudioService.class);
        broadcasts = host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Track i lasts i + 1 seconds. */
    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist playlist = PlaylistTest.list(3, repeatMode);
        for (int i = 0; i < 3; i++) {
            // Registered under each item's uri, so the shadow player knows the track's length once
            // that source is set.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri),
                    new ShadowMediaPlayer.MediaInfo(1000 * (i + 1), 0));
        }
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, which is how PAUSE, NEXT, PREVIOUS and STOP are
        // sent.
        if (trackIndex >= 0) {
            intent.putExtra(TRACK_INDEX, trackIndex);
        }
        app.startService(intent);
        host.run();
    }

    private static void play(long millis) {
        // Moving the main looper's clock is what advances the shadow player and fires track
        // completions and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, in short. */
    private String heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(BROADCAST.length());
            if (name.equals("STATE_CHANGED")) {
                heard.add(intent.getStringExtra("nl.nordato.apps.extra.STATE"));
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                heard.add(intent.getStringExtra("nl.nordato.apps.extra.NOW_PLAYING_TEXT"));
            } else if (name.equals("POSITION_CHANGED")) {
                // -1 marks a POSITION_CHANGED that came without a SEEK_POSITION extra.
                heard.add("at " + intent.getIntExtra("nl.nordato.apps.extra.SEEK_POSITION", -1));
            } else if (name.equals("ERROR")) {
                heard.add("ERROR " + intent.getStringExtra("nl.nordato.apps.extra.ERROR_MESSAGE"));
            } else {
                heard.add(name);
            }
        }
        broadcasts.clear();
        return String.join(", ", heard);
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);

        send("PLAY", 1);
        // Starting a track broadcasts the change, its now-playing text, then Preparing and
        // Playing; 2000 is the length of index 1.
        assertEquals("TRACK_CHANGED, Track 1, Preparing, Playing", heard());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());

        play(500);
        send("PAUSE", -1);
        assertEquals("Paused", heard());
        // 500 ms of looper time passed before the pause, so the position is 500.
        assertEquals(500, service.getCurrentPosition());
        // PLAY on the same index resumes the track: only Playing is heard, with no new
        // TRACK_CHANGED.
        send("PLAY", 1);
        assertEquals("Playing", heard());
        service.seekTo(1500);
        // The seek's POSITION_CHANGED is expected only after the looper is idled.
        ServiceHost.idle();
        assertEquals("at 1500", heard());

        send("NEXT", -1);
        assertEquals("TRACK_CHANGED, Track 2, Preparing, Playing", heard());
        send("PREVIOUS", -1);
        assertEquals("TRACK_CHANGED, Track 1, Preparing, Playing", heard());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send("STOP", -1);
        assertEquals("Stopped", heard());
        // -1 is the position reported once playback has stopped.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        send("PLAY", 1);
        heard();
        // Index 1 lasts 2000 ms, so it ends and index 2 starts; index 2's 3000 ms then run out the
        // list under OFF, giving Stopped.
        play(2000);
        assertEquals("TRACK_CHANGED, Track 2, Preparing, Playing", heard());
        play(3000);
        assertEquals("Stopped", heard());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        heard();
        play(1000);
        assertEquals("TRACK_CHANGED, Track 0, Preparing, Playing", heard());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Two NEXTs from index 0 reach index 2; when its 3000 ms end, ALL_TRACKS wraps playback to
        // index 0.
        send("NEXT", -1);
        send("NEXT", -1);
        heard();
        play(3000);
        assertEquals("TRACK_CHANGED, Track 0, Preparing, Playing", heard());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheShuffledOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        List<Integer> order = new ArrayList<>();
        // Reshuffles until the order differs from the plain 1, 2, 0, so a pass proves the service
        // follows the shuffle; the three next calls move the index, and PLAY 0 below sets it
        // again.
        do {
            playlist.shuffle();
            order.clear();
            for (int i = 0; i < 3; i++) {
                playlist.next(Playlist.AdvanceReason.COMPLETED);
                order.add(playlist.getCurrentIndex());
            }
        } while (order.equals(List.of(1, 2, 0)));

        send("PLAY", 0);
        int playing = 0;
        for (int next : order) {
            // Each wait is the length of the track now playing, 1000 * (index + 1) ms, starting
            // from index 0.
            play(1000 * (playing + 1));
            assertSame(playlist.getItem(next), service.getCurrentItem());
            playing = next;
        }
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        String file = "Audio436439_playlist.json";
        Playlist saved = PlaylistManagerTest.musicList(app);
        // The playlist exists only on disk; the PLAY intent carries its id and a PendingIntent
        // that starts the manager's load of that file.
        new Playlist.PlaylistLoader(saved).save(app, file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.org/audio/harbour.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(TRACK_INDEX, 2)
                .putExtra("nl.nordato.apps.extra.PLAYLIST_ID", saved.id)
                .putExtra("nl.nordato.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio436439_PlaylistManager.createLoadIntent(app, file), 0));
        app.startService(play);
        host.run();

        assertEquals("TRACK_CHANGED, Harbour, Preparing, Playing", heard());
        assertSame(Audio436439_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(4000, service.getDuration());

        // a copy the manager reloads takes the place of the one that plays, on the same track
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, file);
        Playlist reloaded = loader.read(app);
        // A reloaded copy comes in through onPlaylistLoaded; the service must swap it in and carry
        // index 2 and the Playing state over.
        AudioService.onPlaylistLoaded(reloaded);
        ServiceHost.idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);
        // Clears the manager's loaded playlist so later tests do not start with it.
        Audio436439_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void aFailingTrackIsTriedAgainThenReported() {
        Playlist playlist = PlaylistTest.list(1, Playlist.RepeatMode.OFF);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires 1000 ms into each attempt, so 3000 ms of looper time covers the three
        // attempts expected below.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(0).uri), info);
        service.setPlaylist(playlist);

        send("PLAY", 0);
        play(3000);

        String attempt = "TRACK_CHANGED, Track 0, Preparing, Playing, ";
        assertEquals(attempt + attempt + attempt + "Stopped, ERROR Unable to play Track 0", heard());
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    }

    @Test
    public void aPauseForAnotherAppResumesUnlessTheListenerActs() {
        threeTracks(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        heard();
        // The listener from the service's last focus request; calling it directly plays the part
        // of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ServiceHost.idle();
        assertEquals("Paused, Playing", heard());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing the pending resume, as a listener acting on the pause would, means the next
        // gain must leave playback paused.
        service.setResumePending(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ServiceHost.idle();
        assertEquals("Paused", heard());
        assertFalse(service.isPlaying());
    }
}
