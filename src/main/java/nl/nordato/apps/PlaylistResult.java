package nl.nordato.apps;

/**
 * A live stream's Shoutcast statistics, as its server's 7.html page gives them.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The values in the order of the 7.html page.
     */
    PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for no statistics; the screens compare with it by reference.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song on air, or "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
