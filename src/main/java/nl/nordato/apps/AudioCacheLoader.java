package nl.nordato.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file (FILENAME, in the app's files) into an AudioCacheMap on the worker
 * thread and hands it over with AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped while reading) or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "nl.nordato.apps.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "nl.nordato.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "nl.nordato.apps.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "nl.nordato.apps.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "nl.nordato.apps.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "nl.nordato.apps.extra.MERGE_AND_DELETE";

    /** Set on the main thread when the service is destroyed, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
