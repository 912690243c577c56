package nl.nordato.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * The base of the app's screens. It lays out the content through setContentLayout, tints the
 * controls once the screen has built them, shows ads where the screen allows them, and adds the
 * app's other screens to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Options menu items that open another screen use ids from here on, below any resource id.
     */
    private static final int MENU_ID_FIRST_SCREEN = 1000;

    /**
     * Context menu groups of the cache controls, as the screens handle them.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_RESUME = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Decides whether a screen shows ads. A screen names its ad network, and "none" means no ads.
     */
    public static class AdPolicy {
        public boolean isAdEnabled(Context context, String adNetwork) {
            return !"none".equals(adNetwork);
        }
    }

    /**
     * Sets the content view. Called from onCreate, before the screen's own onCreate goes on.
     */
    protected abstract void setContentLayout();

    /**
     * Tints the controls. -1 for either color keeps the color the theme gives.
     */
    protected abstract void applyColors(int controlsColor, int foregroundColor);

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /**
     * The class names of every screen of the app, this one included.
     */
    public abstract String[] getActivityClassNames();

    /**
     * Called when ads may be shown; screens add their ad views here.
     */
    public void onAdsLoaded() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        applyColors(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
        if (shouldShowAds()) {
            onAdsLoaded();
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds an item for each of the app's other screens to the options menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classNames = getActivityClassNames();
        for (int i = 0; i < classNames.length; i++) {
            if (!classNames[i].equals(getClass().getName())) {
                try {
                    CharSequence label = getPackageManager()
                            .getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager());
                    menu.add(Menu.NONE, MENU_ID_FIRST_SCREEN + i, Menu.NONE, label);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId() - MENU_ID_FIRST_SCREEN;
        String[] classNames = getActivityClassNames();
        if (index >= 0 && index < classNames.length) {
            startActivity(new Intent().setClassName(this, classNames[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the cache controls that fit a remote, non-live track: download while it is not
     * cached, cancel while it downloads, play and delete once it is downloaded, and pause or
     * resume, stop and play from the start while it is the track the player holds.
     */
    protected void addCacheControls(ContextMenu menu, int position, AudioItem item,
                                    AudioCacheService cacheService, AudioService audioService, Playlist playlist) {
        if (item == null || cacheService == null || !item.isRemote() || item.type.isLiveStream()) {
            return;
        }
        boolean tracked = cacheService.isTracked(item.uri);
        CacheItem cacheItem = tracked ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
            menu.add(MENU_GROUP_CACHE_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_download_cancel);
        } else if (!cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (current && audioService.isPlaying()) {
            menu.add(MENU_GROUP_CACHE_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
            menu.add(MENU_GROUP_CACHE_RESUME, position, 0, R.string.audio_context_menu_resume);
        } else if (cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (current && !audioService.isStopped()) {
            menu.add(MENU_GROUP_CACHE_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || tracked) {
            menu.add(MENU_GROUP_CACHE_RESET, position, 0, R.string.audio_context_menu_reset);
        }
        if (cacheItem.downloaded) {
            menu.add(MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps the screen on while the track-info dialog shows.
     */
    void acquireDialogWakelock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lets the screen turn off again once the track-info fetch has ended.
     */
    void releaseInfoWakelock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The track-info dialog shows the screen's trackInfo fields, which its onPrepareDialog puts
     * into the view each time showDialog shows it; nothing is left to do before that.
     */
    void updateTrackInfo() {
    }
}
