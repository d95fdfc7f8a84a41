/*
 * Tests the playlist manager's load, expand, save and cancel jobs, both through direct service
 * commands and as the screen starts, restarts and refreshes. The outcome of each step is read from
 * two places: the manager's broadcasts, turned into short strings by sent(), and the status stored
 * in its SharedPreferences, read back through readStatus. The saved file's age decides whether
 * reopening loads it or re-expands from resources. More than a day old counts as STALE, and an
 * unparsable file fails while LOADING.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The manager's load, expand and save jobs, on their own and as the screen joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts. Without its trailing dot, it is also the
     * preference file name.
     */
    private static final String PM = "net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.";
    private static final String EXTRA = "net.talnevik.soundtrackofpes2011.PlaylistManager.extra.";
    private static final String FILE = "Audio227071_playlist.json";
    /**
     * Milliseconds in one day, the age beyond which the tests expect a saved playlist to be
     * reported STALE.
     */
    private static final long DAY = 86400000L;

    /** The manager's broadcasts since the last call, each with its STATUS extra if any. */
    private static String sent() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (i.getAction().startsWith(PM)) {
                String s = i.getStringExtra(EXTRA + "STATUS");
                out.add(i.getAction().substring(PM.length() + 10) + (s == null ? "" : " " + s));
            }
        }
        shadowOf(AppHost.app()).clearBroadcastIntents();
        return out.toString();
    }

    private static PlaylistStatus status() {
        return Audio227071_PlaylistManager.readStatus(AppHost.app());
    }

    private static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences(PM.substring(0, PM.length() - 1), 0);
    }

    private static File file() {
        return AppHost.app().getFileStreamPath(FILE);
    }

    private static Playlist shown(ActivityController<Audio227071> c) {
        return ((TrackListAdapter) ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static boolean refreshing(Audio227071 a) {
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while a refresh is in progress.
        return item.isActionViewExpanded();
    }

    private static ActivityController<Audio227071> open() {
        ActivityController<Audio227071> c = Robolectric.buildActivity(Audio227071.class).setup();
        AppHost.settle();
        return c;
    }

    /**
     * The broadcasts from teardown are consumed, so the next open starts with an empty record.
     */
    private static void close(ActivityController<Audio227071> c) {
        c.pause().stop().destroy();
        AppHost.settle();
        sent();
    }

    private static Intent command(String action, String name) {
        Intent i = new Intent(PM + "action." + action, null, AppHost.app(), Audio227071_PlaylistManager.class);
        if (name != null) {
            i.putExtra(EXTRA + "FILENAME", name);
        }
        if (action.equals("EXPAND")) {
            i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio227071_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio227071_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio227071_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio227071_track_types);
        }
        return i;
    }

    /**
     * Gives the broadcasts, then the stored status, e.g. "[PLAYLIST_SAVED] SAVED".
     */
    private static String run(String action, String name) {
        AppHost.startCommand(command(action, name));
        AppHost.idleWorkers();
        return sent() + " " + status();
    }

    @Test
    public void firstStartExpandsAndSavesThroughTheManagersStatuses() {
        ActivityController<Audio227071> c = AppHost.startScreen();
        // No saved file exists yet, so the manager reports NOT_FOUND, expands from resources, then
        // saves.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(refreshing(c.get()));
    }

    @Test
    public void reopeningLoadsAFreshFileWithTheModesAndExpandsAStaleOrDamagedOne() throws Exception {
        ActivityController<Audio227071> c = AppHost.startScreen();
        shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
        close(c);
        c = open();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", sent());
        assertModes(shown(c));
        close(c);
        // A file one day and one minute old is just past the limit, so it is re-expanded. The
        // modes chosen earlier survive.
        file().setLastModified(System.currentTimeMillis() - DAY - 60000);
        c = open();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
        assertModes(shown(c));
        close(c);
        // Truncated JSON cannot be parsed. The failure carries the status LOADING, and expansion
        // still yields 5 tracks.
        try (FileWriter w = new FileWriter(file())) {
            w.write("{\"items\": [");
        }
        c = open();
        assertEquals("[PLAYLIST_NOT_LOADED LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
        assertEquals(5, shown(c).size());
    }

    private static void assertModes(Playlist p) {
        assertEquals(5, p.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
    }

    @Test
    public void restartReexpandsAfterExpandedAndReloadsAStaleSavedPlaylist() {
        ActivityController<Audio227071> c = AppHost.startScreen();
        c.pause().stop();
        AppHost.settle();
        // A stored EXPANDED status makes the restart expand again without trying to load the file
        // first.
        prefs().edit().putString("STATUS", "EXPANDED").commit();
        sent();
        c.restart().resume();
        AppHost.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
        c.pause().stop();
        AppHost.settle();
        file().setLastModified(System.currentTimeMillis() - 2 * DAY);
        sent();
        c.restart().resume();
        AppHost.settle();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrAnExpandingError() {
        ActivityController<Audio227071> c = AppHost.startScreen();
        Audio227071 a = c.get();
        Playlist before = shown(c);
        sent();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refreshing(a));
        // The last playlist is cleared while the refresh is still pending, so the expansion fails
        // with ERROR_EXPANDING and the progress view collapses. The next refresh succeeds and
        // shows a new Playlist object.
        Audio227071_PlaylistManager.setLastPlaylist(null);
        AppHost.settle();
        assertEquals("[ERROR ERROR_EXPANDING]", sent());
        assertFalse(refreshing(a));
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refreshing(a));
        AppHost.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent());
        assertFalse(refreshing(a));
        assertNotSame(before, shown(c));
        assertEquals(5, shown(c).size());
    }

    @Test
    public void managerCommandsReportErrorsAndSaveAndLoadThePlaylist() {
        AppHost.install();
        // Saving fails while no last playlist has been set.
        assertEquals("[ERROR ERROR_SAVING] ERROR_SAVING", run("SAVE", FILE));
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "T");
        // A null description, an http path and a "live" track type are included so the save and
        // load round trip covers them.
        e.addTracks(new String[]{"a.wav", "http://h/b"}, new String[]{"A", "B"},
                new String[]{"d", null}, new String[]{"audio", "live"});
        Playlist p = e.build();
        p.items.get(0).artist = "R";
        p.shuffle();
        p.setCurrentIndex(1);
        Audio227071_PlaylistManager.setLastPlaylist(p);
        // Without a FILENAME extra, both SAVE and LOAD fail even though a playlist is set.
        assertEquals("[ERROR ERROR_SAVING] ERROR_SAVING", run("SAVE", null));
        assertEquals("[ERROR ERROR_LOADING] ERROR_LOADING", run("LOAD", null));
        assertEquals("[PLAYLIST_SAVED] SAVED", run("SAVE", FILE));
        Audio227071_PlaylistManager.setLastPlaylist(null);
        // Loading into an empty manager restores equal items, the same shuffle order and current
        // index 1.
        assertEquals("[PLAYLIST_LOADED] FRESH", run("LOAD", FILE));
        Playlist q = Audio227071_PlaylistManager.getLastPlaylist();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(1, q.getCurrentIndex());
    }

    @Test
    public void cancelDuringALoadOrAnExpansionIsReportedAsCancelled() {
        assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING", cancelAt("LOADING", command("LOAD", FILE)));
        Audio227071_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander(AppHost.app()).build());
        assertEquals("[ERROR CANCELLED_EXPANDING] CANCELLED_EXPANDING",
                cancelAt("EXPANDING", command("EXPAND", FILE)));
    }

    /** Runs the job on this thread; when it stores the busy status, CANCEL reaches onStartCommand. */
    private static String cancelAt(String busy, Intent job) {
        // The service is created but never started. onHandleIntent runs on this thread, so the
        // listener below runs inside the job.
        Audio227071_PlaylistManager m = Robolectric.buildService(Audio227071_PlaylistManager.class).create().get();
        SharedPreferences.OnSharedPreferenceChangeListener l = (sp, key) -> {
            // The listener fires on every preference change but only sends CANCEL when the stored
            // value equals the busy status. The job then stops with CANCELLED_ followed by that
            // status.
            if (busy.equals(sp.getString(key, ""))) {
                m.onStartCommand(command("CANCEL", null), 0, 1);
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(l);
        m.onHandleIntent(job);
        // The listener is removed so that preference writes in later tests cannot send CANCEL.
        prefs().unregisterOnSharedPreferenceChangeListener(l);
        return sent() + " " + status();
    }
}
