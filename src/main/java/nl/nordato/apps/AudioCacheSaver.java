package nl.nordato.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds for FILENAME to that file in the app's
 * files, on the worker thread. Started as a foreground service, so it shows a notification while
 * it runs. Broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "nl.nordato.apps.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "nl.nordato.apps.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "nl.nordato.apps.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "nl.nordato.apps.extra.FILENAME";

    /** The channel AudioCacheService creates. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /** Set on the main thread when the service is destroyed, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache file services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
