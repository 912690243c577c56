package nl.nordato.apps;

import android.media.MediaMetadataRetriever;

/**
 * The title, album, artist and year tags of a track; a missing tag is "".
 */
public class TrackMetadata {
    private final String title;
    private final String album;
    private final String artist;
    private final String year;

    private TrackMetadata(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * Reads the tags of the source set on the retriever. Returns null when it has none of them,
     * so the screen falls back to the playlist's title.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && album == null && artist == null && year == null) {
            return null;
        }
        return new TrackMetadata(orEmpty(title), orEmpty(album), orEmpty(artist), orEmpty(year));
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }
}
