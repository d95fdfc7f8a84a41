/*
 * Tests Playlist and AudioItem under Robolectric: matching, index bounds, stepping through tracks
 * under each repeat and shuffle mode, the AudioItem parcel round trip and identity rules, and the
 * expansion of an M3U entry fetched from a TestServer. The two helpers do most of the setup. list
 * builds a playlist of plain file names, and step checks one advance's result together with the
 * index it leaves.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import net.talnevik.soundtrackofpes2011.Playlist.AdvanceReason;
import net.talnevik.soundtrackofpes2011.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist and track rules the screen and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks t0.wav, t1.wav and so on, passing the same array for all four arrays addTracks
     * takes, so each track's four values are all its file name; size 0 gives the empty playlist
     * used at the end of the advance test.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        expander.addTracks(files, files, files, files);
        return expander.build();
    }

    /**
     * Asserts advance's boolean first and reads the index even when advance returned false, so one
     * call checks both that a step was refused and that the index stayed put.
     */
    private static int step(Playlist p, boolean moved, AdvanceReason reason) {
        assertEquals(moved, p.advance(reason));
        return p.getCurrentIndex();
    }

    @Test
    public void matchesByIdAndOwnerWithIndexesAndUris() {
        // a and b differ in size yet match, so matching ignores the track count. A null owner on
        // one side still matches, two different owners don't, and the same owner with another
        // playlistId doesn't.
        Playlist a = list(3), b = list(1);
        assertFalse(a.matches(null));
        assertTrue(a.matches(b));
        a.ownerClassName = "A";
        assertTrue(a.matches(b));
        b.ownerClassName = "B";
        assertFalse(a.matches(b));
        b.ownerClassName = "A";
        b.playlistId = "other";
        assertFalse(a.matches(b));

        // A new playlist has no current item; valid indexes run from 0 to size - 1, and uriAt out
        // of that range gives null instead of throwing.
        assertNull(a.currentItem());
        assertFalse(a.isValidIndex(-1));
        assertFalse(a.isValidIndex(3));
        assertEquals("t2.wav", a.uriAt(2));
        assertNull(a.uriAt(3));
        a.setCurrentIndex(1);
        assertTrue(a.isCurrentItem(1));
        assertFalse(a.isCurrentItem(2));
    }

    @Test
    public void advanceFollowsTheReasonAndRepeatModeAndMovePreviousWraps() {
        // Trace on three tracks: a new list starts before the first track, so MANUAL gives 0, and
        // TRACK_ENDED gives 1. At the last index with the default repeat mode, TRACK_ENDED returns
        // false and stays at 2, while MANUAL wraps to 0. ONE_TRACK makes TRACK_ENDED return true
        // yet stay on 0, but MANUAL still moves to 1. ALL_TRACKS wraps TRACK_ENDED from 2 to 0.
        // movePrevious wraps 0 to 2, then goes to 1, and both moves refuse on an empty list.
        Playlist p = list(3);
        assertEquals(0, step(p, true, AdvanceReason.MANUAL));
        assertEquals(1, step(p, true, AdvanceReason.TRACK_ENDED));
        p.setCurrentIndex(2);
        assertEquals(2, step(p, false, AdvanceReason.TRACK_ENDED));
        assertEquals(0, step(p, true, AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(0, step(p, true, AdvanceReason.TRACK_ENDED));
        assertEquals(1, step(p, true, AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, step(p, true, AdvanceReason.TRACK_ENDED));
        assertTrue(p.movePrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(1, p.getCurrentIndex());
        assertFalse(list(0).advance(AdvanceReason.MANUAL));
        assertFalse(list(0).movePrevious());
    }

    @Test
    public void shuffleOrderHoldsEveryItemOnceAndLeadsAdvanceAndMovePrevious() {
        // Sorting a copy of shuffleOrder and comparing it to 0..5 proves it is a permutation, with
        // no index missing or repeated.
        Playlist p = list(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // setCurrentIndex takes a track index, not a position in shuffleOrder, so the test starts
        // on the track shuffleOrder puts first. Five MANUAL steps then visit the rest in shuffled
        // order. TRACK_ENDED on the last shuffled track refuses, and movePrevious steps back to
        // shuffleOrder[4], not to the previous track index.
        p.setCurrentIndex(p.shuffleOrder.get(0));
        for (int i = 1; i < 6; i++) {
            assertEquals((int) p.shuffleOrder.get(i), step(p, true, AdvanceReason.MANUAL));
        }
        assertEquals((int) p.shuffleOrder.get(5), step(p, false, AdvanceReason.TRACK_ENDED));
        p.movePrevious();
        assertEquals(p.shuffleOrder.get(4).intValue(), p.getCurrentIndex());
    }

    @Test
    public void audioItemParcelsAndComparesByNormalizedUriAndTitle() {
        // The uri has surrounding spaces, a trailing slash and a "#t=5" fragment, all of which
        // normalizeUri drops. Type "live" makes stream.isLive true and isDownloadable false.
        AudioItem a = new AudioItem(" http://h/a.mp3/#t=5 ", "A", "d", "live");
        a.artist = "R";
        a.year = "2011";
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without it createFromParcel would start reading at the
        // end of the data.
        parcel.setDataPosition(0);
        AudioItem b = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(a, b);
        assertTrue(b.stream.isLive());
        assertFalse(b.isDownloadable());
        // isSameItem ignores scheme case, description and type (the "HTTP" item matches) but not
        // the title ("B" fails). It is false for null and for the empty item.
        assertEquals("http://h/a.mp3", AudioItem.normalizeUri(a.uri));
        assertTrue(AudioItem.isSameItem(a, new AudioItem("HTTP://h/a.mp3", "A", null, "audio")));
        assertFalse(AudioItem.isSameItem(a, new AudioItem("http://h/a.mp3", "B", "d", "live")));
        assertFalse(AudioItem.isSameItem(a, null));
        assertFalse(AudioItem.isSameItem(AudioItem.empty(), a));
    }

    @Test
    public void anHttpM3uEntryIsExpandedFromTheNetwork() throws Exception {
        // The list has a header, an EXTINF line titling the relative entry "Remote One", a blank
        // line, and an absolute entry with no EXTINF.
        byte[] m3u = "#EXTM3U\n#EXTINF:9,Remote One\none.mp3\n\nhttp://127.0.0.1:1/b.mp3\n".getBytes("UTF-8");
        try (TestServer server = new TestServer().serve("/list/more.m3u", 200, "audio/x-mpegurl", m3u)) {
            String[] files = {"a.wav", server.url("/list/more.m3u"), server.url("/gone.m3u")};
            // Expected result is three items: a.wav stays at 0, and more.m3u is replaced by its
            // two entries. The relative one.mp3 is resolved against the list's folder to
            // /list/one.mp3, taking the EXTINF title and the parent's description "dm", and the
            // bare absolute entry takes its uri as its title. /gone.m3u has no context on the
            // server, so it answers 404 and contributes nothing.
            Playlist p = new Playlist.PlaylistExpander("id", "T").expand(files, new String[]{"A", "M", "G"},
                    new String[]{"da", "dm", "dg"}, new String[]{"audio", "audio", "audio"}).build();
            assertEquals(3, p.size());
            assertEquals(server.url("/list/one.mp3"), p.uriAt(1));
            assertEquals("Remote One", p.itemAt(1).title);
            assertEquals("dm", p.itemAt(1).description);
            assertEquals("http://127.0.0.1:1/b.mp3", p.uriAt(2));
            assertEquals("http://127.0.0.1:1/b.mp3", p.itemAt(2).title);
        }
    }
}
