/*
 * Tests the jobs behind each row's long-press context menu and the options menu's share on both
 * screens: sharing, setting a track as ringtone, notification or alarm sound through the
 * permission steps, and downloading, cancelling, deleting and resetting cached remote tracks.
 * Enclosed runs the two nested classes: BothScreens is parameterized over the two screens with
 * each one's rows, remote URL and titles, and LiveStream is a single case on Audio436439. Every
 * case builds its screen through start, which marks storage mounted and puts null for three cache
 * file names before making a ScreenFixture, and closes that fixture when it ends. The helpers menu
 * and menuWith build the actual and the expected context-menu titles, so cases compare whole
 * ordered lists.
 */
package nl.nordato.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the screens' row context menus and the options menu's share: share, setting a
 * track as a sound through the permission steps, and the cache controls.
 */
@RunWith(Enclosed.class)
public class ScreenMenuTest {

    /**
     * The titles every row's context menu begins with, in this order; menuWith appends cache
     * controls after them, and rows without a cache must show exactly this list.
     */
    static final List<String> SOUND_AND_SHARE = Arrays.asList("Track info", "Set as ringtone",
            "Set as notification sound", "Set as alarm sound", "Share");

    /** Starts the screen as after a fresh install, with storage mounted. */
    static ScreenFixture start(Class<? extends Activity> screenClass) throws Exception {
        // Storage is marked mounted before the screen is built; the sound cases later read back
        // files written to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each of the three cache names is given null through putCache before the screen starts,
        // as the Javadoc's fresh install asks.
        for (String file : new String[]{"audio_cache.dat", "Audio436439_cache.dat", "Audio436440_cache.dat"}) {
            AudioCacheService.putCache(file, null);
        }
        return new ScreenFixture(screenClass);
    }

    /** The titles of the row's context menu, as a long press builds it. */
    static List<String> menu(ScreenFixture f, int row) {
        // createContextMenu fills the builder the way a long press on the row does, so the titles
        // come from the screen's own menu code.
        ContextMenuBuilder menu = new ContextMenuBuilder(f.screen);
        f.row(row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        // Titles are read in menu order, so comparisons with expected lists also check the order.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Copied into a new ArrayList because Arrays.asList is fixed-size and the shared constant must
     * stay unchanged; menuWith("Play", "Play from start", "Delete download") gives eight titles
     * ending with those three.
     */
    static List<String> menuWith(String... cacheControls) {
        List<String> titles = new ArrayList<>(SOUND_AND_SHARE);
        titles.addAll(Arrays.asList(cacheControls));
        return titles;
    }

    /**
     * Every test below runs once for each row that screens returns, named by its first element.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class BothScreens {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            // Each array fills the constructor in order: name, screen class, remote row index, its
            // URL, its title, row 0's title, row 0's asset path and the rows that must lack cache
            // controls; Audio436439 has its remote row at 2 with rows 0, 1 and 3 plain, and
            // Audio436440 has it at 1 with only row 0 plain.
            return Arrays.asList(
                    new Object[]{"Audio436439", Audio436439.class, 2, ScreenFixture.REMOTE, "Harbour", "Morning",
                            "Audio436439/playlist_861588_266178_436439/morning.wav", new int[]{0, 1, 3}},
                    new Object[]{"Audio436440", Audio436440.class, 1, "http://media.example.org/podcast/1.mp3", "Episode 1", "Welcome",
                            "Audio436440/playlist_861588_266178_436440/welcome.wav", new int[]{0}});
        }

        /**
         * The body served for the remote URL; static, so every case shares one array that setUp
         * refills.
         */
        private static final byte[] AUDIO = new byte[30000];

        private final Application app = RuntimeEnvironment.getApplication();

        private final Class<? extends Activity> screenClass;
        private final int remoteRow;
        private final String remoteUrl;
        private final String remoteTitle;
        private final String bundledTitle;
        private final String bundledAsset;
        private final int[] rowsWithoutCache;
        private ScreenFixture f;

        public BothScreens(String name, Class<? extends Activity> screenClass, int remoteRow, String remoteUrl, String remoteTitle,
                           String bundledTitle, String bundledAsset, int[] rowsWithoutCache) {
            this.screenClass = screenClass;
            this.remoteRow = remoteRow;
            this.remoteUrl = remoteUrl;
            this.remoteTitle = remoteTitle;
            this.bundledTitle = bundledTitle;
            this.bundledAsset = bundledAsset;
            this.rowsWithoutCache = rowsWithoutCache;
        }

        @Before
        public void setUp() throws Exception {
            // Every byte is set to 5 before each case; downloaded and copied sound files are later
            // compared against these bytes.
            Arrays.fill(AUDIO, (byte) 5);
            f = start(screenClass);
            // The remote URL answers with status 200, type audio/mpeg and AUDIO, so streaming,
            // downloads and sound copies all receive the same bytes.
            f.web.serve(remoteUrl, 200, "audio/mpeg", AUDIO);
        }

        @After
        public void tearDown() {
            f.close();
        }

        private void assertShared(String text) {
            // getNextStartedActivity takes the next queued intent, so two calls check two shares
            // in the order they were sent.
            Intent sent = shadowOf(f.screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        }

        @Test
        public void shareSendsThePlayingTrackAndTheChosenRow() {
            // Tapping makes the remote track the playing one, so the options menu's share sends
            // its title and URL; the bundled row 0 shared from its context menu sends only its
            // title.
            f.tapRow(remoteRow);
            f.chooseFromMenu(R.id.share);
            assertShared("Listening to " + remoteTitle + " " + remoteUrl);

            assertTrue(f.chooseFromRow(0, R.string.audio_context_menu_share));
            assertShared("Listening to " + bundledTitle);
        }

        /** Checks that the default sound of the type is a media-store entry of that kind holding a copy of the audio. */
        private void assertSoundSet(int type, String kind, byte[] audio) throws Exception {
            // The default URI is checked to lie in the external audio collection by dropping a
            // trailing row id: ".../media/42" becomes ".../media".
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), sound.toString().replaceFirst("/\\d+$", ""));
            // Column 0 is the kind flag, which must be 1, and column 1 is the file path, whose
            // bytes must equal the expected audio.
            try (Cursor entry = app.getContentResolver().query(sound, new String[]{kind, MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(0));
                assertArrayEquals(audio, Files.readAllBytes(new File(entry.getString(1)).toPath()));
            }
        }

        @Test
        public void notificationSoundIsSetThroughBothPermissions() throws Exception {
            AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
            // Write-settings access is denied first, so choosing the sound must show a dialog
            // before anything is set.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            assertTrue(f.chooseFromRow(0, R.string.audio_context_menu_notification_sound));

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the dialog's positive button the screen must start the system's write-settings
            // page for this package, for a result.
            f.settle();
            ShadowActivity.IntentForResult settings = shadowOf(f.screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
            // Access is allowed before RESULT_OK is delivered, as when the user returns from
            // settings having allowed it; the screen then goes on to ask for storage.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(f.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

            // The second step is a runtime request for storage write alone; the grant is made in
            // the shadow before the result is reported so a later permission check also passes.
            ShadowActivity.PermissionsRequest request = shadowOf(f.screen).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            f.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            f.settle();

            // Row 0 is bundled, so the notification sound must be a byte-for-byte copy of its
            // asset.
            byte[] bundled;
            try (InputStream in = app.getAssets().open(bundledAsset)) {
                bundled = in.readAllBytes();
            }
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, bundled);
        }

        @Test
        public void ringtoneAndAlarmSoundAreSetOnceAllowed() throws Exception {
            // Only storage is granted here, and the last check shows that neither sound led to a
            // permission request.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The remote row's sound must hold AUDIO, the body served for its URL.
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_ringtone));
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, AUDIO);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_alarm_sound));
            assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, AUDIO);
            assertNull(shadowOf(f.screen).getLastRequestedPermission());
        }

        @Test
        public void cacheControlsAreOfferedOnlyForRemoteFiles() {
            // Rows in rowsWithoutCache get the plain list; the remote row, not yet downloaded,
            // adds "Download and play" and "Download".
            for (int row : rowsWithoutCache) {
                assertEquals(SOUND_AND_SHARE, menu(f, row));
            }
            assertEquals(menuWith("Download and play", "Download"), menu(f, remoteRow));
        }

        /** Taps the remote row, checks what the player was handed and whether it streams, and stops. */
        private void assertTapPlays(String source, boolean streaming) {
            f.tapRow(remoteRow);
            // The audio service's private "player" field is read by reflection to see which data
            // source the MediaPlayer was given.
            MediaPlayer player = ReflectionHelpers.getField(f.audioService, "player");
            assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
            assertEquals(streaming, f.audioService.isStreaming());
            // Stopping after each check lets the next tap start playback anew.
            f.chooseFromMenu(R.id.stop);
        }

        @Test
        public void downloadStoresTheFileThatThenPlays() throws Exception {
            // Before any download, tapping streams straight from the URL.
            assertTapPlays(remoteUrl, true);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_download));
            // Waits until the cache service reports the URL cached before reading its item and
            // file.
            f.host.await(() -> f.cacheService.isCached(remoteUrl));

            CacheItem item = f.cacheService.getItem(remoteUrl);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.downloaded);
            String path = f.cacheService.getFilePath(remoteUrl);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            // Once downloaded, the row's cache controls switch to playing the local copy and
            // deleting it.
            assertEquals(menuWith("Play", "Play from start", "Delete download"), menu(f, remoteRow));
            // The player now gets the local file path and does not stream.
            assertTapPlays(path, false);

            // After deleting, tapping streams from the URL again.
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_delete));
            f.host.await(() -> !f.cacheService.isCached(remoteUrl));
            assertTapPlays(remoteUrl, true);
        }

        @Test
        public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
            // A one-count latch is set as web.hold and counted down only after the checks that the
            // item is DOWNLOADING and nothing plays yet.
            f.web.hold = new CountDownLatch(1);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_download_and_play));
            f.host.await(() -> f.cacheService.getItem(remoteUrl).status == CacheItem.Status.DOWNLOADING);
            assertFalse(f.audioService.isPlaying());

            f.web.hold.countDown();
            f.host.await(() -> f.audioService.isPlaying());
            assertTrue(f.cacheService.isCached(remoteUrl));
            // Playback begins only after the download ends, and the current item is the remote
            // URL.
            assertEquals(remoteUrl, f.audioService.getCurrentItem().uri);
        }

        @Test
        public void cancelStopsARunningDownload() {
            f.web.hold = new CountDownLatch(1);
            // Collects the downloader's CANCELLED and DOWNLOADED broadcasts, so the case can wait
            // for the download to end either way.
            List<Intent> ends = f.host.listen("nl.nordato.apps.FileDownloader.broadcast.CANCELLED",
                    "nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED");
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_download));
            f.host.await(() -> f.cacheService.getItem(remoteUrl).status == CacheItem.Status.DOWNLOADING);

            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_download_cancel));
            f.web.hold.countDown();
            // The checks wait for an ending broadcast that carries the TO_PATH extra, so they run
            // after the download has stopped.
            f.host.await(() -> ends.stream().anyMatch(end -> end.hasExtra("nl.nordato.apps.extra.TO_PATH")));

            assertEquals(CacheItem.Status.CANCELLED, f.cacheService.getItem(remoteUrl).status);
            assertFalse(f.cacheService.isCached(remoteUrl));
            // Cancelling leaves no file at the item's cache path.
            assertFalse(new File(f.cacheService.getFilePath(remoteUrl)).exists());
        }

        @Test
        public void deleteRemovesTheDownloadedFile() throws Exception {
            // A downloaded state is built by hand: a file in the cache directory, the URL mapped
            // to its name and the item marked downloaded, so the menu offers deletion without a
            // network download.
            File file = new File(f.cacheService.cache.getDirectory(), "track.mp3");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), AUDIO);
            f.cacheService.cache.setLocalFilename(remoteUrl, "track.mp3");
            f.cacheService.setDownloaded(remoteUrl, true);
            assertEquals(menuWith("Play", "Play from start", "Delete download"), menu(f, remoteRow));

            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_delete));
            f.host.await(() -> !f.cacheService.isCached(remoteUrl));
            assertFalse(file.exists());
        }

        @Test
        public void playFromStartResetsTheProgressAndThePlayingTrack() {
            // A stored progress of 1234 is reset to 0 while nothing plays.
            f.cacheService.setProgress(remoteUrl, 1234);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_reset));
            assertEquals(0, f.cacheService.getItem(remoteUrl).progress);

            // While the track plays, at least 1000 ms in after playing for 1500, the reset must
            // seek to 0 and keep playing.
            f.tapRow(remoteRow);
            f.play(1500);
            assertTrue(f.audioService.getCurrentPosition() >= 1000);
            assertTrue(f.chooseFromRow(remoteRow, R.string.audio_context_menu_reset));
            assertEquals(0, f.audioService.getCurrentPosition());
            assertTrue(f.audioService.isPlaying());
        }
    }

    /**
     * Runs a single case on Audio436439 alone, with the plain Robolectric runner.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class LiveStream {

        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void liveStreamIsRefusedAsASound() throws Exception {
            // Without an @After here, the fixture is closed in the finally block even when an
            // assertion fails.
            ScreenFixture f = start(Audio436439.class);
            try {
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Row 3 is the live stream; storage is granted so the refusal cannot come from a
                // permission step.
                assertTrue(f.chooseFromRow(3, R.string.audio_context_menu_notification_sound));

                // The refusal is a toast; no default notification sound is set and no media-store
                // entry is created.
                assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
                try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                    assertEquals(0, entries.getCount());
                }
            } finally {
                f.close();
            }
        }
    }
}
