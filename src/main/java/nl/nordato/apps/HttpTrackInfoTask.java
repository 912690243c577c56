package nl.nordato.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its URL. Reports a TrackMetadata, or null for an
 * untagged file.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String> {

    public HttpTrackInfoTask(PlaylistResultCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return failure(FAIL_UNREADABLE, e);
        } finally {
            release(retriever);
        }
    }
}
