package nl.nordato.apps;

/**
 * Receives the outcome of a TrackInfoTask, on the main thread: exactly one of onSuccess, onFail
 * or onCancelled.
 */
public interface PlaylistResultCallback {

    /**
     * The lookup finished: a PlaylistResult from ShoutcastTask, a TrackMetadata (or null when
     * the track has no tags) from AssetInfoTask and HttpTrackInfoTask.
     */
    void onSuccess(Object result);

    /**
     * The lookup failed. errorCode is the HTTP status of an error answer, or
     * TrackInfoTask.FAIL_UNREADABLE (errorDetail: the page or the exception) or
     * TrackInfoTask.FAIL_NO_ANSWER (errorDetail: the exception).
     */
    default void onFail(int errorCode, Object errorDetail) {
    }

    /**
     * The task was cancelled before it could report.
     */
    default void onCancelled() {
    }
}
