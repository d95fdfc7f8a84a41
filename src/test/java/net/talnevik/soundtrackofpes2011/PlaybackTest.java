/*
 * Exercises the playback screen against the real AudioService. Screen controls, context items and
 * options menu items call the service, and AppHost.settle runs both sides before each check.
 * Looper idling advances the shadowed media player, which covers progress display, track end with
 * the repeat and shuffle modes, and a track that fails to load. The persisted modes, the bound
 * connections, and which playlist the screen's controls and the service's events apply to are
 * checked as well. Each test calls start() first, which fills the activity controller, activity
 * and service fields the helpers read.
 */
package net.talnevik.soundtrackofpes2011;

import static net.talnevik.soundtrackofpes2011.AudioService.PlaybackState.Paused;
import static net.talnevik.soundtrackofpes2011.AudioService.PlaybackState.Playing;
import static net.talnevik.soundtrackofpes2011.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Playback from the screen, with the real AudioService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    /**
     * One track length plus 100 ms, so idling for it always passes the end of the playing track.
     */
    private static final long END = AppHost.TRACK_MILLIS + 100;
    private ActivityController<Audio227071> c;
    private Audio227071 a;
    private AudioService s;

    private void start() {
        c = AppHost.startScreen();
        a = c.get();
        s = AppHost.service(AudioService.class);
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    /**
     * The playlist held by the screen's adapter. The binding test asserts it is the same object
     * the service plays.
     */
    private Playlist ours() {
        return ((TrackListAdapter) list().getAdapter()).playlist;
    }

    /**
     * Each UI action helper settles afterwards, so service state and screen updates are complete
     * before the next assertion.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        AppHost.settle();
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        AppHost.settle();
    }

    /**
     * The menu item's id is the row and its group selects the action. The tests expect 14 to
     * start, 15 to resume, 16 to pause and 17 to stop.
     */
    private void ctx(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        AppHost.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        AppHost.settle();
    }

    /**
     * Prepares the menu first so that the checked state reflects the current modes.
     */
    private boolean checked(int id) {
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isChecked();
    }

    /**
     * Advances the main looper clock by ms, which moves playback position, UI refresh and track
     * completion forward.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    private void assertPlaying(int index) {
        assertEquals(Playing, s.getState());
        assertEquals(index, s.getPlaylist().getCurrentIndex());
        assertSame(ours().itemAt(index), s.getCurrentItem());
    }

    /**
     * After a 1000 ms idle, a resume must continue from the saved position rather than restart at
     * 0.
     */
    private void assertResumed() {
        assertTrue(s.getCurrentPosition() >= 1000);
    }

    private void assertToast(int id) {
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenBindsTheServiceOnStartAndUnbindsOnStop() {
        start();
        assertEquals(5, s.getPlaylist().size());
        assertSame(ours(), s.getPlaylist());
        // Start leaves two bound connections, stop releases both, and restart binds two again.
        assertEquals(2, shadowOf(AppHost.app()).getBoundServiceConnections().size());
        c.stop();
        assertEquals(0, shadowOf(AppHost.app()).getBoundServiceConnections().size());
        c.restart();
        AppHost.settle();
        assertEquals(2, shadowOf(AppHost.app()).getBoundServiceConnections().size());
    }

    @Test
    public void rowPlayPauseNextPrevAndStopDriveTheService() {
        start();
        tap(1);
        assertPlaying(1);
        assertEquals("Quiet Field", text(R.id.track_title));
        assertEquals(View.GONE, vis(R.id.play));
        assertEquals(View.VISIBLE, vis(R.id.pause));
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.track_item_indicator).getVisibility());
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // One simulated second moves the seek bar to at least 1000 and shows "0:01".
        idle(1000);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(Paused, s.getState());
        assertEquals(View.VISIBLE, vis(R.id.play));
        // While paused, the current time view is INVISIBLE after 500 ms. It is VISIBLE again once
        // playback resumes.
        idle(500);
        assertEquals(View.INVISIBLE, vis(R.id.time_current));
        click(R.id.play);
        assertPlaying(1);
        assertResumed();
        assertEquals(View.VISIBLE, vis(R.id.time_current));

        click(R.id.next);
        assertPlaying(2);
        assertEquals("Final Whistle", text(R.id.track_title));
        // From index 2, three steps back go to 1, then 0, then wrap to the last track, 4.
        click(R.id.prev);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(4);

        // Stop clears the title, and play afterwards restarts the track at the current index, 4.
        menu(R.id.stop);
        assertEquals(Stopped, s.getState());
        assertEquals(View.VISIBLE, vis(R.id.play));
        assertEquals("", text(R.id.track_title));
        click(R.id.play);
        assertPlaying(4);
    }

    @Test
    public void contextItemsStartResumePauseAndStopOnlyTheirRow() {
        start();
        ctx(14, 3);
        assertPlaying(3);
        idle(1000);
        // Pausing and stopping row 2 while row 3 plays change nothing, because these items only
        // act on their own row.
        ctx(16, 2);
        ctx(17, 2);
        assertPlaying(3);
        ctx(16, 3);
        assertEquals(Paused, s.getState());
        ctx(15, 3);
        assertPlaying(3);
        assertResumed();
        ctx(17, 3);
        assertEquals(Stopped, s.getState());
    }

    @Test
    public void seekBarDragSeeksAndAFailedTrackShowsTheServiceError() throws Exception {
        start();
        click(R.id.play);
        assertPlaying(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // A down and up event at the bar's centre moves progress to between 1000 and 2000. The
        // service position must then equal the bar's progress.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
        int at = bar.getProgress();
        assertTrue(at > 1000 && at < 2000);
        assertEquals(at, s.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        long offset;
        // The asset's start offset is needed to build the data source key that the shadowed player
        // will see for this track.
        try (AssetFileDescriptor fd = a.getAssets().openFd("Audio227071/quiet_field.wav")) {
            offset = fd.getStartOffset();
        }
        // File descriptor sources become "asset@<offset>", so the exception registered next
        // applies only to that track.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException());
        // Row 1 uses the failing source. The service stops, and the screen shows the cannot-play
        // error as the title, with the play button visible.
        tap(1);
        assertEquals(Stopped, s.getState());
        assertEquals(a.getString(R.string.player_error_cannot_play), text(R.id.track_title));
        assertEquals(View.VISIBLE, vis(R.id.play));
    }

    @Test
    public void shuffleAndRepeatArePersistedShownAndChecked() {
        start();
        SharedPreferences prefs = a.getSharedPreferences("net.talnevik.soundtrackofpes2011.AudioActivity", 0);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each click on the repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF from the starting
        // mode. Each step updates the stored preference, the icon, the checked menu item and the
        // toast. OFF reuses the ALL_TRACKS icon.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], s.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertTrue(checked(items[i]));
            assertToast(toasts[i]);
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertTrue(checked(R.id.repeat_mode_single));

        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The filter is kept from before toggling. Shuffle on must change it, and shuffle off must
        // restore an equal one.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertToast(R.string.audio_shuffle_is_on);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        start();
        // With repeat off, track 3 ends into 4, and the end of the last track stops playback.
        tap(3);
        idle(END);
        assertPlaying(4);
        idle(END);
        assertEquals(Stopped, s.getState());

        // The first click sets ONE_TRACK, so track 2 starts again when it ends.
        click(R.id.indicator_repeat);
        tap(2);
        idle(END);
        assertPlaying(2);

        // The second click sets ALL_TRACKS, so the end of the last track wraps to index 0.
        click(R.id.indicator_repeat);
        tap(4);
        idle(END);
        assertPlaying(0);

        // With shuffle on, track end follows shuffleOrder, which the screen and service share.
        // From the last entry, order.get(4), playback wraps to order.get(0), since repeat is still
        // ALL_TRACKS.
        click(R.id.indicator_shuffle);
        List<Integer> order = ours().shuffleOrder;
        assertEquals(order, s.getPlaylist().shuffleOrder);
        tap(order.get(1));
        idle(END);
        assertPlaying(order.get(2));
        tap(order.get(4));
        idle(END);
        assertPlaying(order.get(0));
    }

    @Test
    public void anotherPlaylistIsLeftAloneAndItsEventsIgnored() {
        start();
        tap(0);
        // Same folder and items but a different playlistId. The service plays it from index 2, and
        // the screen keeps showing its own track title.
        Playlist other = new Playlist();
        other.playlistId = "other";
        other.folder = ours().folder;
        other.items.addAll(ours().items);
        s.setPlaylist(other);
        AppHost.startCommand(new Intent(s.getPlayAction(), null, a, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        AppHost.settle();
        assertEquals("Opening Theme", text(R.id.track_title));

        // While another playlist plays, the screen's row pause leaves the service playing. next
        // and prev only move the screen's own index: 0 to 1, then 1 to 0 to 4. The other playlist
        // stays at index 2.
        ctx(16, 0);
        assertEquals(Playing, s.getState());
        click(R.id.next);
        assertEquals(1, ours().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(4, ours().getCurrentIndex());
        assertSame(other, s.getPlaylist());
        assertEquals(2, other.getCurrentIndex());

        // A pause of the other playlist pauses the service, but the screen ignores that event and
        // keeps its pause button and current time visible.
        AppHost.startCommand(new Intent(s.getPauseAction(), null, a, AudioService.class));
        idle(600);
        assertEquals(Paused, s.getState());
        assertEquals(View.VISIBLE, vis(R.id.time_current));
        assertEquals(View.VISIBLE, vis(R.id.pause));
    }

    @Test
    public void nextAndPrevWithoutPlaylistShowError() {
        // The activity is set up directly, without start() or a settle, and next and prev are both
        // expected to toast error_no_playlist.
        AppHost.install();
        a = Robolectric.buildActivity(Audio227071.class).setup().get();
        a.findViewById(R.id.next).performClick();
        assertToast(R.string.error_no_playlist);
        ShadowToast.reset();
        a.findViewById(R.id.prev).performClick();
        assertToast(R.string.error_no_playlist);
    }
}
