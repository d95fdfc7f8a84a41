/*
 * A worker-thread task that opens its first parameter as a remote source and hands the retriever
 * to the inherited readTags, which builds the title.
 */
package net.talnevik.soundtrackofpes2011;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a remote track from its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    public RemoteTrackInfoTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        // A missing parameter gives null, which the callback reads as no info.
        if (params == null || params.length == 0 || params[0] == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // readTags is skipped on this path, so the retriever has to be released here before
            // returning null.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
