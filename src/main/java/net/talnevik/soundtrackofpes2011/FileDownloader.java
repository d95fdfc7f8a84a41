/*
 * Runs queued download requests on the IntentService worker thread, saving a URL either to a given
 * file or into a given directory and reporting each stage by broadcast. onHandleIntent reads the
 * source, target, Accept header, rejected content types and overwrite flag from the extras and
 * calls downloadFile, which broadcasts the start and any I/O error; onHandleIntent then broadcasts
 * a finished or cancelled result. Cancel requests arrive through onStartCommand on the main
 * thread. It sets the shared cancelled flag and the flag on the current DownloadCallback, whose
 * shouldContinue then returns false and stops broadcasting progress.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand reads it on the main
     * thread to match cancel requests.
     */
    private volatile String currentUri;
    /**
     * Only ever set to true, by onStartCommand or onDestroy; onHandleIntent checks it after
     * downloadFile returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when spec or destination is null or an IOException occurs.
     * If a directory is given and no name can be guessed, the IllegalArgumentException is not
     * caught here. Example: destination "/sdcard/Music" is a directory and spec ends in
     * "track.mp3", so the file becomes /sdcard/Music/track.mp3.
     */
    private File downloadFile(String spec, String destination, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (spec == null || destination == null) return null;

        File file = new File(destination);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename != null)
                file = new File(file, filename);
            else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned as is, with no network access and no broadcasts.
        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent();
            intent.setAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", spec);
            intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", file.getAbsolutePath());
            sendBroadcast(intent);

            // Kept in a field so that onStartCommand and onDestroy can flag this download's
            // callback as cancelled.
            callback = new DownloadCallback(spec);
            if (spec == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection urlConnection = HttpFetcher.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                if (unacceptableContentTypes != null && HttpFetcher.hasUnacceptableType(urlConnection, unacceptableContentTypes)) {
                    urlConnection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below broadcasts an
                    // error and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpFetcher.transfer(urlConnection, file, callback);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage());
            return null;
        } finally {
            // Runs on success, on I/O error and on unchecked exceptions alike, so the lock is not
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Per-download callback; its cancelled field is set from the outer service's main-thread
     * methods.
     */
    private final class DownloadCallback implements HttpFetcher.TransferCallback {

        private String uri;
        private long bytesDone;
        boolean cancelled;

        DownloadCallback(String uri) {
            this.uri = uri;
        }

        @Override
        public final void addBytes(long bytes) {
            // Running total of bytes reported through addBytes.
            bytesDone += bytes;
        }

        // Broadcasts progress while running; returns false once the download has been cancelled.
        @Override
        public final boolean shouldContinue(long bytesDone) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", uri);
                intent.putExtra("net.talnevik.soundtrackofpes2011.extra.PROGRESS_BYTES", bytesDone);
                intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TOTAL_BYTES", this.bytesDone);
                sendBroadcast(intent);
            }
            return !cancelled;
        }
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", fromUri);
        intent.putExtra("net.talnevik.soundtrackofpes2011.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the callback lets a transfer still running on the worker
        // thread stop at its next shouldContinue check.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    DownloadCallback callback;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handled in: onStartCommand()
        if ("net.talnevik.soundtrackofpes2011.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in the field so a cancel request can compare its URI against the active download.
        currentUri = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI");
        String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("net.talnevik.soundtrackofpes2011.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteFile = intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.extra.OVERWRITE", true);
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File resultFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwriteFile);
        // Cancellation is checked first, so a cancelled download reports cancelled even if a file
        // was returned; a null result without cancellation needs nothing more, because
        // downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (resultFile != null) {
            boolean autoPlay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", false);
            Intent outIntent = new Intent();
            outIntent.setAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADED");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", currentUri);
            outIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", resultFile.getAbsolutePath());
            outIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", autoPlay);
            sendBroadcast(outIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("net.talnevik.soundtrackofpes2011.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI");
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty and
                // equal to currentUri, so an empty string never cancels anything.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (callback != null) callback.cancelled = true;
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        // Cancel intents are also queued by the superclass; onHandleIntent ignores them when they
        // reach the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
