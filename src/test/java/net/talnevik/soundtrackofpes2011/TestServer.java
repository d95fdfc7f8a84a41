/*
 * Wraps the JDK's HttpServer for tests. The constructor binds it to loopback and starts it. serve
 * registers a fixed reply per path and returns this so calls chain, url builds addresses with the
 * bound port, and close stops the server so try-with-resources ends it.
 */
package net.talnevik.soundtrackofpes2011;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 and a free port, started by a test for the app's downloads, remote
 * playlists and stream status pages. Each path answers with a status, a content type and a body.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        // HttpServer matches contexts by path prefix, and a path with no context gets 404.
        // TrackInfoTest's empty server relies on that, as does the /gone.m3u entry in
        // PlaylistTest.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpServer there is no body, which an empty array needs;
            // otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
