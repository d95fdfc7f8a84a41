/*
 * The base AsyncTask for track info. A subclass produces a ShoutcastMetadata in doInBackground,
 * and the base hands it to the callback on the main thread. It also supplies readTags, which
 * formats a MediaMetadataRetriever's tags into one title and always releases the retriever, so a
 * caller must not use the retriever after that call.
 */
package net.talnevik.soundtrackofpes2011;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks. The callback gets the result in onPostExecute, which AsyncTask
 * skips once the task is cancelled.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ShoutcastMetadata> {

    private final TrackInfoLoaderCallback callback;

    protected TrackInfoLoader(TrackInfoLoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // A null callback drops the result; a null result is still passed on and means no info.
        if (callback != null) {
            callback.completionCallback(metadata);
        }
    }

    /**
     * Turns the retriever's tags into "Artist - Title (Album, Year)", leaving out empty parts,
     * and releases the retriever. Returns null when there are no such tags.
     */
    static ShoutcastMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            String head = join(" - ",
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            String tail = join(", ",
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Example: artist "A", title " T ", no album and year "1999" give head "A - T" and
            // tail "1999", so the title is "A - T (1999)". With only album and year, the empty
            // head makes the title "(Album, 1999)".
            if (tail.length() > 0) {
                head = join(" ", head, "(" + tail + ")");
            }
            return (head.length() > 0) ? new ShoutcastMetadata(head) : null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException, which is only printed here and not passed
            // on.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String join(String separator, String first, String second) {
        // Both parts are trimmed and null counts as empty, so the separator appears only between
        // two non-empty parts.
        first = (first != null) ? first.trim() : "";
        second = (second != null) ? second.trim() : "";
        if (first.length() == 0) return second;
        if (second.length() == 0) return first;
        return first + separator + second;
    }
}
