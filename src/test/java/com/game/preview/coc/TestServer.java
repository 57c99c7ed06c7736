/*
 * Each registering method wraps its handler through handle, which appends the request to the
 * thread-safe requests list before delegating. Bodies go out through send in 16 KiB pieces,
 * sleeping delayPerChunk after each, so a test can slow a transfer, act midway, then set the delay
 * to 0 to let it finish. Binding port 0 lets the OS pick a free port, which port() and url() read
 * back; close stops the server at once.
 */
package com.game.preview.coc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP server of the tests' own on 127.0.0.1. It serves files with Range support, records each
 * request as "METHOD path|Range|Host", and can slow its answers down so a test can pause midway.
 */
public class TestServer implements AutoCloseable {

    /**
     * Only a single "bytes=start-" or "bytes=start-end" matches; a suffix range such as
     * "bytes=-500" or several ranges do not, and get the full 200 answer.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final HttpServer server;
    /**
     * Handlers append from server pool threads while the test reads, so a copy-on-write list is
     * used.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Milliseconds to sleep after each 16 KiB sent. */
    public volatile long delayPerChunk = 0;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a slowed answer does not hold back a
        // parallel or resumed request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Bytes that differ from place to place, so a misplaced range shows. */
    public static byte[] data(int size) {
        byte[] b = new byte[size];
        // Seeded with size, so the same size gives the same bytes on every call.
        new Random(size).nextBytes(b);
        return b;
    }

    /** Serves body at path, honouring Range. */
    public void file(String path, final byte[] body) {
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                Matcher m = range == null ? null : RANGE.matcher(range);
                int start = 0;
                int end = body.length - 1;
                if (m != null && m.matches()) {
                    start = Integer.parseInt(m.group(1));
                    // An empty end means to the last byte, and an end past the body is clamped:
                    // for 300000 bytes, "bytes=100000-" gives start 100000, end 299999, length
                    // 200000 and Content-Range "bytes 100000-299999/300000".
                    if (m.group(2).length() > 0) {
                        end = Math.min(end, Integer.parseInt(m.group(2)));
                    }
                    ex.getResponseHeaders().set("Content-Range",
                            "bytes " + start + "-" + end + "/" + body.length);
                    ex.sendResponseHeaders(206, end - start + 1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                }
                // end is inclusive, so end + 1 is the exclusive bound send expects.
                send(ex, body, start, end + 1);
            }
        });
    }

    /** Answers path with status and a short body. */
    public void status(String path, final int status) {
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ("status " + status).getBytes();
                ex.sendResponseHeaders(status, body.length);
                send(ex, body, 0, body.length);
            }
        });
    }

    /** Answers path with a 302 to location. */
    public void redirect(String path, final String location) {
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Location", location);
                // A length of -1 tells HttpServer there is no body, so the exchange is closed
                // without writing one.
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
    }

    /** Serves body at path with chunked transfer encoding, ignoring Range. */
    public void chunked(String path, final byte[] body) {
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A length of 0 makes HttpServer send chunked transfer encoding with no
                // Content-Length.
                ex.sendResponseHeaders(200, 0);
                send(ex, body, 0, body.length);
            }
        });
    }

    /** Serves text at path as a plain 200 answer. */
    public void text(String path, String text) {
        // Encoded once, with the platform default charset, and reused for every request.
        final byte[] body = text.getBytes();
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, body.length);
                send(ex, body, 0, body.length);
            }
        });
    }

    /** Registers handler at path, recording each request first. */
    public void handle(String path, final HttpHandler handler) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Recorded as "METHOD uri|Range|Host"; a missing header appears as "null".
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|"
                        + ex.getRequestHeaders().getFirst("Range") + "|"
                        + ex.getRequestHeaders().getFirst("Host"));
                try {
                    handler.handle(ex);
                } catch (IOException e) {
                    // A write failure, such as a client hanging up mid-body, ends the exchange
                    // here instead of reaching the server.
                    ex.close();
                }
            }
        });
    }

    private void send(HttpExchange ex, byte[] body, int from, int to) throws IOException {
        OutputStream out = ex.getResponseBody();
        try {
            // Pieces of 16384 bytes: 300000 bytes go out as 18 full pieces and a final 5088.
            for (int i = from; i < to; i += 16384) {
                out.write(body, i, Math.min(16384, to - i));
                out.flush();
                // Read before each sleep, so a change from the test takes effect at the next
                // piece.
                if (delayPerChunk > 0) {
                    try {
                        Thread.sleep(delayPerChunk);
                    } catch (InterruptedException e) {
                        // An interrupt stops sending early; the finally block still closes the
                        // stream, so the client receives a short body.
                        return;
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
