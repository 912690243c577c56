/*
 * Tests both screens' playback as a user drives it, parameterized over Audio436439 and Audio436440
 * with each one's row 0 asset, expected titles and the other screen. Each case builds a
 * ScreenFixture, mostly through start, then taps rows, clicks buttons, drags the seek bar or picks
 * menu items, and checks both the screen's views and the audio service's state. The controls
 * helper renders title, state, times and the shown buttons into one string such as "Welcome
 * Playing 0:00/0:03 pause", so one equality checks them all. Private screen and service fields are
 * read by reflection where no view shows them, and tearDown closes the fixture and resets
 * DataSource after each case.
 */
package nl.nordato.apps;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Both screens' playback, driven through their own rows, buttons, seek bar and menus, with the
 * app's services hosted and its network served, as a user would drive them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the name, the screen, the other screen its options menu must open, row
        // 0's bundled asset and the expected row titles in order.
        return Arrays.asList(new Object[][]{
                {"Audio436439", Audio436439.class, Audio436440.class, "Audio436439/playlist_861588_266178_436439/morning.wav",
                        Arrays.asList("Morning", "Evening", "Harbour", "Example Radio")},
                {"Audio436440", Audio436440.class, Audio436439.class, "Audio436440/playlist_861588_266178_436440/welcome.wav",
                        Arrays.asList("Welcome", "Episode 1", "Episode 2")}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> otherScreen;
    /** The bundled track of row 0. */
    private final String asset;
    /**
     * The row titles the screen must show, in row order; tracks are named from it by index.
     */
    private final List<String> titles;
    /** Audio436440 expands its playlist from the feed. */
    private final boolean expandable;
    /**
     * Set by start or directly by a case, and closed in tearDown.
     */
    private ScreenFixture f;

    public ScreenPlaybackTest(String name, Class<? extends Activity> screenClass, Class<? extends Activity> otherScreen,
                              String asset, List<String> titles) {
        this.screenClass = screenClass;
        this.otherScreen = otherScreen;
        this.asset = asset;
        this.titles = titles;
        // Only Audio436440 is expandable; the list and refresh cases branch on it.
        this.expandable = screenClass == Audio436440.class;
    }

    @After
    public void tearDown() {
        // The fixture stays null if building it threw, so closing is guarded.
        if (f != null) {
            f.close();
        }
        // Clears the file-descriptor transform and metadata set up by the rotation case, so no
        // other case sees them.
        DataSource.reset();
    }

    private ScreenFixture start() throws Exception {
        // Assigns the field as well as returning it, so tearDown closes whichever fixture was made
        // last.
        return f = new ScreenFixture(screenClass);
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // Counts rows from the adapter and reads each row view's title, so the result is what the
        // list actually shows.
        for (int i = 0; i < f.list().getAdapter().getItemCount(); i++) {
            shown.add(((TextView) f.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    private Playlist playlist() {
        // The screen's private "playlist" field, read by reflection to check modes and that it is
        // the same instance the service holds.
        return ReflectionHelpers.getField(f.screen, "playlist");
    }

    private SeekBar seekBar() {
        return (SeekBar) f.screen.findViewById(R.id.seekbar);
    }

    private int playingIndex() {
        // Index of the service's current item in its own playlist; indexOf gives -1 when none
        // matches.
        return f.audioService.getPlaylist().indexOf(f.audioService.getCurrentItem());
    }

    /** The track, the state, the times and the buttons the controls show. */
    private String controls() {
        // Before any tap this gives the no-track text followed by " Stopped 0:00/0:00 play"; if
        // both buttons showed, both suffixes would appear.
        return f.text(R.id.track_title) + " " + f.audioService.getState() + " " + f.text(R.id.time_current)
                + "/" + f.text(R.id.time_total) + (f.shows(R.id.pause) ? " pause" : "") + (f.shows(R.id.play) ? " play" : "");
    }

    private static int iconOf(ImageView view) {
        // The resource id the indicator's drawable was created from, so repeat icons are compared
        // by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences settings() {
        // The preferences file the modes are checked in; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("nl.nordato.apps.AudioActivity", 0);
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        start();
        assertEquals(titles, shown());
        if (expandable) {
            // The first launch of the expandable screen fetches the feed and saves the resulting
            // list to a file.
            assertTrue(f.web.requested.contains(ScreenFixture.FEED_URL));
            assertTrue(new File(app.getFilesDir(), "Audio436440_playlist.json").exists());
            f.close();

            // a second launch loads the saved list rather than fetching the feed again
            start();
            // Reopening must show the same titles without the feed URL appearing among the
            // requests.
            assertEquals(titles, shown());
            assertFalse(f.web.requested.contains(ScreenFixture.FEED_URL));
        }
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        // With no track the controls show stopped, zero times and only play, and the seek bar is
        // disabled.
        assertEquals(app.getString(R.string.no_track) + " Stopped 0:00/0:00 play", controls());
        assertFalse(seekBar().isEnabled());

        f.tapRow(1);

        assertEquals(titles.get(1) + " Playing 0:00/0:03 pause", controls());
        assertEquals(1, playingIndex());
        assertTrue(seekBar().isEnabled());
        // The bar's maximum is the track length in milliseconds: 3000 is shown as 0:03.
        assertEquals(3000, seekBar().getMax());
        // the row of the current track is in bold
        Typeface bold = ((TextView) f.row(1).findViewById(R.id.row_title)).getTypeface();
        // A null typeface counts as normal, so a row without a set typeface fails the bold check.
        assertEquals(Typeface.BOLD, bold == null ? Typeface.NORMAL : bold.getStyle());
        f.play(2000);
        assertEquals(titles.get(1) + " Playing 0:02/0:03 pause", controls());
        // the bar moves on once a second, to where the player is
        int progress = seekBar().getProgress();
        // The bar lags the player: after 2000 ms its progress is at least 2000 but not past the
        // player's position.
        assertTrue(progress >= 2000 && progress <= f.audioService.getCurrentPosition());
    }

    @Test
    public void buttonsAndStopDoWhatTheySay() throws Exception {
        start();
        f.tapRow(0);

        // Each button is checked through the full controls string, so a wrong title, state or
        // button fails.
        f.click(R.id.pause);
        assertEquals(titles.get(0) + " Paused 0:00/0:03 play", controls());
        f.click(R.id.play);
        assertEquals(titles.get(0) + " Playing 0:00/0:03 pause", controls());
        f.click(R.id.next);
        assertEquals(titles.get(1) + " Playing 0:00/0:03 pause", controls());
        assertEquals(1, playingIndex());
        f.click(R.id.prev);
        assertEquals(titles.get(0) + " Playing 0:00/0:03 pause", controls());
        assertEquals(0, playingIndex());
        f.play(1000);

        f.chooseFromMenu(R.id.stop);
        // After stop the title is empty, the total stays 0:03 and the bar goes back to 0; play
        // then starts row 0 again.
        assertEquals(" Stopped 0:00/0:03 play", controls());
        assertEquals(0, seekBar().getProgress());
        f.click(R.id.play);
        assertEquals(titles.get(0) + " Playing 0:00/0:03 pause", controls());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start();
        f.tapRow(0);
        SeekBar seekBar = seekBar();

        // The listener is called directly with fromUser set, as a drag reports it, and settling
        // lets the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        f.settle();

        assertEquals(2000, f.audioService.getCurrentPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", f.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheMode() throws Exception {
        start();
        ImageView shuffle = (ImageView) f.screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) f.screen.findViewById(R.id.indicator_repeat);
        // the shuffle icon keeps its picture and takes the accent tint while on
        Object offTint = shuffle.getColorFilter();
        // Clicking the indicator toggles shuffle and shows a toast; its color filter differs while
        // on and returns to the off one.
        f.click(R.id.indicator_shuffle);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
        Object onTint = shuffle.getColorFilter();
        assertNotEquals(offTint, onTint);
        f.click(R.id.indicator_shuffle);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
        assertEquals(offTint, shuffle.getColorFilter());
        // Toasts are cleared so the checks after menu choices can require that none was shown.
        ShadowToast.reset();
        f.chooseFromMenu(R.id.shuffle_mode_on);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE, 0);
        assertEquals(onTint, shuffle.getColorFilter());
        f.chooseFromMenu(R.id.shuffle_mode_off);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL, 0);
        assertEquals(offTint, shuffle.getColorFilter());

        // the button steps OFF, ONE_TRACK, ALL_TRACKS, OFF
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // The three clicks step through these modes in order and end back at OFF; ALL_TRACKS and
        // OFF share one icon.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click must set the mode, show its icon and toast the matching text.
        for (int i = 0; i < 3; i++) {
            f.click(R.id.indicator_repeat);
            assertRepeat(modes[i], icons[i], repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // The menu items set the same three modes directly, in the same order.
        for (int i = 0; i < 3; i++) {
            f.chooseFromMenu(items[i]);
            assertRepeat(modes[i], icons[i], repeat);
        }
        // the menu's items change the mode without a toast
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The mode of the screen's and the service's playlist, the stored one and the toast, if any. */
    private void assertShuffle(Playlist.ShuffleMode mode, int toast) {
        // The mode must agree on the screen's playlist, the service and the preference stored
        // under PLAYLIST_MODE by enum name.
        assertSame(mode, playlist().shuffleMode);
        assertSame(mode, f.audioService.getShuffleMode());
        assertEquals(mode.name(), settings().getString("PLAYLIST_MODE", null));
        // A toast id of 0 means no toast may have been shown since the last reset.
        if (toast != 0) {
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    private void assertRepeat(Playlist.RepeatMode mode, int icon, ImageView indicator) {
        assertSame(mode, playlist().repeatMode);
        assertSame(mode, f.audioService.getRepeatMode());
        assertEquals(mode.name(), settings().getString("REPEAT_MODE", null));
        assertEquals(icon, iconOf(indicator));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        start();
        // With nothing playing, going to the current track only shows a toast.
        f.chooseFromMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndTheTrackInfo() throws Exception {
        start();
        // The transform keys descriptor data sources by their offset, so metadata registered for
        // row 0's asset matches the source the screen's retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged " + titles.get(0));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bundled");
        // Row 1 plays while row 0's track info is open, so rotation must keep both.
        f.tapRow(1);
        f.play(1000);
        assertTrue(f.chooseFromRow(0, R.string.audio_context_menu_track_info));
        f.host.await(() -> trackInfo() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = trackInfo();
        // Only the start is fixed: title, album, then whichever further lines are visible.
        assertTrue(info, info.startsWith("Tagged " + titles.get(0) + " | Bundled | "));

        // A landscape configuration change recreates the activity; the new instance is taken from
        // the controller before settling.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Activity before = f.screen;
        f.controller.configurationChange(landscape);
        f.screen = f.controller.get();
        f.settle();
        // Robolectric's ShadowActivity keeps the dialogs of showDialog itself, so Android's
        // reopening of them in onRestoreInstanceState is left out: reopen the open one as it does.
        dialog.dismiss();
        // Reopens the dialog id last shown on the old instance, on the new one.
        f.screen.showDialog(shadowOf(before).getLastShownDialogId());

        // After rotation: a new screen with the same list, row 1 still playing at 0:01, an enabled
        // bar and a new dialog showing the same info.
        assertNotSame(before, f.screen);
        assertEquals(titles, shown());
        assertEquals(titles.get(1) + " Playing 0:01/0:03 pause", controls());
        assertTrue(seekBar().isEnabled());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(info, trackInfo());
    }

    /** The lines the open track-info dialog shows, or null while none is open. */
    private String trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the latest one lacks the title view, so a waiting
        // caller keeps polling.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Only visible lines are joined with " | ", so hidden fields leave no empty slots.
            if (view.getVisibility() == View.VISIBLE) {
                lines.add(view.getText().toString());
            }
        }
        return String.join(" | ", lines);
    }

    @Test
    public void autoPlayTrackInTheStartIntentPlaysIt() throws Exception {
        // The start intent's AutoPlayTrack extra of 1 must play row 1 without any tap.
        f = new ScreenFixture(new Intent(app, screenClass).putExtra("AutoPlayTrack", 1));
        assertEquals(titles.get(1) + " Playing 0:00/0:03 pause", controls());
        assertEquals(1, playingIndex());
    }

    @Test
    public void optionsMenuOpensTheOtherScreen() throws Exception {
        start();
        Menu menu = new MenuBuilder(f.screen);
        f.screen.onCreateOptionsMenu(menu);
        // The other screen's label comes from its manifest entry, and the menu item is found by
        // that label.
        CharSequence label = app.getPackageManager().getActivityInfo(new ComponentName(app, otherScreen), 0)
                .loadLabel(app.getPackageManager());
        MenuItem item = ScreenFixture.find(menu, label);
        assertNotNull(item);

        assertTrue(f.screen.onOptionsItemSelected(item));

        // Choosing the item starts the other screen's activity.
        assertEquals(otherScreen.getName(), shadowOf(f.screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
        start();
        // A fixed list has no refresh item in its options menu.
        if (!expandable) {
            // a fixed list has nothing to refresh: the screen takes the item out of its menu
            Menu menu = new MenuBuilder(f.screen);
            f.screen.onCreateOptionsMenu(menu);
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // the item of the options menu AppCompat had the screen create
        MenuItem refresh = ReflectionHelpers.getField(f.screen, "refreshMenuItem");
        assertFalse(refresh.isActionViewExpanded());
        f.tapRow(1);
        // The feed is served again with a third episode appended before the closing channel tag,
        // so a refresh shows four rows.
        f.web.serve(ScreenFixture.FEED_URL, "application/rss+xml", ScreenFixture.FEED.replace("</channel>",
                "<item><title>Episode 3</title><enclosure url=\"http://media.example.org/podcast/3.mp3\"/></item></channel>"));

        // The refresh item's action view is expanded while the feed loads and collapsed once
        // settled.
        shadowOf(f.screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        f.settle();

        assertFalse(refresh.isActionViewExpanded());
        // The feed was requested twice: at launch and on refresh.
        assertEquals(2, Collections.frequency(f.web.requested, ScreenFixture.FEED_URL));
        assertEquals(Arrays.asList("Welcome", "Episode 1", "Episode 2", "Episode 3"), shown());
        // the track that plays plays on
        assertEquals("Episode 1 Playing 0:00/0:03 pause", controls());
        assertEquals(1, playingIndex());
        // After refresh the screen and the service hold the same playlist instance, and row 1 is
        // still the one playing.
        assertSame(playlist(), f.audioService.getPlaylist());
    }
}
