/*
 * Starts one of the app's activities under Robolectric with AudioService and AudioCacheService
 * hosted. LocalWeb answers the feed, the remote track and a live-stream page. Tests act through
 * click, tapRow, chooseFromRow and chooseFromMenu, and each of these calls settle, so the work an
 * action causes is finished before the test reads text or visibility. close undoes the setup in
 * turn (activity lifecycle, host, web server) and then clears both managers' static playlists.
 */
package nl.nordato.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.time.Duration;

/**
 * One of the app's screens, started as Android starts it: its services hosted, the network
 * served by a LocalWeb that knows the app's URLs, and every track three seconds long to
 * Robolectric's MediaPlayer. The screen is driven through its own views and menus.
 */
final class ScreenFixture implements Closeable {

    static final String REMOTE = "http://media.example.org/audio/harbour.mp3";
    static final String LIVE = "http://radio.example.org:8000/live";
    static final String FEED_URL = "http://feeds.example.org/podcast.xml";
    /**
     * Two of the three items carry audio enclosures; the last has none, and the expand test shows
     * that it is dropped.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Example Podcast</title><description>All episodes</description>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://media.example.org/podcast/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://media.example.org/podcast/2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes without audio</title></item>"
            + "</channel></rss>";
    /**
     * This is the length play() must pass for a track started by the screen to reach its end.
     */
    static final int TRACK_MILLIS = 3000;

    final LocalWeb web;
    final ServiceHost host = new ServiceHost();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenFixture(Class<? extends Activity> screenClass) throws Exception {
        this(new Intent(RuntimeEnvironment.getApplication(), screenClass));
    }

    ScreenFixture(Intent start) throws Exception {
        // LocalWeb is created first because its constructor sets the JVM proxy properties, which
        // must be in place before anything the screen starts fetches a URL.
        web = new LocalWeb()
                .serve(FEED_URL, "application/rss+xml", FEED)
                .serve(REMOTE, 200, "audio/mpeg", new byte[2048])
                .serve("http://radio.example.org:8000/7.html", "text/html",
                        "<html><body>12,1,40,100,9,128,Harbour Song, Live</body></html>");
        // The provider is set before the activity exists, so every MediaPlayer the app creates
        // reports TRACK_MILLIS for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Both services are made bindable before setup, so binds made while the screen starts can
        // find them.
        audioService = host.bindable(AudioService.class, "nl.nordato.apps.audio.action.START");
        cacheService = host.bindable(AudioCacheService.class);
        // The activity class is taken from the intent's component, so the screen receives the very
        // intent passed in, extras included.
        controller = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
        screen = controller.get();
        // Settling after setup lets the work the screen starts on launch finish before the first
        // test step.
        settle();
    }

    /** Lets started services, broadcasts and posted work run to an end. */
    void settle() {
        host.run();
        ServiceHost.idle();
        // The host runs again after idling, because main-looper work can start services or send
        // broadcasts that the first run never saw.
        host.run();
    }

    /** Lets the player play on for the given time. */
    void play(long millis) {
        // Advancing the main looper's clock lets the shadow MediaPlayer progress; settle then
        // handles whatever its progress or completion set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shows(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // The list gets a fixed 480 by 2000 size and a layout pass, so RecyclerView binds view
        // holders for the visible rows that findViewHolderForAdapterPosition can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /**
     * Opens the row's context menu as a long press does and chooses the item with the title.
     * Returns false when the menu has no such item.
     */
    boolean chooseFromRow(int position, int titleRes) {
        // The menu is filled by the row's own createContextMenu, the same path a long press takes,
        // and the item is then found by its displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem item = find(menu, screen.getString(titleRes));
        if (item == null) {
            return false;
        }
        // The choice goes straight to the screen's onContextItemSelected, as the framework would
        // deliver it.
        screen.onContextItemSelected(item);
        settle();
        return true;
    }

    /** Chooses an item of the options menu, as the screen builds it. */
    void chooseFromMenu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    static MenuItem find(Menu menu, CharSequence title) {
        // Titles are compared with equals, the first match wins, and null means no item has that
        // title.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Override
    public void close() {
        // The activity runs through pause, stop and destroy before the host and web server go, so
        // the services it uses are still there while it shuts down.
        controller.pause().stop().destroy();
        host.shutdown();
        web.close();
        Audio436439_PlaylistManager.setLoadedPlaylist(null);
        Audio436440_PlaylistManager.setCurrentPlaylist(null);
    }
}
