/*
 * Opens the track info dialog from the first long-press entry and checks what it shows for a live
 * stream with a Shoutcast status page, a bundled asset, and a remote file with embedded tags. It
 * also covers cancelling, a missing file and an unreadable status page. The info is gathered by a
 * background task while the GETTING progress dialog shows. info swaps in an item, asks, settles
 * and asserts the progress dialog is gone, then returns the latest dialog. text gives null for a
 * hidden view, so an absent line compares as null.
 */
package net.talnevik.soundtrackofpes2011;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The screen's dialog ids for the info dialog and the progress dialog, looked up through
     * getDialogById.
     */
    private static final int INFO = 2, GETTING = 3;
    private Audio227071 activity;
    private RecyclerView list;

    @Before
    public void start() {
        activity = AppHost.startScreen().get();
        list = activity.findViewById(R.id.recycler);
    }

    private void askInfo(int row) {
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private Dialog info(int row, AudioItem item) {
        if (item != null) ((TrackListAdapter) list.getAdapter()).playlist.items.set(row, item);
        askInfo(row);
        AppHost.settle();
        assertNull(shadowOf(activity).getDialogById(GETTING));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertGone(Dialog d, int... ids) {
        for (int id : ids) assertEquals(View.GONE, d.findViewById(id).getVisibility());
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        try (TestServer server = new TestServer().serve("/7.html", 200, "text/html",
                "<html><body>12,1,30,100,25,128,Band - Song, Live</body></html>".getBytes())) {
            Dialog d = info(0, new AudioItem(server.url("/stream"), "Radio", "On air", "live"));
            assertEquals("Radio\n\nBand - Song, Live", text(d, R.id.title_text));
            String status = text(d, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Stream is online\nListeners: 12 (25 unique)\n"));
            assertTrue(status, status.endsWith("\nBitrate: 128 kbps"));
            assertEquals("On air", text(d, R.id.description_text));
            assertGone(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text);
        }
    }

    @Test
    public void bundledTrackShowsItsEmbeddedTags() throws Exception {
        // The transform names a file-descriptor source "fd@" plus its offset. Tags registered
        // under the asset's start offset are therefore what the retriever returns when the screen
        // opens opening_theme.wav by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        long offset = AppHost.app().getAssets().openFd("Audio227071/opening_theme.wav").getStartOffset();
        DataSource asset = DataSource.toDataSource("fd@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Theme");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2011");
        Dialog d = info(0, null);
        // Tags read as "artist - title (year)" under the item's title, and the description comes
        // from the bundled item; a non-live item hides the Shoutcast rows.
        assertEquals("Opening Theme\n\nBand - Theme (2011)", text(d, R.id.title_text));
        assertEquals("A short silent track that opens the list.", text(d, R.id.description_text));
        assertGone(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void remoteFileShowsItsEmbeddedTags() {
        String uri = "http://127.0.0.1/far.mp3";
        // With only the album set, the tag line is just "(Cup)". The item's empty description
        // hides the description rows.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Cup");
        Dialog d = info(1, new AudioItem(uri, "Far", "", "audio"));
        assertEquals("Far\n\n(Cup)", text(d, R.id.title_text));
        assertGone(d, R.id.description_heading, R.id.description_line, R.id.description_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void cancelMissingAssetAndUnreadableStreamPage() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Queues the task instead of running it, so the progress dialog can be cancelled first.
        // Running the queued work afterwards must then show nothing and leave trackInfoTask and
        // pendingTrackInfoItem null.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        askInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        AppHost.settle();
        queued.forEach(Runnable::run);
        AppHost.settle();
        assertNull(shadowOf(activity).getDialogById(GETTING));
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingTrackInfoItem);

        // Runs tasks inline from here on. A uri naming no file ends with neither the progress
        // dialog nor the info dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((TrackListAdapter) list.getAdapter()).playlist.items.get(1).uri = "missing.wav";
        askInfo(1);
        AppHost.settle();
        assertNull(shadowOf(activity).getDialogById(GETTING));
        assertNull(shadowOf(activity).getDialogById(INFO));

        // The server has no contexts, so the status page answers 404. The dialog then shows only
        // the title and hides the Shoutcast rows.
        try (TestServer server = new TestServer()) {
            Dialog d = info(0, new AudioItem(server.url("/stream"), "Radio", "", "live"));
            assertEquals("Radio", text(d, R.id.title_text));
            assertGone(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        }
    }
}
