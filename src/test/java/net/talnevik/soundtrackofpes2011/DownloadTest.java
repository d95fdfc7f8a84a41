/*
 * Drives FileDownloader through Robolectric against local HTTP servers and checks the broadcasts
 * it sends. The cases are a download into a folder with progress and completion, a repeat that
 * keeps the existing file, errors for an unwanted MIME type, an HTTP 404 and a missing target
 * path, and a cancel that is matched by URI. Every command first clears the recorded broadcasts,
 * so sent() only sees intents from the latest command. setUp must run first, because
 * AppHost.install provides the application whose cache folder receives the downloads.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Common prefix for every action and extra name, e.g. P + "FileDownloader.broadcast.PROGRESS"
     * is the progress action.
     */
    static final String P = "net.talnevik.soundtrackofpes2011.";
    static final String FROM = P + "extra.FROM_URI", TO = P + "extra.TO_PATH";
    /**
     * 40000 bytes, all set to 7 in setUp. The cancel test sends the first 1000 bytes, pauses, then
     * sends the remaining 39000.
     */
    private final byte[] body = new byte[40000];
    private File dir;

    @Before
    public void setUp() {
        AppHost.install();
        Arrays.fill(body, (byte) 7);
        dir = AppHost.app().getCacheDir();
    }

    /**
     * Keeps only recorded broadcasts whose action equals P + action, in the order they were sent.
     * It never clears the record, so the callers clear it before each command.
     */
    static List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if ((P + action).equals(i.getAction())) list.add(i);
        }
        return list;
    }

    /**
     * A null uri or target simply leaves that extra out, which the missing-parameters case relies
     * on.
     */
    private Intent download(String uri, String to) {
        Intent intent = new Intent(AppHost.app(), FileDownloader.class);
        if (uri != null) intent.putExtra(FROM, uri);
        if (to != null) intent.putExtra(TO, to);
        return intent;
    }

    /**
     * Clearing first makes sent() report only this command's broadcasts. The assertions run
     * straight after idleWorkers returns, so they expect the download to have finished by then.
     */
    private void run(Intent intent) {
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppHost.startCommand(intent);
        AppHost.idleWorkers();
    }

    @Test
    public void downloadsToFolderWithProgressThenKeepsExistingFile() throws Exception {
        String url;
        // try-with-resources stops the server after the first download. The second command runs
        // with the file already on disk.
        try (TestServer server = new TestServer().serve("/a/song.mp3", 200, "audio/mpeg", body)) {
            url = server.url("/a/song.mp3");
            // The target is the cache folder, not a file, and the test expects the file to be
            // named after the last URL segment, "song.mp3".
            run(download(url, dir.getPath()));
        }
        File file = new File(dir, "song.mp3");
        assertEquals(file.getPath(), sent("FileDownloader.broadcast.DOWNLOADING").get(0).getStringExtra(TO));
        List<Intent> progress = sent("FileDownloader.broadcast.PROGRESS");
        // The first PROGRESS broadcast carries the full size, 40000, as total. The last one
        // carries 40000 bytes done.
        assertEquals(body.length, progress.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(body.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        Intent done = sent("FileDownloader.broadcast.DOWNLOADED").get(0);
        assertEquals(url, done.getStringExtra(FROM));
        assertEquals(file.getPath(), done.getStringExtra(TO));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // With OVERWRITE false and the file present, the test expects DOWNLOADED for the same
        // path, with no DOWNLOADING and no ERROR.
        run(download(url, file.getPath()).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(file.getPath(), sent("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(TO));
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
    }

    @Test
    public void htmlHttpFailureAndMissingExtrasGiveError() throws Exception {
        File file = new File(dir, "x.mp3");
        try (TestServer server = new TestServer().serve("/page", 200, "text/html; charset=utf-8", body)
                .serve("/gone", 404, "text/plain", new byte[0])) {
            // The server sends "text/html; charset=utf-8" while the list holds only "text/html".
            // An ERROR is still expected, so the match must tolerate the charset parameter.
            run(download(server.url("/page"), file.getPath()).putStringArrayListExtra(
                    P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
            assertEquals(server.url("/page"), sent("FileDownloader.broadcast.ERROR").get(0).getStringExtra(FROM));
            run(download(server.url("/gone"), file.getPath()));
            assertEquals(server.url("/gone"), sent("FileDownloader.broadcast.ERROR").get(0).getStringExtra(FROM));
        }
        // Neither the rejected MIME type nor the 404 may leave a target file behind.
        assertFalse(file.exists());
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // No TO extra is given, and the error message is expected to be the invalid-parameters
        // string.
        run(download("http://127.0.0.1:1/x.mp3", null));
        assertEquals(AppHost.app().getString(R.string.error_invalid_parameters),
                sent("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        // halfSent tells the test the first 1000 bytes were flushed. release lets the handler send
        // the rest.
        Semaphore halfSent = new Semaphore(0), release = new Semaphore(0);
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                halfSent.release();
                // The timed wait means the handler resumes after 5 seconds even if release never
                // comes, so the server thread cannot hang.
                release.tryAcquire(5, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client may have gone
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            File file = new File(dir, "slow.mp3");
            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            // Starting from QUEUED lets the test see the cache status move to DOWNLOADED or to
            // CANCELLED.
            cache.setStatus(url, CacheItem.Status.QUEUED);
            // The cancel names url + "?other", so it must not stop this download. The download
            // completes and its status becomes DOWNLOADED.
            downloadCancelling(url, file, url + "?other", halfSent, release);
            assertTrue(sent("FileDownloader.broadcast.CANCELLED").isEmpty());
            assertEquals(url, sent("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(FROM));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(url));
            // Deleting the finished file means the later file.exists check only reflects the
            // cancelled run.
            assertTrue(file.delete());

            // This time the cancel names the running URI. The test expects CANCELLED, no
            // DOWNLOADED, status CANCELLED, and no file left behind.
            downloadCancelling(url, file, url, halfSent, release);
            assertEquals(url, sent("FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(FROM));
            assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
            assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }

    /** Starts the download, sends a CANCEL for cancelUri halfway, then lets both run out. */
    private void downloadCancelling(String url, File file, String cancelUri, Semaphore halfSent, Semaphore release)
            throws InterruptedException {
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppHost.startCommand(download(url, file.getPath()));
        // Waiting here ensures the cancel arrives mid-transfer. If the first 1000 bytes do not
        // arrive within 5 seconds, the test fails.
        assertTrue(halfSent.tryAcquire(5, TimeUnit.SECONDS));
        AppHost.startCommand(new Intent(P + "FileDownloader.action.CANCEL", null, AppHost.app(),
                FileDownloader.class).putExtra(FROM, cancelUri));
        // The rest of the body is released only after the cancel command has been delivered.
        release.release();
        AppHost.settle();
        // Neither a matching nor a non-matching cancel may produce an ERROR broadcast.
        assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
    }
}
