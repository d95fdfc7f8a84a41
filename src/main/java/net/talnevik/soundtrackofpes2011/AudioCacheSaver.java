/*
 * Background service that persists an AudioCacheMap, received as a parcelable extra, into
 * app-private storage. The result is reported as a broadcast rather than returned.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of AUDIO_CACHE to the private file FILENAME and answers with SAVED or
 * ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("net.talnevik.soundtrackofpes2011.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing name or map skips writing and leaves the result as ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream
            // even when write throws.
            try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))) {
                map.write(out);
                // Set only after write returns, so a failure partway through still answers ERROR.
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The reply action is the class's broadcast prefix plus SAVED or ERROR, and receivers
        // match on the full string.
        Intent reply = new Intent("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
