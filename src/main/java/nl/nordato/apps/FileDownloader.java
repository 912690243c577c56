/*
 * Runs HTTP downloads as a started service that nothing binds to. Each start command becomes a
 * Download, kept in the shared downloads list and counted in unfinished, then queued on a single
 * worker thread. That thread runs download(), which reports every state change through local
 * broadcasts. When a Download finishes, it leaves the list on the worker thread and then posts to
 * the main thread to lower the count, so the service stops once no download is left. A cancel
 * marks the matching Downloads, and the worker checks that mark before it connects and between
 * reads.
 */
package nl.nordato.apps;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Each broadcast echoes
 * the extras the download was started with (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * A CANCEL for FROM_URI stops the downloads of that URI started before it.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "nl.nordato.apps.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "nl.nordato.apps.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "nl.nordato.apps.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "nl.nordato.apps.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "nl.nordato.apps.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "nl.nordato.apps.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "nl.nordato.apps.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "nl.nordato.apps.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "nl.nordato.apps.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "nl.nordato.apps.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "nl.nordato.apps.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.nordato.apps.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "nl.nordato.apps.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "nl.nordato.apps.extra.TOTAL_BYTES";

    /**
     * The first chunk always sends a progress broadcast, because nextProgress starts at 0. After
     * that, a download sends at most one progress broadcast per 500 ms, however small its chunks
     * are.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * One started download; cancelled is set on the main thread and read by the worker.
     */
    private final class Download implements Runnable {
        final Intent request;
        final String from;
        final long timestamp;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.from = request.getStringExtra(EXTRA_FROM_URI);
            // A request without a timestamp gets 0. A cancel without one gets Long.MAX_VALUE. So
            // an untimed download is stopped by any cancel for its URI, and an untimed cancel
            // stops every download of that URI.
            this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        @Override
        public void run() {
            try {
                download(this);
            } finally {
                // The Download is removed under the lock before the count is lowered. A cancel
                // that comes in after this point no longer finds it and answers with its own
                // CANCELLED broadcast.
                synchronized (downloads) {
                    downloads.remove(this);
                }
                // unfinished is read and written only on the main thread, so the worker hands the
                // decrement to the main looper rather than changing it here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unfinished--;
                        stopIfIdle();
                    }
                });
            }
        }
    }

    /** Downloads queued or running, guarded by itself. */
    private final List<Download> downloads = new ArrayList<Download>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    // Both are used on the main thread only.
    private int unfinished;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) stops the service only when startId is the newest start, so a command
        // that arrives later keeps the service alive.
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel that finds no download still answers, so the cache does not wait for one.
            if (!cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE))) {
                broadcastManager.sendBroadcast(broadcast(BROADCAST_CANCELLED, intent));
            }
            // The service may have been started only for this cancel, with nothing queued. In that
            // case this stops it again.
            stopIfIdle();
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
            }
            unfinished++;
            // The executor has one thread, so downloads run one after another in the order they
            // were requested.
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    private boolean cancel(String from, long timestamp) {
        boolean found = false;
        synchronized (downloads) {
            for (Download download : downloads) {
                // For example, a cancel with timestamp 150 marks downloads started at 100 or 150,
                // but not one started at 200. A null FROM_URI in a request never matches.
                if (download.from != null && download.from.equals(from) && download.timestamp <= timestamp) {
                    download.cancelled = true;
                    found = true;
                }
            }
        }
        return found;
    }

    private void stopIfIdle() {
        if (unfinished == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the request's extras, so receivers can match it to their
        // request by FROM_URI, TO_PATH or any extra of their own.
        intent.putExtras(request);
        return intent;
    }

    /**
     * The media type of a Content-Type header, without parameters, in lower case.
     */
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A response without a type
        // becomes "", which is rejected only if "" is in the unacceptable list.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs on the worker thread. A file left unfinished by an error or a cancel is deleted.
     */
    private void download(Download download) {
        Intent request = download.request;
        String to = request.getStringExtra(EXTRA_TO_PATH);
        File target = new File(to);
        // A download cancelled while still queued opens no connection and touches no file.
        if (download.cancelled) {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_CANCELLED, request));
            return;
        }
        // An existing file is kept. writing is still false here, so the finally block below never
        // deletes a file this download did not open.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(request, "File exists: " + to);
            return;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_DOWNLOADING, request));

        HttpURLConnection connection = null;
        boolean writing = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(download.from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = mediaType(connection.getContentType());
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }

            // getContentLength gives -1 when the length is unknown. Such a response reports a
            // total of 0, which receivers must read as unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            long nextProgress = 0;
            // Set just before the output stream opens. From this point a failure may leave a
            // truncated or partial target file, which the finally block removes.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // The cancel flag is checked before each read, so a cancel takes effect between
                // reads of up to 16384 bytes. A read that is blocked finishes first.
                for (int count; !download.cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        broadcastManager.sendBroadcast(broadcast(BROADCAST_PROGRESS, request)
                                .putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // The loop ends either on a cancel or at the end of the stream. Only the end of the
            // stream counts as complete.
            if (download.cancelled) {
                broadcastManager.sendBroadcast(broadcast(BROADCAST_CANCELLED, request));
                return;
            }
            complete = true;
            broadcastManager.sendBroadcast(broadcast(BROADCAST_DOWNLOADED, request));
        } catch (IOException e) {
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // complete is set only after the whole body has been written. So any exception or
            // early return after writing began deletes the partial file, including an unchecked
            // exception that then propagates.
            if (writing && !complete) {
                target.delete();
            }
        }
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
