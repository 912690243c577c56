package nl.nordato.apps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list of tracks and the state of its playback: the current track, the shuffle and repeat
 * modes and the order the tracks play in. The tracks keep their list order, which is what the
 * screens show; shuffling changes only the play order that next and previous follow.
 * <p>
 * A screen and AudioService may hold the same instance, so an index moved on one side is seen
 * on the other. The playlist's id is its asset folder, which names it across reloads.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: the playlist's manager expands its expandable entries whenever no fresh saved
     * copy can be loaded.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: MANUAL for the listener's next, COMPLETED when a track has
     * played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Every playlist still in use, held weakly, for checkConsistency.
     */
    private static final Set<Playlist> LIVE = Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>());
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /**
     * The asset folder that asset tracks are opened from, as folder + "/" + uri.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * The shuffled play order, a permutation of the track indexes; used in SHUFFLE mode only.
     */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        order = listOrder(items.size());
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index that is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The track's key in the download cache: its uri.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first track that is the same as the item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps another copy of it: a reloaded or re-expanded playlist is the
     * same as the one it replaces. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new play order. The current track goes first, so the tracks after it all play
     * before any repeats.
     */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order and returns whether there is one to play. At the end
     * of a track ONE_TRACK stays on it; at the end of the list only ALL_TRACKS starts again.
     * Without a current track it moves to the first.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int position = position(currentIndex);
        if (position == -1) {
            currentIndex = at(0);
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (position + 1 < items.size()) {
            currentIndex = at(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = at(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order and returns whether there is one; from the first
     * track only ALL_TRACKS goes round to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = position(currentIndex);
        if (position == -1) {
            currentIndex = at(0);
        } else if (position > 0) {
            currentIndex = at(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = at(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The track index at a place in the play order.
     */
    private int at(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The place of a track in the play order, or -1.
     */
    private int position(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts every playlist in use back in order before its indexes are trusted, as a file read back
     * may hold a current index or play order that does not fit its tracks: such an index becomes
     * -1 and such an order starts over in list order.
     */
    public static void checkConsistency() {
        synchronized (LIVE) {
            for (Playlist playlist : LIVE) {
                if (!playlist.isValidIndex(playlist.currentIndex)) {
                    playlist.currentIndex = -1;
                }
                int[] sorted = playlist.order.clone();
                Arrays.sort(sorted);
                boolean permutation = sorted.length == playlist.items.size();
                for (int i = 0; i < sorted.length && permutation; i++) {
                    permutation = sorted[i] == i;
                }
                if (!permutation) {
                    playlist.order = listOrder(playlist.items.size());
                }
            }
        }
    }

    private static int[] listOrder(int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Whether the track arrays name an entry that expands into tracks, such as a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays. A screen builds its fixed list with withTracks, or an
     * empty list that names the playlist for its manager; the manager expands the arrays on its
     * worker thread, where a feed entry is fetched and each of its items' enclosures becomes a
     * remote track. cancel may be called from any thread while expand runs.
     */
    public static class PlaylistExpander {

        private enum Stage { PENDING, RUNNING, DONE }

        public String assetPath;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The class name of the screen the playlist belongs to.
         */
        public String ownerClassName;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        /**
         * A screen's playlist, titled like the screen. Its id is the assetPath set before build.
         */
        public PlaylistExpander(Context context) {
            CharSequence label = context instanceof Activity ? ((Activity) context).getTitle() : null;
            id = null;
            title = label != null ? label.toString() : null;
        }

        /**
         * A new copy of the playlist with this id, whose asset folder the id names.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            assetPath = id;
        }

        /**
         * Adds the tracks the arrays name as they are, without expanding any.
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.fromName(types[i]), files[i], entry(titles, i), entry(descriptions, i)));
            }
            return this;
        }

        /**
         * Adds the tracks the arrays name, each feed entry replaced by the tracks of its items.
         * Fetches over the network, so it runs off the main thread. A feed that cannot be read
         * makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i)));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                stage = Stage.DONE;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            connection = feed;
            try {
                if (cancelled) {
                    return;
                }
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + feed.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(feed.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null, itemDescription = null, enclosure = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(AudioItem.Type.REMOTE, enclosure, itemTitle, itemDescription));
                        }
                    }
                }
            } finally {
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * Stops a running expansion; a feed being read is cut off.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        /**
         * The playlist, or null when expand could not read a feed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : assetPath, title, new ArrayList<AudioItem>(items));
            playlist.folder = assetPath;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, stamped with the time of saving, and
     * reads it back: open reads the file and its timestamp, read makes the playlist. A CANCELLED
     * cancelState, set from any thread, stops an open between its steps.
     */
    public static class PlaylistLoader {

        public enum CancelState { NONE, CANCELLED }

        private enum Stage { PENDING, RUNNING, DONE }

        public volatile CancelState cancelState = CancelState.NONE;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private volatile Stage stage = Stage.PENDING;
        private boolean failed;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves the playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no saved
         * playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            try {
                if (isCancelled()) {
                    return;
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        text.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                stage = Stage.DONE;
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.fromName(track.getString("type")),
                            text(track, "uri"), text(track, "title"), text(track, "description"));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(text(json, "id"), text(json, "title"), items);
                loaded.creator = text(json, "creator");
                loaded.info = text(json, "info");
                loaded.annotation = text(json, "annotation");
                loaded.image = text(json, "image");
                loaded.folder = text(json, "folder");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                loaded.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    loaded.order[i] = order.getInt(i);
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file, replacing what it held.
         */
        public void save(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("type", item.type.name().toLowerCase(Locale.ROOT))
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("creator", playlist.creator)
                        .put("info", playlist.info)
                        .put("annotation", playlist.annotation)
                        .put("image", playlist.image)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("order", order)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                stage = Stage.DONE;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        /**
         * A string value, or null where the file holds none.
         */
        private static String text(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }
    }
}
