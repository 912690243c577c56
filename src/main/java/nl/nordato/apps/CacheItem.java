package nl.nordato.apps;

/**
 * What the audio cache knows of one track, kept in an AudioCacheMap under the track's URL.
 * fileName is the name of the track's local file in the cache directory, "" until one is chosen.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and playback states set by the screens.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    /** Playback progress, as the screens record it. */
    int progress;

    /**
     * An item for a track the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
