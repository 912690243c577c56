package nl.nordato.apps;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The download cache's record of tracks, by key (the track's URL): each item's status, downloaded
 * flag, progress and local file name in the cache directory. Every method may be called from any
 * thread (the screens' CacheSyncTask works in the background); the listeners are called outside
 * the map's lock. AudioCacheSaver writes a map to a file as JSON and AudioCacheLoader reads it.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a local file that an item no longer names; filename is the
     * item's key and originalPath the deleted file's path. Called on the main thread.
     */
    public interface MapDeleteListener {
        void onDeleted(String filename, String originalPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The app's own folder on the external storage, which Context.getExternalFilesDir(
     * Environment.DIRECTORY_MUSIC) also gives; the map has no Context to ask.
     */
    private static final String DIRECTORY = "Android/data/nl.nordato.apps/files/" + Environment.DIRECTORY_MUSIC;

    /** Keeps a saver and an updater from writing, or a loader from reading, the same file at once. */
    private static final Object FILE_LOCK = new Object();

    public volatile MapDeleteListener deleteListener;
    public volatile AudioCacheController.StatusListener statusListener;

    /** Guarded by this. */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The key's item, made with status NONE if there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Tracks the key if it is not tracked yet. The status listener hears of the change only when
     * the status is not the one already set.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * NONE for a key that is not tracked.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * A copy of the key's item, so a caller on another thread reads fields that do not change
     * under it; an empty item for a key that is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the key's local file, or "" when it has none. A name that is not a key is
     * taken as a local file name, as the screens pass CacheItem.fileName.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A local file name for the key: the last segment of its URL, with "-1", "-2"... before the
     * extension while that name is taken by a file in the cache directory or by another item.
     */
    public synchronized String createLocalFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(key, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String key, String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the key's local file name. A file the item named before is deleted.
     */
    public void setLocalFilename(String key, String localFilename) {
        String previous;
        synchronized (this) {
            CacheItem item = item(key);
            previous = item.fileName;
            item.fileName = localFilename;
        }
        deleteReplaced(key, previous, localFilename);
    }

    /**
     * Takes in the other map's items. Where both maps track a key, the other map's item replaces
     * this one's unless only this one is downloaded; a local file the replaced item named is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String[]> replaced = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null || their.downloaded || !mine.downloaded) {
                    items.put(entry.getKey(), their);
                    if (mine != null) {
                        replaced.add(new String[]{entry.getKey(), mine.fileName, their.fileName});
                    }
                }
            }
        }
        for (String[] item : replaced) {
            deleteReplaced(item[0], item[1], item[2]);
        }
    }

    private void deleteReplaced(final String key, String previous, String current) {
        if (previous == null || previous.length() == 0 || previous.equals(current)) {
            return;
        }
        final String path = new File(getDirectory(), previous).getPath();
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onComplete(boolean result) {
                    MapDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Reads a map that write saved. It has no listeners.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (FILE_LOCK) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject saved = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = saved.getString("fileName");
            item.status = CacheItem.Status.valueOf(saved.getString("status"));
            item.downloaded = saved.getBoolean("downloaded");
            item.progress = saved.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Saves the items as one JSON object, keyed like the map.
     */
    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress));
            }
        }
        synchronized (FILE_LOCK) {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
