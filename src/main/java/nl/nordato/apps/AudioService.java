package nl.nordato.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with the platform MediaPlayer: asset tracks from the playlist's folder, remote
 * files from their download when the screens' cache holds one, else by URL, and live streams by
 * URL. The screens bind it (action nl.nordato.apps.audio.action.START)
 * for its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells
 * them what happens through local broadcasts (category DEFAULT):
 * <ul>
 * <li>STATE_CHANGED, with STATE (a PlaybackState name) and PLAYER_TYPE (int)</li>
 * <li>TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT) when a track starts</li>
 * <li>POSITION_CHANGED (SEEK_POSITION) after a seek</li>
 * <li>ERROR (ERROR_MESSAGE) when a track cannot be played</li>
 * </ul>
 * At the end of a track it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service {

    /**
     * The player's state. The constants' names travel in the STATE extra.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "nl.nordato.apps.audio.action.PLAY";
    private static final String ACTION_PAUSE = "nl.nordato.apps.audio.action.PAUSE";
    private static final String ACTION_STOP = "nl.nordato.apps.audio.action.STOP";
    private static final String ACTION_NEXT = "nl.nordato.apps.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "nl.nordato.apps.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "nl.nordato.apps.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "nl.nordato.apps.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "nl.nordato.apps.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "nl.nordato.apps.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "nl.nordato.apps.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "nl.nordato.apps.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "nl.nordato.apps.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "nl.nordato.apps.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "nl.nordato.apps.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "nl.nordato.apps.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "nl.nordato.apps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "nl.nordato.apps.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "nl.nordato.apps.broadcast.ERROR";

    /**
     * How many times a track that fails is tried again before the error is reported.
     */
    static final int MAX_RETRIES = 2;

    /**
     * The cache file the screens select, whose live map AudioCacheService.getCache holds.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance; read and written on the main thread only.
     */
    private static AudioService running;

    /**
     * How many times a failing track has been tried again; the screens reset it to 0 when the
     * listener acts, and a track that plays to its end resets it too.
     */
    public int retryCount;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Set when playback paused because another app took the audio focus for a while; playback
     * then resumes when the focus comes back.
     */
    private boolean resumePending;
    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final PlayerListener playerListener = new PlayerListener();

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumePending && state == PlaybackState.Paused) {
                    resume();
                }
                resumePending = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                resumePending = false;
                pause();
            } else if (state == PlaybackState.Playing) {
                // a transient loss: a call, a navigation prompt
                pause();
                resumePending = true;
            }
        }
    };

    /**
     * Hands a playlist its manager has just loaded to the running service. May be called from
     * any thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a playlist its manager has expanded to the running service, as onPlaylistLoaded
     * does. May be called from any thread.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Plays a waiting PLAY once its playlist arrives with tracks, or takes the new copy of the
     * playlist it holds, keeping the track that plays. A playlist without tracks changes
     * nothing.
     */
    private void takePlaylist(Playlist reloaded) {
        if (reloaded.getCount() == 0) {
            return;
        }
        if (reloaded.id != null && reloaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = reloaded;
            play(pendingTrackIndex);
        } else if (reloaded.isSameAs(playlist) && !reloaded.isSameInstance(playlist)) {
            int index = currentItem != null ? reloaded.indexOf(currentItem) : -1;
            if (index != -1) {
                reloaded.setCurrentIndex(index);
            }
            reloaded.playbackState = state;
            playlist = reloaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            // START only brings the service up; any action may carry the player type
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Has the playlist's manager load it; onPlaylistLoaded then plays the track.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
        }
    }

    /**
     * Plays the track, or resumes it when it is the paused one. An index that is not valid
     * plays the current track, or the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Starts the track from its beginning; it plays once the player is prepared.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                File file = cache != null && cache.isCached(currentItem.uri) ? new File(cache.getLocalPath(currentItem.uri)) : null;
                streaming = file == null || !file.isFile();
                player.setDataSource(streaming ? currentItem.uri : file.getPath());
            }
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            e.printStackTrace();
            failed();
        }
    }

    /**
     * Tries the current track again, up to MAX_RETRIES times; then stops and reports the error.
     */
    private void failed() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
            broadcastError("Unable to play " + nowPlayingText);
        }
    }

    private void resume() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        resumePending = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            resume();
        }

        /**
         * A track that played to its end ends any run of retries.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            retryCount = 0;
            if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            failed();
            return true;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current track comes over the network, not from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track the player has, which stays while the playlist's index moves on elsewhere.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
