package nl.nordato.apps;

/**
 * The listener the helper classes Audio4364xx$17 implement.
 */
public interface TrackInfoListener {
    void onTrackInfoResult(TrackInfo info);
}
