package nl.nordato.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info for the track-info dialog. It reports to its
 * PlaylistResultCallback from the main thread, and only through onCancelled once it has been
 * cancelled. The screens keep the running one so they can cancel it.
 *
 * @param <P> what the task is executed with
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** The source or page could not be read. */
    static final int FAIL_UNREADABLE = -1;
    /** The request got no answer. */
    static final int FAIL_NO_ANSWER = -2;

    private final PlaylistResultCallback callback;

    protected TrackInfoTask(PlaylistResultCallback callback) {
        this.callback = callback;
    }

    /**
     * What doInBackground returns when the lookup fails, for the callback's onFail.
     */
    protected static Object failure(int errorCode, Object errorDetail) {
        return new Failure(errorCode, errorDetail);
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Failure) {
            Failure failure = (Failure) result;
            callback.onFail(failure.errorCode, failure.errorDetail);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        callback.onCancelled();
    }

    private static final class Failure {
        final int errorCode;
        final Object errorDetail;

        Failure(int errorCode, Object errorDetail) {
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
        }
    }
}
