/*
 * Runs on the IntentService worker, one intent at a time. It checks the audio item, copies its
 * bytes into the public directory that directoryFor picks for the sound type, and registers that
 * file in the media store. It then sets the resulting uri as the system default for that type and
 * broadcasts it. Each caught failure (no item, a failed copy, a refused permission) ends the job
 * with an error broadcast that carries a localized message, and no success broadcast is sent.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for its sound type, registers it with the media store
 * and makes it the default ringtone, notification or alarm sound. Answers with RINGTONE_SET
 * (RINGTONE_TYPE, RINGTONE_URI) or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.talnevik.soundtrackofpes2011.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, and the type then decides both the folder and
        // the IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An item without a uri can be neither named nor fetched, so the job stops before anything
        // touches storage.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.set_ringtone_error_no_item));
            return;
        }

        File file;
        try {
            // Copy failures include a uri with no last path segment, network errors and missing
            // assets; the exception's message is put into the error text.
            file = copyTrack(item, folder, type);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.set_ringtone_error_copy, e.getMessage()));
            return;
        }

        // One catch covers both registering and setting the default, so a refusal at either step
        // gives the same not-allowed message.
        try {
            Uri uri = register(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent outIntent = new Intent(ACTION_RINGTONE_SET);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            // The uri goes out as a string, whether the media store gave it or it is the file's
            // own uri.
            outIntent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            sendBroadcast(outIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.set_ringtone_error_not_allowed));
        }
    }

    /**
     * A remote track comes by HTTP, a bundled one from the assets (folder + '/' + uri).
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // The copy is named after the uri's last segment, so two items whose uris end in the same
        // name write to the same file and the later copy replaces the earlier one.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (name == null || dir == null) throw new FileNotFoundException(item.uri);
        // The result of mkdirs is not checked; a directory that still does not exist shows up as
        // the FileNotFoundException from FileOutputStream.
        dir.mkdirs();
        File file = new File(dir, name);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Connecting may take up to 30 s and each read up to 60 s, so a stalled server ends in
            // an IOException instead of holding the worker thread.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            in = connection.getInputStream();
        } else {
            in = getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        // try-with-resources closes the output, and the finally block closes the input and
        // disconnects even when a read or write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Bytes move through an 8 KB buffer until read returns -1 at the end of the stream; if
            // copying fails midway, the partly written file stays on disk.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
        }
        return file;
    }

    /**
     * Adds the file to the media store. The file's own uri stands in when the insert gives
     * nothing or is refused, as a media store without legacy storage refuses DATA.
     */
    private Uri register(AudioItem item, File file, int type) {
        // DATA holds the absolute path of the copy, and TITLE falls back to the file name when the
        // item has none.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        if (item.artist != null) values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three known types exactly one flag is true; any other type value sets
        // all three to false and still uses the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        return (uri != null) ? uri : Uri.fromFile(file);
    }

    /**
     * Notification and alarm types get their own public directories; every other value, ringtone
     * included, goes to the ringtones directory.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM) return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Error broadcasts carry only the message, under the same DEFAULT category as the success
     * broadcast.
     */
    private void broadcastError(String errorMessage) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
