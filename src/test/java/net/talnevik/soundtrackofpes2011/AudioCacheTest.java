/*
 * Robolectric tests of the audio cache service, driven through intents. Each test starts commands
 * with AppHost.startCommand, lets AppHost.settle deliver follow-up starts and broadcasts, and then
 * checks the recorded broadcasts and the service's in-memory map. Downloads hit a local
 * TestServer, and the shared statics P, FROM, TO and sent come from DownloadTest. The tests cover
 * downloading, a cache hit and deleting; no network and a refused content type; saving and loading
 * the map file; the screen's load on start; the track context menu; and the status task run when
 * the screen starts.
 */
package net.talnevik.soundtrackofpes2011;

import static net.talnevik.soundtrackofpes2011.DownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * CACHE is the map file the screen loads when it starts; AUTOPLAY is the extra that asks for
     * playback once a download is done.
     */
    private static final String CACHE = "Audio227071_cache.dat", AUTOPLAY = P + "extra.AUTOPLAY";
    /**
     * The body of every served file; the cached file's length is checked against it.
     */
    private static final byte[] BODY = new byte[20000];

    private static Intent command(String action, String uri) {
        // An explicit intent to AudioCacheService, with the source uri in FROM and the action
        // named P + "AudioCache.action." + the given name.
        return new Intent(P + "AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class)
                .putExtra(FROM, uri);
    }

    private static void run(Intent intent) {
        // Clearing first leaves only this command's broadcasts for the checks that follow.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppHost.startCommand(intent);
        AppHost.settle();
    }

    private static List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        // Keeps only the STATUS_CHANGE broadcasts for this uri, in the order sent, so a test can
        // check the exact sequence.
        for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE")) {
            if (uri.equals(i.getStringExtra(P + "extra.FILE"))) list.add(i.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }

    private static AudioCacheService service() {
        // Returns the instance AppHost holds right now, or null when none has been created.
        return AppHost.service(AudioCacheService.class);
    }

    private static void menu(ActivityController<Audio227071> screen, int group, int index) {
        // The menu item carries only an id and a group; the screen's handler must report it as
        // handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        shadowOf(AppHost.app()).clearBroadcastIntents();
        assertTrue(screen.get().onContextItemSelected(item));
    }

    private static ActivityController<Audio227071> screenWithRemote(String... urls) {
        ActivityController<Audio227071> screen = AppHost.startScreen();
        for (String url : urls) {
            // Remote items are added to the manager's current playlist, and the loaded broadcast
            // is sent by hand so the screen reacts as it would after a real load.
            Audio227071_PlaylistManager.getLastPlaylist().items.add(new AudioItem(url, url, "", "audio"));
        }
        AppHost.app().sendBroadcast(new Intent(P + "Audio227071.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        AppHost.settle();
        return screen;
    }

    @Test
    public void downloadCachesThenAlreadyInCacheThenDelete() throws Exception {
        AppHost.install();
        AudioCacheService service = service();
        String url;
        // The server closes at the end of this block, so the second DOWNLOAD below can only
        // succeed from the cache.
        try (TestServer server = new TestServer().serve("/s/tune.mp3", 200, "audio/mpeg", BODY)) {
            url = server.url("/s/tune.mp3");
            run(command("DOWNLOAD", url).putExtra(AUTOPLAY, true));
        }
        Intent done = sent("AudioCache.broadcast.DOWNLOADED").get(0);
        assertTrue(done.getBooleanExtra(AUTOPLAY, false));
        String path = service.getFilePath(url);
        assertEquals(path, done.getStringExtra(TO));
        // The whole body reached the cached file.
        assertEquals(BODY.length, new File(path).length());
        assertTrue(service.isCached(url));
        // A fresh download passes through QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));

        run(command("DOWNLOAD", url));
        // A cached url is answered with ALREADY_IN_CACHE and a single READY status, and no
        // downloader progress is broadcast.
        assertEquals(path, sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(TO));
        assertEquals(Arrays.asList("READY"), statuses(url));
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADING").isEmpty());

        run(command("DELETE", url));
        assertEquals(path, sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(TO));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        // A non-empty directory recorded as the cached file cannot be removed by a plain
        // File.delete, so the service must broadcast unable_to_delete_file with that path.
        File folder = new File(AppHost.app().getCacheDir(), "busy");
        new File(folder, "inside").mkdirs();
        service.setFilePath("http://127.0.0.1/b.mp3", folder.getPath());
        service.setFinished("http://127.0.0.1/b.mp3", true);
        run(command("DELETE", "http://127.0.0.1/b.mp3"));
        assertEquals(AppHost.app().getString(R.string.unable_to_delete_file, folder.getPath()),
                sent("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // The service goes away while the deletion's result is still on its way.
        File late = new File(AppHost.app().getCacheDir(), "late.mp3");
        late.createNewFile();
        service.setFilePath(url, late.getPath());
        service.setFinished(url, true);
        // The call only starts the deletion: the file is gone after the settle below, yet no
        // DELETED broadcast follows, because the service was destroyed in between.
        assertTrue(service.deleteCachedFile(url));
        // onDestroy is called directly, so the controller stays registered in AppHost.
        service.onDestroy();
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppHost.settle();
        assertFalse(late.exists());
        assertTrue(sent("AudioCache.broadcast.DELETED").isEmpty());
    }

    @Test
    public void offlineQueuesNothingAndDownloaderErrorMarksTheItem() throws Exception {
        AppHost.install();
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a DOWNLOAD must not add the uri to the map and must not start
        // FileDownloader.
        shadowOf(cm).setActiveNetworkInfo(null);
        run(command("DOWNLOAD", "http://127.0.0.1:1/x.mp3"));
        assertFalse(service().contains("http://127.0.0.1:1/x.mp3"));
        assertTrue(shadowOf(AppHost.app()).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().endsWith("FileDownloader")));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Served as text/html, the body is refused, so the item ends in ERROR after QUEUED and
        // DOWNLOADING.
        try (TestServer server = new TestServer().serve("/page.mp3", 200, "text/html", BODY)) {
            run(command("DOWNLOAD", server.url("/page.mp3")));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(server.url("/page.mp3")));
        }
        // The refusal message arrives in the FILE extra of the ERROR broadcast.
        assertEquals("Unacceptable content-type.",
                sent("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void saveAndLoadTheMapThroughSaverAndLoader() {
        AppHost.install();
        AudioCacheService service = service();
        String a = "http://127.0.0.1/a.mp3", b = "http://127.0.0.1/b.mp3";
        service.setFilePath(a, "/x/a.mp3");
        service.setFinished(a, true);
        // A load asked for while the save runs waits for its reply, so it reads the whole file.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        // Both starts go in before any settle, so the load arrives while the save is still
        // running.
        AppHost.startCommand(command("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "c.dat"));
        AppHost.startCommand(command("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "c.dat"));
        // The load waits in pendingLoadFile, and no AudioCacheLoader start has been issued yet.
        assertEquals("c.dat", service.pendingLoadFile);
        assertTrue(shadowOf(AppHost.app()).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().endsWith("AudioCacheLoader")));
        AppHost.settle();
        // After settle both have finished, and pendingLoadFile is empty again once the waiting
        // load has been sent on.
        assertEquals("c.dat", sent("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("c.dat", sent("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("", service.pendingLoadFile);

        // The map is changed after the save, so the reload must bring back a as finished from
        // c.dat and drop b, which the file never held.
        service.setFinished(a, false);
        service.setStatus(b, CacheItem.Status.QUEUED);
        run(command("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "c.dat"));
        assertEquals("c.dat", sent("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("c.dat", service.loadedFile);
        assertTrue(service.isCached(a));
        assertEquals("/x/a.mp3", service.getFilePath(a));
        assertFalse(service.contains(b));
        // A status change on the reloaded entry still broadcasts exactly one STATUS_CHANGE for it.
        service.setStatus(a, CacheItem.Status.STOPPED);
        assertEquals(Arrays.asList("STOPPED"), statuses(a));
    }

    @Test
    public void screenLoadsItsCacheFileSavingAnotherFirst() {
        ActivityController<Audio227071> screen = AppHost.startScreen();
        // Start-up alone loads CACHE into the service.
        assertEquals(CACHE, service().loadedFile);
        screen.stop();
        // With another file marked as loaded, the restart must save other.dat before it loads
        // CACHE.
        service().loadedFile = "other.dat";
        shadowOf(AppHost.app()).clearBroadcastIntents();
        screen.start();
        AppHost.settle();
        List<Intent> all = shadowOf(AppHost.app()).getBroadcastIntents();
        Intent saved = sent("AudioCache.broadcast.SAVED").get(0), loaded = sent("AudioCache.broadcast.LOADED").get(0);
        assertEquals("other.dat", saved.getStringExtra(P + "extra.FILENAME"));
        assertEquals(CACHE, loaded.getStringExtra(P + "extra.FILENAME"));
        // Order is checked by position in the recorded broadcast list.
        assertTrue(all.indexOf(saved) < all.indexOf(loaded));
        assertTrue(AppHost.app().getFileStreamPath("other.dat").exists());
        assertEquals(CACHE, service().loadedFile);
    }

    @Test
    public void contextItemsReachTheCacheService() throws Exception {
        try (TestServer server = new TestServer().serve("/m/one.mp3", 200, "audio/mpeg", BODY)
                .serve("/m/two.mp3", 200, "audio/mpeg", BODY)) {
            String one = server.url("/m/one.mp3"), two = server.url("/m/two.mp3");
            ActivityController<Audio227071> screen = screenWithRemote(one, two);
            AudioCacheService service = service();
            // The first menu choice must cache track one with AUTOPLAY false, and the next one
            // track two with AUTOPLAY true.
            menu(screen, 12, 5);
            AppHost.settle();
            assertFalse(sent("AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(AUTOPLAY, true));
            assertTrue(service.isCached(one));
            menu(screen, 11, 6);
            AppHost.settle();
            assertTrue(sent("AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(AUTOPLAY, false));
            assertTrue(service.isCached(two));

            // Progress set here to 40 must be reset to 0 by the following menu action.
            service.setProgress(one, 40);
            menu(screen, 18, 5);
            assertEquals(0, service.getItem(one).progress);
            // The path is read before the delete so the file can be checked afterwards.
            String path = service.getFilePath(one);
            menu(screen, 19, 5);
            AppHost.settle();
            assertEquals(one, sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(FROM));
            assertFalse(new File(path).exists());

            // With the item marked DOWNLOADING, the menu action must start FileDownloader with
            // CANCEL for that uri; the start is read before any settle takes it.
            service.setStatus(two, CacheItem.Status.DOWNLOADING);
            menu(screen, 13, 6);
            Intent cancel = shadowOf(AppHost.app()).getNextStartedService();
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(two, cancel.getStringExtra(FROM));
        }
    }

    @Test
    public void cacheStatusTaskClearsGoneFilesAndResetsStalePlaying() throws Exception {
        // Three remote urls: one whose file never exists, one with a real file, and one left in
        // PLAYING.
        String gone = "http://127.0.0.1/gone.mp3", kept = "http://127.0.0.1/kept.mp3",
                played = "http://127.0.0.1/played.mp3";
        ActivityController<Audio227071> screen = screenWithRemote(gone, kept, played);
        // External storage is reported as mounted before the restart below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService service = service();
        File file = new File(AppHost.app().getCacheDir(), "kept.mp3");
        file.createNewFile();
        // gone.mp3 is never created, so its finished entry must be cleared.
        service.setFilePath(gone, new File(AppHost.app().getCacheDir(), "gone.mp3").getPath());
        service.setFilePath(kept, file.getPath());
        service.setFinished(gone, true);
        service.setFinished(kept, true);
        service.setStatus(played, CacheItem.Status.PLAYING);
        // Stopping and starting the screen runs the status task: afterwards gone is no longer
        // cached, kept still is, and PLAYING has become STOPPED.
        screen.stop();
        screen.start();
        AppHost.settle();
        assertFalse(service.isCached(gone));
        assertTrue(service.isCached(kept));
        assertEquals(CacheItem.Status.STOPPED, service.getStatus(played));
    }
}
