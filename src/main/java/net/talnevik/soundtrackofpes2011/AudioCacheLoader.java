/*
 * Background service that restores the persisted cache index and reports the outcome by broadcast.
 * Callers wait for the LOADED or ERROR action instead of a return value.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the private file FILENAME and answers with LOADED (map in
 * AUDIO_CACHE) or ERROR, each carrying FILENAME. A missing file loads a new empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
        AudioCacheMap map = null;
        // A null or empty name leaves map null, which is answered as ERROR.
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // the first start has no cache file yet
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // A corrupt file, with a negative count or an unknown status name, is answered as
                // ERROR rather than replaced by an empty map.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed back, even when it is null, so a receiver can tell which file the
        // answer belongs to.
        reply.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", filename);
        if (map != null) {
            reply.putExtra("net.talnevik.soundtrackofpes2011.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(reply);
    }
}
