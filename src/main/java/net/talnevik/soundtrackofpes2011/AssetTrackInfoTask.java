/*
 * Background loader that points MediaPlayer's metadata retriever at the byte range of a bundled
 * asset and turns it into ShoutcastMetadata through readTags, or returns null.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of a bundled track. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... params) {
        if (params == null || params.length == 0 || params[0] == null) return null;
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's bytes inside the package file; the
            // bare descriptor alone would read from the start of that file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On a failed setDataSource the retriever goes to release here, because readTags below
            // is never reached; the finally block still closes afd.
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }
}
