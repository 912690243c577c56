package nl.nordato.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME when that file is not the one AudioCacheService has selected. A map held
 * for the file in memory is updated as well, so a later save of it keeps the download. Started as
 * a foreground service. Broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR, each
 * with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "nl.nordato.apps.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "nl.nordato.apps.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "nl.nordato.apps.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "nl.nordato.apps.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "nl.nordato.apps.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "nl.nordato.apps.extra.KEY";
    private static final String EXTRA_PATH = "nl.nordato.apps.extra.PATH";

    private static final int NOTIFICATION_ID = 2;

    /** Set on the main thread when the service is destroyed, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                map.setLocalFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
