/*
 * Deletes the file at a given path on AsyncTask's background thread and passes the true or false
 * result to a callback on the main thread.
 */
package net.talnevik.soundtrackofpes2011;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of the deletion.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when the file does not exist or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the callback may update the UI directly.
        callback.onResult(deleted);
    }
}
