/*
 * Turns a stream URL into listener counts, bitrate and title. doInBackground builds the status
 * page address from the URL's host and port, reads the whole page, and passes the text to parse.
 * Any missing input, failed request or text that does not fit the seven-field format gives null
 * instead of an exception.
 */
package net.talnevik.soundtrackofpes2011;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, http://host:port/7.html. Its body, inside HTML
 * tags, is "current,status,peak,max,unique,bitrate,title". Null when it cannot be read or parsed.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public MetadataFetchTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        // Missing input, or a URL without a host such as a bare path, gives null without making
        // any request.
        if (params == null || params.length == 0 || params[0] == null) return null;
        Uri uri = Uri.parse(params[0]);
        if (uri.getHost() == null) return null;
        int port = (uri.getPort() > 0) ? uri.getPort() : 80;
        HttpURLConnection connection = null;
        try {
            // Always plain http, even when the stream URL is https. Only the host and port are
            // kept; the path and query are dropped.
            connection = (HttpURLConnection) new URL("http://" + uri.getHost() + ":" + port + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // A cancel stops the reading early, and the text read so far is still passed to parse.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so any runtime failure while connecting, reading
            // or parsing also ends in null.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including after an exception, so the connection is always
            // released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The title may hold commas, so the split stops at seven fields.
     */
    static ShoutcastMetadata parse(String html) {
        // Tags are removed first. For example, "<body>3,1,10,500,7,128,Song, Part 2</body>" splits
        // into 3, 1, 10, 500, 7, 128 and "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the text is not in the expected format.
        if (fields.length < 7) return null;
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6].trim());
            // A non-number in any of the first six fields throws NumberFormatException, which
            // makes the whole result null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
