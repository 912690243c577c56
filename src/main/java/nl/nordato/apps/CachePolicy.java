package nl.nordato.apps;

import android.os.Environment;

/**
 * When the download cache may be used, judged by the state of the external storage it lives on.
 * Static and without a Context, so the screens' background sync can ask too.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * True when the storage is mounted for reading and writing, so files can be downloaded and
     * deleted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when downloaded files can at least be read.
     */
    public static boolean isCacheReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued tracks may start downloading by themselves only where a download could be stored.
     */
    public static boolean isAutoDownloadAllowed() {
        return isStorageAvailable();
    }
}
