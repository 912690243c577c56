package nl.nordato.apps;

/**
 * A track's artist, album and year, as the helper classes Audio4364xx$17 receive them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
