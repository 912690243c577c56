package nl.nordato.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics, executed with the stream's URL, from the Shoutcast status
 * page /7.html on the same server. Reports a PlaylistResult; an error answer fails with its HTTP
 * status, a page that does not hold the statistics with FAIL_UNREADABLE and the page.
 */
public class ShoutcastTask extends TrackInfoTask<String> {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The listener the helper classes Audio4364xx$16 implement.
     */
    public interface PlaylistResultListener {
        void onLoadFailed(String badHtml, int reason);

        void onPlaylistResult(PlaylistResult result);
    }

    public ShoutcastTask(PlaylistResultCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server answers anything but a browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return failure(status, null);
            }
            String html = read(connection.getInputStream());
            PlaylistResult result = parse(html);
            return result != null ? result : failure(FAIL_UNREADABLE, html);
        } catch (IOException e) {
            return failure(FAIL_NO_ANSWER, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the page's body, "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title", where the song title runs to the end, commas and all.
     * Returns null when the body does not hold six numbers and a title.
     */
    private static PlaylistResult parse(String html) {
        Matcher body = BODY.matcher(html);
        String[] values = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PlaylistResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
