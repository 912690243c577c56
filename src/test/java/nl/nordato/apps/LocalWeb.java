package nl.nordato.apps;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small web server on localhost that stands in for the network. The JVM's proxy settings point
 * at it, so the app's own URLs (on reserved example hosts) reach it unchanged and it sees the
 * full URL each request asks for. A URL it has not been given answers 404.
 */
final class LocalWeb implements Closeable {

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** Every URL asked for, in order. */
    final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /** While set, each answer waits for it after its headers, so a download stays in progress. */
    volatile CountDownLatch hold;

    LocalWeb() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requested.add(url);
            Answer answer = answers.get(url);
            if (answer == null) {
                answer = new Answer(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            CountDownLatch gate = hold;
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalWeb serve(String url, int status, String contentType, byte[] body) {
        answers.put(url, new Answer(status, contentType, body));
        return this;
    }

    LocalWeb serve(String url, String contentType, String body) {
        return serve(url, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
