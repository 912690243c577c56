package nl.nordato.apps;

/**
 * Implemented by AudioCacheService, the download cache the screens bind to; it names the listener
 * for status changes.
 */
public interface AudioCacheController {

    /**
     * Told of each change of a cached track's status; filename is the track's URL.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status newStatus);
    }
}
