/*
 * Opens HTTP GET connections, following redirects in its own loop, and copies a response body into
 * a file. openConnection returns a connected response whose status is below 400.
 * hasUnacceptableType lets the caller reject that response by content type before reading it.
 * transfer then streams the body, reporting the size and running total through TransferCallback,
 * which can stop the copy. transfer always disconnects the connection it is given, so the
 * connection cannot be used afterwards.
 */
package net.talnevik.soundtrackofpes2011;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of the downloader: opening a connection and saving its body to a file.
 */
public final class HttpFetcher {

    /**
     * Limit on followed redirects: the first request plus five redirects are made, and a further
     * 3xx response is returned to the caller unchanged.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told of the transfer's size and progress; decides whether it goes on.
     */
    public interface TransferCallback {
        /** Called once with the content length, when the server sends one. */
        void addBytes(long bytes);

        /** Called after each chunk with the bytes transferred so far; false stops the transfer. */
        boolean shouldContinue(long bytesDone);
    }

    private HttpFetcher() {
    }

    /**
     * Opens and connects a GET request, following redirects (also between http and https).
     *
     * @throws FileNotFoundException for an HTTP status of 400 or more.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgentOrNull,
            int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(spec);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Redirects are handled by the loop instead, because HttpURLConnection does not follow
            // a redirect that switches between http and https.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgentOrNull != null) {
                connection.setRequestProperty("User-Agent", userAgentOrNull);
            }
            // Headers are set before connect, since request properties cannot be changed once the
            // connection is open.
            connection.connect();
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx response without Location, or one past the limit, reaches the last branch and
            // is returned as it is.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (code >= 400) {
                connection.disconnect();
                // The connection is closed first because it is not returned. The exception type
                // lets callers treat a refused or missing resource like an absent file.
                throw new FileNotFoundException("HTTP " + code + " for " + url);
            } else {
                return connection;
            }
        }
    }

    /**
     * True when the response's content type (without parameters, ignoring case) starts with
     * any of the given types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped and the case is folded, for example "Audio/MPEG; charset=x"
        // becomes "audio/mpeg". That value matches an entry "audio/" as well as "audio/mpeg".
        contentType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptableTypes) {
            // This is a prefix match against each lowercased entry, and null entries are skipped.
            if (type != null && contentType.startsWith(type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to the file. Calls addBytes with the content length when known,
     * and shouldContinue after each chunk. A transfer that is stopped or fails deletes the
     * partial file, so it is never taken for a complete download.
     */
    public static void transfer(HttpURLConnection connection, File file, TransferCallback callback) throws IOException {
        boolean complete = false;
        try {
            // getContentLength gives -1 when the server sends no length, and then addBytes is not
            // called at all.
            long length = connection.getContentLength();
            if (length >= 0) {
                callback.addBytes(length);
            }
            // try-with-resources closes both streams before the finally block disconnects and,
            // when needed, deletes the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long bytesDone = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesDone += count;
                    // The callback sees running totals, for example 32768 after two full reads.
                    // Returning here leaves complete false, so the finally block removes the
                    // partial file.
                    if (!callback.shouldContinue(bytesDone)) {
                        return;
                    }
                }
                // Set only when the end of the stream is reached without a stop; an exception from
                // read or write also leaves it false.
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                // The result of the deletion is not checked.
                file.delete();
            }
        }
    }
}
