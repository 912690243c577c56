/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, starts and
 * controls playback through a bound AudioService, and manages downloads through a bound
 * AudioCacheService. Both services are bound in onStart and released in onStop. Over the same
 * span, LocalBroadcastManager receivers bring in playback state, now-playing text, positions,
 * errors and playlist manager results. The playlist either comes from the manager service, which
 * loads a saved JSON file or expands the track resources in the background, or is built at once
 * from resource arrays. Each row's context menu offers track info, setting the track as a
 * ringtone, notification or alarm sound through a chain of permission steps, sharing, and cache
 * actions. Shuffle and repeat modes are kept in a shared preference file and pushed to both the
 * local playlist and the service's copy.
 */
package nl.nordato.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons wired in onCreate. It is also the
 * item click and item context listener for the PlaylistAdapter built in refreshList, so row taps
 * reach onItemClick and row menus reach onCreateItemMenu. The static fields below are shared by
 * every instance of the class; the rest live with one activity.
 */
public class Audio436439
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemContextListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Context menu group ids. onCreateItemMenu passes the row's playlist position as the item id,
     * so onContextItemSelected recovers the track from getItemId and the action from getGroupId.
     * The three sound groups (1, 2 and 3) also serve as permission request codes:
     * requestStoragePermission sends them to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult switches on them to pick the RingtoneManager type.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Cache action groups handled in onContextItemSelected. Download-and-play and plain download
     * act only on remote tracks that are not live streams. Pause and stop act only on the row that
     * is the current track of the playlist the service is playing.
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
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_PROGRESS is what starts a track info lookup, because onPrepareDialog launches the
     * task there. The task's callbacks then remove it and show DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen asks the same policy object in shouldShowAds.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * -1 means no scheme chosen yet; onCreate replaces it with AppUtils.getDefaultScheme. The
     * share actions pass it to AppUtils.getAppName for their fallback text.
     */
    int colorScheme = -1;
    private int controlsColor;
    /**
     * A sound request in flight: the MENU_GROUP_SET_* value and the playlist position chosen in
     * the context menu. Both are kept while the user passes through the write-settings screen and
     * the storage permission prompt. Both are reset to -1 when the flow ends, is declined or is
     * cancelled, so onActivityResult only resumes a request whose two values are both set.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected leaves the reference in place and clears only serviceBound. It is null
     * before the first connection, so every use checks it.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The text last put in the title view, kept even when the view is missing. Several paths
     * compare it with the no_track string to tell an idle title from real now-playing text.
     */
    private String statusText;
    /**
     * Tints for the controls: accentColor for active buttons and text, inactiveColor for shuffle
     * and repeat when off. applyThemeColors overwrites both from the toolbar theme or from the
     * given foreground color.
     */
    private int accentColor = -536870913, inactiveColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so a second onStart in that gap does not bind twice. onStop unbinds when
     * either flag is set and resets both.
     */
    private boolean serviceBound = false, bindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags gate both the context menu items and their handlers. shareVisibleInBar decides
     * in onCreateOptionsMenu whether the share action sits in the app bar or is removed.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareVisibleInBar = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created on the thread that constructs the activity, the main thread, so task callbacks can
     * post dialog and view work to it.
     */
    final private Handler handler = new android.os.Handler();
    /**
     * Flips on each blinker tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once:
     * onServiceConnected or refreshList plays it and resets it to -1, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * When set and no autoPlayTrack is given, the first track is played once the playlist and the
     * service are both available. onCreate clears it, and each use clears it again.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the track resources describe a playlist that the manager service expands and saves
     * as JSON. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's instance
     * when the service holds the same playlist. A load or expand broadcast replaces it with the
     * manager's playlist. Either way, local and service state can end up referring to one object.
     */
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner start asked for before the menu existed, so onCreateOptionsMenu can start it once
     * the item is found.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean configChanging;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingLoader;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog state. The lookup callbacks fill these fields and onPrepareDialog reads
     * them. They are also written to the saved instance state and read back in onCreate, so the
     * dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it, and a
     * runnable posted from onPrepareDialog applies it with scrollTo.
     */
    int    trackInfoScrollY;
    /**
     * The track whose info is being fetched, non-null only while a lookup is pending. It is saved
     * as a Parcelable, so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose info lookup failed. hasNewBadHtml compares against it so
     * that stream is not queried again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * View references looked up lazily by the setters below. onStop nulls trackTitleView and
     * seekBar so the next start finds them again.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop. Cache actions call it
     * directly when it is set and fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    //region Service connector
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connection: takes the service from the binder, redraws the controls and reconciles
        // the playlists. Autoplay requests that arrived before the service was ready are served
        // here.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redrawn before the playlists are reconciled; when the service's playlist is adopted,
            // the adapter is updated separately below.
            refreshPlaybackUi();

            // If the service is paused on this screen's playlist, the current time starts blinking
            // at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service holds a non-empty playlist that isSameAs this one, the service's
            // instance replaces the local one and goes to the adapter, so both show the same
            // current index and order. If the service has none or an empty one, the local playlist
            // is given to it. A different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist incoming = audioService.getPlaylist();
                if (incoming != null && incoming.getCount() != 0) {
                    if (playlist.isSameAs(incoming)) {
                        playlist = incoming;
                        // Each hand-over resets the service's retry counter and clears a pending
                        // resume, as the other hand-overs in this class do.
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incoming);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // An explicit autoPlayTrack wins over pendingAutoPlay, and both are cleared so the
                // request plays once. This block runs only with a local playlist, so a request
                // made before the playlist loads is served later by refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the persisted modes, read from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so code that checks
            // audioService alone may still call into it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache files are loaded before syncCache, which does nothing until cacheService
            // is set.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio436439_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here; onStop clears it after unbinding.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    //endregion

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // BlinkTimer calls this repeatedly while running. Paused states start the blinker;
        // stopBlinking stops it and forces the view visible again. Nothing changes until
        // timeCurrentView has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time text once a second while the service plays. It reposts
     * itself only while isPlaying is true, so a pause or stop ends the loop, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet. The bar is still given -1, which
                    // ProgressBar clamps into its range, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final void applyColors(int controlsColor, int foregroundColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * With foregroundColor -1, the accent is the primary text color of the toolbar theme;
     * otherwise it is the given color. If no toolbar theme resolves and -1 was passed, accentColor
     * keeps its previous value.
     */
    private void applyThemeColors(int foregroundColor) {
        // Music controls
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeHelper.primaryTextColor(ThemeHelper.themedContext(this, toolbarTheme));
                accentColor = foregroundColor;
            }
        } else {
            accentColor = foregroundColor;
        }
        // This default holds when no toolbar theme resolves below; the shuffle and repeat
        // indicators then use the accent color too. Otherwise inactiveColor becomes the theme's
        // secondary text color derived from the accent.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeHelper.secondaryTextColor(ThemeHelper.themedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, prev, next and the text views take the accent. Shuffle and repeat start
        // inactive, and updateShuffleIcon and updateRepeatIcon recolor them per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is hidden on devices with no phone radio, the same case
            // setItemAsSound refuses.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Either service may be null here when it is not bound; addCacheControls receives them
            // as they are.
            addCacheControls(menu, position, audioItem, cacheService, audioService, playlist);
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        // Class names of the screens listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //region Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches a context menu choice: the item id is the playlist position set in
        // onCreateItemMenu, and the group picks the action. Track info returns at once. The other
        // handled groups reach a common return true, and unknown groups go to the superclass.
        int itemId = item.getItemId();
        // -1 is not a playlist position, so such an item is not one of this screen's rows.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    // trackInfoItem must be set before showDialog, since onPrepareDialog for
                    // DIALOG_PROGRESS reads it to start the lookup.
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // Setting a sound is a chain. First comes the write-settings right, through the system
            // screen when canWriteSettings is false. Then comes external storage permission, and
            // finally setItemAsSound. requestSettingsPermission stores the pending choice, and
            // onActivityResult moves on to requestStoragePermission once the right is granted.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_RINGTONE, itemId);
                    } else {
                        requestSettingsPermission(MENU_GROUP_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_NOTIFICATION, itemId);
                    } else {
                        requestSettingsPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_SET_ALARM, itemId);
                    } else {
                        requestSettingsPermission(MENU_GROUP_SET_ALARM, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The fallback to the app name applies only when the formatted text
                            // comes out empty.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // The cache service receives a PendingIntent for an AudioService PLAY action carrying
            // the track index, player type, playlist id, manager prefix and title. That intent
            // also holds a nested PendingIntent that loads the saved playlist JSON through the
            // manager.
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // play when complete
                        int requestCode = RequestCodeGenerator.next();
                        Playlist thePlaylist = playlist;
                        String title = audioItem.title;

                        Intent playServiceIntent = new Intent("nl.nordato.apps.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", itemId);
                        playServiceIntent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playServiceIntent.putExtra("nl.nordato.apps.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playServiceIntent.putExtra("nl.nordato.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio436439_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playServiceIntent.putExtra("nl.nordato.apps.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent, with another fresh
                        // request code, and nested in the play intent's extras.
                        Intent loadPlaylistIntent = Audio436439_PlaylistManager.createLoadIntent(this, "Audio436439_playlist.json");
                        playServiceIntent.putExtra("nl.nordato.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent ppi = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        // Without a PendingIntent the download is not started and the user sees an
                        // error.
                        if (ppi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service, with the play
                        // intent in its extras.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, ppi);
                        } else {
                            Intent serviceIntent = new Intent("nl.nordato.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("nl.nordato.apps.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("nl.nordato.apps.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("nl.nordato.apps.extra.AUTOPLAY_INTENT", ppi);
                            startService(serviceIntent);
                        }
                        trackEvent = true;
                    }
                }
                break;
            // Plain download with autoplay off; live streams and local tracks are skipped.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("nl.nordato.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("nl.nordato.apps.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("nl.nordato.apps.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_GROUP_CACHE_DOWNLOAD_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // inline controls
            case MENU_GROUP_CACHE_PLAY:
            case MENU_GROUP_CACHE_RESUME:
                playTrack(itemId);
                trackEvent = true;
                break;
            case MENU_GROUP_CACHE_PAUSE:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing. It goes through startService with the service's pause action.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_GROUP_CACHE_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the playing row, the service seeks to 0 and the cached progress is zeroed. For
            // other rows only the cached progress is zeroed, which needs the cache service. The
            // list is repainted only when something was reset.
            case MENU_GROUP_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // current song
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(itemId), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        // not current song
                        cacheService.setProgress(playlist.getTrackKey(itemId), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound service when available; otherwise a DELETE intent starts the
            // service.
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("nl.nordato.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("nl.nordato.apps.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Other groups go to the superclass, and its result is returned.
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getString(R.string.Audio436439_activity_title);
        }
        return true;
    }
    //endregion

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Set by syncCache before execute. The task reads the activity's playlist and services
         * from its background thread.
         */
        Audio436439 activity;

        /**
         * Walks the playlist and brings each tracked cache record into line with the files on disk
         * and, when the player service is bound, with the playing state. Returns a Boolean that
         * tells onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateCache = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy answers are read once per sync and used for every track.
                boolean cacheReadable = CachePolicy.isCacheReadable();
                boolean autoDownloadAllowed = CachePolicy.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // Statuses for the current track are set only when the service plays this
                    // playlist; otherwise currentTrack is the empty placeholder item.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    // isCancelled is checked per track, so cancel(true) from syncCache or onStop
                    // ends the walk between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackKey = track.uri;
                            boolean isCurrentTrack = track.isSame(currentTrack);
                            if (activity.cacheService.isTracked(trackKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);
                                // A record marked downloaded loses the mark when its file is gone
                                // or the cache cannot be read now. Example: a file deleted outside
                                // the app leaves downloaded true; here it becomes false, and the
                                // row is repainted.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackKey, false);
                                        updateCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackKey, true);
                                    } else {
                                        activity.cacheService.setStatus(trackKey, CacheItem.Status.NONE);
                                    }
                                    updateCache = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when auto download is allowed,
                                // for remote non-live tracks only.
                                if (autoDownloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the one playing now is marked STOPPED.
                                    activity.cacheService.setStatus(trackKey, CacheItem.Status.STOPPED);
                                    updateCache = true;
                                }
                            }
                            // The playing track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player changes nothing
                            // here.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackKey, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackKey, CacheItem.Status.PLAYING);
                                    }
                                    updateCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackKey, CacheItem.Status.PAUSED);
                                    updateCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // The playback service is not available, only the download states are checked.
                    int count = activity.playlist.getCount();
                    // Without the player, only the downloaded flag and the DOWNLOADED status are
                    // reconciled, by the same rules as above. continue skips records that already
                    // agree, so they do not mark the cache as changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackKey = track.uri;
                            if (activity.cacheService.isTracked(trackKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);
                                if (cacheItem.downloaded) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(trackKey, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackKey, true);
                                    } else {
                                        activity.cacheService.setStatus(trackKey, CacheItem.Status.NONE);
                                    }
                                }
                                updateCache = true;
                            }
                        }
                    }
                }
            }
            // Wrapped as an Object to match the task's result type.
            return new Boolean(updateCache);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Rows are repainted only when a record changed and the task was
         * not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateCache = (Boolean) result;
            if (!isCancelled()) {
                if (updateCache) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of this playlist's tracks into line with their files and the
     * player, in the background, once the cache service is bound and a playlist is shown.
     */
    private void syncCache() {
        // Needs both the cache service and a playlist, so the calls from the cache connection and
        // from refreshList only act once both are in place.
        if (cacheService != null && playlist != null) {
            // cancel(true) may interrupt the older walk. A cancelled AsyncTask skips
            // onPostExecute, so only the newest sync repaints.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false for a null or empty name, or with no cache service. Otherwise the cache
        // service resolves the name to a path and the file is checked on disk. CacheSyncTask also
        // calls this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Keeps statusText even when the view is missing, since other code compares it with the
     * no_track string.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Second step of the sound chain. It stores the pending choice first. With storage permission
     * granted, it sets the sound at once and clears the choice; without it, it shows a rationale
     * dialog first or asks directly. The MENU_GROUP value is the request code, so
     * onRequestPermissionsResult maps it back; an alarm choice sends code 3, which becomes
     * TYPE_ALARM there.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives both buttons this listener, so which
                                // tells OK from Cancel; anything but OK drops the pending choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio436439.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or an outside touch drops the pending choice the same way.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; the pending choice is cleared after
            // the sound is set.
            switch (ringtoneType) {
                case MENU_GROUP_SET_RINGTONE: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_SET_NOTIFICATION: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_SET_ALARM: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing: asks the user, and on OK opens the system screen
     * with request code 50, which onActivityResult matches. The pending choice stays set while the
     * user is away.
     */
    private void requestSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI limits the settings screen to this app's package.
                                intent.setData(Uri.parse("package:nl.nordato.apps"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Final step. It refuses with a toast when external storage is not mounted, when there is no
     * playlist or the index has no item, for live streams, and for ringtones on devices with no
     * phone radio. Otherwise it sends the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("nl.nordato.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("nl.nordato.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("nl.nordato.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; when the telephony service is
     * unavailable, the device counts as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean hasNoRadio = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasNoRadio = manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
        }
        return !hasNoRadio;
    }

    /**
     * Builds the share text from a track's tags. Example: title Song, no album, artist Band, year
     * 1999 gives Song (Band, 1999); with sharesUrl, the uri follows after a space. A track with no
     * title uses only its uri. The result is passed through the listening_to string in every case,
     * even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String titlePart = audioItem.title;
            if (titlePart != null && titlePart.length() > 0) {
                String albumPart = audioItem.album;
                String artistPart = audioItem.artist;
                String yearPart = audioItem.year;
                boolean hasAlbum = albumPart != null && albumPart.length() > 0;
                boolean hasArtist = artistPart != null && artistPart.length() > 0;
                boolean hasYear = yearPart != null && yearPart.length() > 0;
                // Parentheses appear only when at least one tag exists; album, artist and year are
                // joined with commas in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    titlePart += " (";
                    if (hasAlbum) {
                        titlePart += albumPart;
                        if (hasArtist) {
                            titlePart += ", " + artistPart;
                        }
                        if (hasYear) {
                            titlePart += ", " + yearPart;
                        }
                    } else if (hasArtist) {
                        titlePart += artistPart;
                        if (hasYear) {
                            titlePart += ", " + yearPart;
                        }
                    } else {
                        titlePart += yearPart;
                    }
                    titlePart += ")";
                }
                if (audioItem.sharesUrl()) {
                    if (titlePart.length() > 0) {
                        titlePart += " ";
                    }
                    titlePart += audioItem.uri;
                }
                nowPlayingText = titlePart;
            } else {
                String urlPart = audioItem.uri;
                if (urlPart != null && urlPart.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Display name of a RingtoneManager type for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    //region Lists and controls
    private void refreshList() {
        // Builds the adapter on the first call and swaps the playlist on later ones. It then
        // restarts the cache sync, restores the saved scroll position and serves a pending
        // autoplay request. It returns at once while recyclerView is null.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio436439));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // The list position comes from the per-activity preferences written by savePlaylistState,
        // and is 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay starts when the service is stopped, or
                // when it is paused on another playlist. Playback of any kind, or a pause on this
                // playlist, is not interrupted. Example: paused on this list, isCurrent is true,
                // so nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when it did not play, so a later call does not
                // replay it.
                autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns before pendingAutoPlay is reset; it
                // is already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            // Reached only with a playlist and a service; the request is consumed here.
            pendingAutoPlay = false;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, updates the icon,
     * persists the mode and optionally shows a toast. Switching to SHUFFLE reorders the local list
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's copy is reshuffled only when hasSameOrder says its order
                    // differs from the local list; without a local list it is reshuffled in every
                    // case.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored by enum name in the shared app preferences with a synchronous commit;
        // getShuffleMode reads it back with valueOf.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so only the button toggles show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service first, then the local playlist, the icon, the
     * REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion

    //region Save/load state
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist isSameAs the local one. It gates
        // the playback UI and seeking, so this screen's controls follow only playback of its own
        // list.
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * A preference file with a fixed name holds the shuffle and repeat modes. getPreferences, by
     * contrast, is keyed to this activity class and holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("nl.nordato.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted mode, defaulting to SEQUENTIAL. The playlist, service and SEQUENTIAL
     * fallbacks apply only when prefs is null. A stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same as getShuffleMode, for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    //endregion

    private boolean canWriteSettings() {
        boolean result;
        // From API 23, writing system settings needs a user grant, checked with
        // Settings.System.canWrite; earlier releases are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Saves the list position to the per-activity preferences, plus the playback state and current
     * index when there is a playlist. It runs from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //region Track info
    void showTrackInfo(final AudioItem item, PlaylistResult result) {
        // Called by the live-stream lookup callbacks. The dialog work is posted to the handler so
        // it runs on the main thread whatever thread the callback uses. The task and item are
        // cleared first, so the progress dialog's cancel listener finds nothing to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a new one.
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastText;

                    // A result other than PlaylistResult.empty() adds the song title after a blank
                    // line, plus five status lines. Otherwise only the item title is shown.
                    // Artist, album and year stay empty for this kind of track.
                    if (result != null && result != PlaylistResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + result.getSongTitle();
                        }
                        // A non-zero status reads as online.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and is not the last one whose lookup failed; a failed stream
     * is then shown without a new query.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    //endregion

    private void expandPlaylist()
    {
        Intent serviceIntent;

        // Asks the manager service to expand the playlist from the track resource arrays and save
        // it as JSON afterwards. The result arrives as PLAYLIST_EXPANDED in
        // PlaylistManagerReceiver.
        serviceIntent = new Intent("nl.nordato.apps.Audio436439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio436439_PlaylistManager.class);
        // A playlist built from the asset folder with the persisted modes goes into the manager's
        // static slot before the intent is sent. The receiver reads that slot back with
        // getLoadedPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio436439/playlist_861588_266178_436439";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio436439_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436439_track_files);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436439_track_titles);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436439_track_descriptions);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436439_track_types);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436439_playlist.json");
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxAgeMillisecs as the age limit. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands the
     * playlist instead.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs)
    {
        Intent serviceIntent;

        serviceIntent = new Intent("nl.nordato.apps.Audio436439.PlaylistManager.action.LOAD", null, this, Audio436439_PlaylistManager.class);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436439_playlist.json");
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    // Hands the loaded playlist to the playback service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newList) {
        // If the service holds a different instance, it is replaced only when isSameAs says it is
        // the same playlist, and the new list inherits the current track so playback stays on the
        // same row. If the service holds no list, the new one is handed over as it is.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkConsistency();
                if (!currentList.isSameInstance(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    // The current index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // equality and then by uri. If both searches return -1, the new list's index
                    // is left alone.
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, including when it
                // already held this instance.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    //region SetRingtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"nl.nordato.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "nl.nordato.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //endregion

    //region Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean relevance = true;
                // Relevance is judged against the old local playlist: it is false with no service,
                // or when the service plays another, non-null playlist. Only a relevant playlist
                // is handed to the service again below.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    relevance = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot, not through the intent;
                // null leaves the screen as it was.
                Playlist loadedPlaylist = Audio436439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved back through the manager after the persisted modes have been applied.
                    savePlaylist();
                    if (relevance) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the manager is asked to build one from the
                // resources.
                expandPlaylist();
            } else if ("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean relevance = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    relevance = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio436439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (relevance) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the slot was empty.
                stopRefreshSpinner();
            } else if (!"nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "nl.nordato.apps.Audio436439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("nl.nordato.apps.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //region Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("nl.nordato.apps.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("nl.nordato.apps.extra.STATE");
                intent.getIntExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the position while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are repainted after every state change so their play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("nl.nordato.apps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar found by an earlier refresh; the extra defaults
                // to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("nl.nordato.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("nl.nordato.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("nl.nordato.apps.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, which
                // matches the Stopped handling above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"nl.nordato.apps.broadcast.TRACK_CHANGED".equals(action)
                    && "nl.nordato.apps.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("nl.nordato.apps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion

    //region UI helpers and event handlers
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track info and fetch state, the menu flags and the title text. onCreate reads
        // the same keys back, so a renamed key must change in both places.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key spelling must match the getString call in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The saved state is read in onCreate instead, where the playlist load already depends on the
     * restored track info flags.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The list position is saved at every pause, so it is there both after recreation and
        // after a return from elsewhere.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync and unbinds both services. It also unregisters the three receivers,
     * drops the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio436439_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting bindRequested lets onStart bind again. A bind still connecting, or one whose
        // service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache bind in onStart is unconditional, so this unbind is too. cacheService is
        // cleared by hand because onServiceDisconnected is not called on an explicit unbind.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are found again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write the
     * JSON file; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent serviceIntent;
        serviceIntent = new Intent("nl.nordato.apps.Audio436439.PlaylistManager.action.SAVE", null, this, Audio436439_PlaylistManager.class);
        serviceIntent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436439_playlist.json");
        Audio436439_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Binds the playback service once and binds the cache service. It then registers the playback,
     * ringtone and playlist receivers on the local broadcast manager and redraws the controls. The
     * receivers live from here until onStop, so broadcasts sent while the screen is stopped are
     * not seen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is connected or still pending; see bindRequested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("nl.nordato.apps.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Downloads go through the cache service while the screen is started.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.nordato.apps.broadcast.STATE_CHANGED");
            filter.addAction("nl.nordato.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.nordato.apps.broadcast.POSITION_CHANGED");
            filter.addAction("nl.nordato.apps.broadcast.TRACK_CHANGED");
            filter.addAction("nl.nordato.apps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.nordato.apps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.nordato.apps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects, this draws the idle state; onServiceConnected redraws
        // later.
        refreshPlaybackUi();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so that onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. It shows the
     * idle state when the service is missing or plays another playlist. Otherwise the bar is
     * enabled and, once the service is prepared, sized to the duration, with the progress loop
     * started while playing. The seek listener is attached anew on each call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // The time text follows the thumb whenever the service reference is set.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this screen's playlist is playing; once both buttons are found,
        // exactly one of them is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only once the time view has been found, then forces it visible so a pause that ended
     * mid-blink leaves no hidden time.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by which; back or an outside touch
     * goes to cancelListener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor; SHUFFLE keeps the current icon and uses
     * accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon. OFF
     * ends tinted inactive; the other two end tinted with the accent color by the last
     * setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores empty messages. The single Toast is created with empty text on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and its item dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A row tap plays the tapped track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio436439_activity_title);
    }

    //region Private methods
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the position as current in the local playlist. When the adapter has an item there and
     * the service is set, it hands the playlist to the service and sends the service's play action
     * with the index. Without the service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", position);
            startService(playServiceIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // The service reference can outlive a disconnect. In that case the play intent also
            // rebinds, and onServiceConnected does the redraw.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    //endregion

    //region AndromoActivity methods

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio436439_activity_title);
    }

    /**
     * Decided by the shared static policy object.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adPolicy.isAdEnabled(this, "none");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write-settings screen opened by requestSettingsPermission.
        // If the right was granted and a choice is pending, the chain moves on to the storage
        // permission; otherwise the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the local playlist to the service at its current
     * index; pause and stop send service actions. Prev and next move the service when it plays
     * this playlist, and otherwise move only the local index. The shuffle and repeat indicators
     * step through the persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no local playlist, index 0 is sent.
                serviceIntent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getString(R.string.Audio436439_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // When the service is not playing this list, only the local current index moves and
            // the rows repaint; nothing starts playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode, so it agrees with the icon even before the
            // service connects.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the storage permission answer for the codes 1 to 3 sent by
     * requestStoragePermission. A grant sets the pending item as the matching sound type. A
     * denial, or a cancelled request with empty arrays, does nothing. The pending choice is
     * cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets up the screen: wires the control buttons and the list, restores track info and menu
     * state, and reads the autoplay extra. It gets the playlist either by asking the manager
     * service or by building it at once. Services and receivers are left to onStart, which binds
     * and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio436439_activity_title);

        // The controls are a ViewStub inflated with the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used below without a null check, so the layout has to contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1.
        if (colorScheme == -1)
        {
            colorScheme = AppUtils.getDefaultScheme(this);
        }

        // A restored track-info dialog, or a restored fetch, sets restoringTrackInfo, which changes
        // the age passed to the playlist load below.
        boolean restoringTrackInfo = false;
        // Restores the dialog texts, the title text and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected serves it once.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is not busy, an expandable playlist is requested from the manager, and
        // any other playlist is built synchronously from the resource arrays and shown at once.
        // While the manager is busy, only the flags and the spinner are set here.
        if (!Audio436439_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio436439_track_types, R.array.Audio436439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 24 hours old, 24 × 3,600,000 =
                // 86,400,000 ms; restoring track info passes 0 instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24 * android.text.format.DateUtils.HOUR_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander  = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio436439/playlist_861588_266178_436439";
                Playlist.PlaylistExpander expanderWithTracks = expander.withTracks(this,
                        R.array.Audio436439_track_files,
                        R.array.Audio436439_track_titles,
                        R.array.Audio436439_track_descriptions,
                        R.array.Audio436439_track_types);
                expanderWithTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderWithTracks.shuffleMode = getShuffleMode();
                expanderWithTracks.repeatMode = getRepeatMode();
                expanderWithTracks.ownerClassName = getClass().getName();

                // Built with the persisted modes, so the list matches the icons.
                playlist = expanderWithTracks.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio436439_track_types, R.array.Audio436439_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running when the screen is recreated shows the spinner again.
            if (Audio436439_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Acts only for expandable playlists. After refreshing ads, the manager's stored status
     * decides: EXPANDED starts a fresh expansion, and SAVED loads the saved file with a 24-hour
     * age limit. Other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio436439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * android.text.format.DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Share either sits in the app bar with its icon or is removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner start recorded earlier is replayed now that the
     * item exists. The base class then finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisibleInBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int menuId;
                // Checks the submenu entry that matches the persisted modes; any repeat mode other
                // than ONE_TRACK and ALL_TRACKS checks the off entry.
                menuId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle choices are applied and then still passed to the
     * superclass, because handled stays false. Repeat choices need a playlist, and without one
     * they fall through to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt through the manager.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio436439_activity_title);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // A prepared service supplies the text, skipping its no_track text, plus the
                // current item's uri when that item shares its URL. This holds even when the
                // service plays another playlist. Otherwise the local current item is used, and
                // the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                            serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.sharesUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop reports the item as handled even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reloads the content ad once ads are available.
     */
    @Override
    public final void onAdsLoaded()
    {
        super.onAdsLoaded();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //endregion

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Builds the two managed dialogs. The track info view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its fields and its scroll view.
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag that
                                // onSaveInstanceState stores.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog. With no task running, the listener does nothing beyond the normal
                // cancel.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * Runs before each showing. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only for a dialog opened through the lookup path, which
                // sets showingTrackInfo.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title string. Each section
                            // below is hidden along with its heading and divider line when its
                            // text is empty.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after this pass, once the description text is set.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Captured in a final local so the callbacks keep the item after trackInfoItem is
                // cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    final PlaylistResultCallback callback;
                    // Live streams are queried with ShoutcastTask unless this uri failed before;
                    // in that case the info shows at once with an empty result. A failure records
                    // the uri in lastBadHtml and still shows the dialog with an empty result.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            callback = new PlaylistResultCallback() {
                                @Override
                                public void onFail(int errorCode, Object errorDetail) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, PlaylistResult.empty());
                                }

                                @Override
                                public void onSuccess(Object playlistResult) {
                                    showTrackInfo(item, (PlaylistResult) playlistResult);
                                }

                                @Override
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                }
                            };
                            ShoutcastTask task = new ShoutcastTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else
                    {
                        // Other tracks read tag metadata: AssetInfoTask for asset tracks and
                        // HttpTrackInfoTask for the rest. Failure and cancel clear the lookup
                        // state and remove the progress dialog on the main thread.
                        trackInfoItem = item;
                        callback = new PlaylistResultCallback()
                        {
                            @Override
                            public void onFail(int errorCode, Object errorDetail)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess(Object result) {
                                // On success the tags fill the fields; with no metadata, the item
                                // title is used and the tags stay empty. The stream status section
                                // is cleared, and the description comes from the item.
                                final TrackMetadata metadata = (TrackMetadata) result;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            if (metadata != null) {
                                                trackInfoTitle = metadata.getTitle();
                                                trackInfoAlbum = metadata.getAlbum();
                                                trackInfoArtist = metadata.getArtist();
                                                trackInfoYear = metadata.getYear();
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled()
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set. Folder
                        // "F" with uri "a.mp3" opens "F/a.mp3", and an empty folder opens "a.mp3"
                        // as it is. Until a restarted screen's playlist has loaded, the screen's
                        // own folder is used.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder
                                        : "Audio436439/playlist_861588_266178_436439";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a descriptor, as with a compressed asset. The catch
                                // then ends the lookup and removes the dialog.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
    }
}
