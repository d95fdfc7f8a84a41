/*
 * Drives the Audio227071 screen's share and set-as-sound paths under Robolectric: the options-menu
 * share, the long-press menu, SetRingtoneService's copy and its result broadcasts, and the refusal
 * toasts. Each test starts the screen with storage mounted and keeps the adapter's Playlist, so it
 * can swap items in before acting. The helpers read the text of the next started ACTION_SEND
 * intent, click a long-press menu entry, and call the private setItemAsSound by reflection.
 * Another helper finds the last broadcast sent with a given action.
 */
package net.talnevik.soundtrackofpes2011;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private Audio227071 activity;
    private RecyclerView list;
    private Playlist playlist;

    @Before
    public void start() {
        // Set before startScreen so the screen starts with storage mounted; refusalsAndFailures
        // removes it later to reach the no-storage toast, then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = AppHost.startScreen().get();
        list = activity.findViewById(R.id.recycler);
        // This is the adapter's own Playlist instance, so items set into it are the ones the
        // screen later shares, plays or copies.
        playlist = ((TrackListAdapter) list.getAdapter()).playlist;
    }

    private String sent() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one and gives null once the queue is empty, as the last check in
        // contextShareSendsTheRowOrTellsWhyNot relies on.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Long-presses a row, clicks the entry at position in the dialog that opens, then settles so
     * the work that entry posts runs. Position 1 shares the row by default, but with
     * alarmOptionEnabled set it sets the alarm sound instead, as the two tests using it show.
     */
    private void contextItem(int row, int position) {
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        AppHost.settle();
    }

    /**
     * Calls the handler directly with a chosen group and item id, so a test can pass an index such
     * as 99 that no row has.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * setItemAsSound is private, so it is reached through ReflectionHelpers; type is one of
     * RingtoneManager's TYPE_ constants.
     */
    private void sound(int index, int type) {
        ReflectionHelpers.callInstanceMethod(activity, "setItemAsSound",
                ClassParameter.from(int.class, index), ClassParameter.from(int.class, type));
        AppHost.settle();
    }

    /**
     * The loop overwrites found, so the last matching broadcast wins; null means none was sent.
     */
    private static Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void optionsShareSendsNowPlayingElseListItemElseTitle() {
        // With nothing played, the text is only "Listening to Soundtrack". While row 1 plays it is
        // title and uri, and after stop the same item is shared from the list with the artist in
        // brackets.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Soundtrack", sent());
        AudioItem item = new AudioItem("http://127.0.0.1/far.mp3", "Far", "", "audio");
        item.artist = "Band";
        playlist.items.set(1, item);
        list.getChildAt(1).performClick();
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Far http://127.0.0.1/far.mp3", sent());
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Far (Band) http://127.0.0.1/far.mp3", sent());
    }

    @Test
    public void contextShareSendsTheRowOrTellsWhyNot() {
        AudioItem item = new AudioItem("http://127.0.0.1/far.mp3", "Far", "", "audio");
        item.artist = "Band";
        playlist.items.set(2, item);
        contextItem(2, 1);
        assertEquals("Listening to Far (Band) http://127.0.0.1/far.mp3", sent());

        // Both failures end in a toast and start no activity: an index with no row, and a playlist
        // field cleared by reflection.
        select(4, 99);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setField(activity, "playlist", null);
        select(4, 0);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndSetsTheSound() throws Exception {
        // Needs the write permission and the alarm option, so that position 1 on row 2 sets the
        // alarm. The service then broadcasts ACTION_RINGTONE_SET with TYPE_ALARM and the system's
        // new default alarm uri, and copies the bundled final_whistle.wav into the public Alarms
        // folder at the asset's full length.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReflectionHelpers.setField(activity, "alarmOptionEnabled", true);
        contextItem(2, 1);

        Intent set = broadcast(SetRingtoneService.ACTION_RINGTONE_SET);
        assertEquals(TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI),
                String.valueOf(getActualDefaultRingtoneUri(AppHost.app(), TYPE_ALARM)));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "final_whistle.wav");
        assertEquals(AppHost.app().getAssets().openFd("Audio227071/final_whistle.wav").getLength(), copy.length());
    }

    @Test
    public void refusalsAndFailures() {
        // Each refusal shows its toast before the service is reached, so neither broadcast exists
        // afterwards. The phone type stays NONE for the later notification calls, so setting a
        // notification sound does not need a phone.
        playlist.items.set(0, new AudioItem("http://127.0.0.1/live", "Radio", "", "live"));
        sound(0, TYPE_ALARM);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        sound(1, TYPE_RINGTONE);
        assertEquals("This device has no phone, so no ringtone can be set", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sound(1, TYPE_NOTIFICATION);
        assertEquals("No external storage: unable to set the notification sound",
                ShadowToast.getTextOfLatestToast());
        assertNull(broadcast(SetRingtoneService.ACTION_RINGTONE_SET));
        assertNull(broadcast(SetRingtoneService.ACTION_ERROR));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, a uri that names no file makes the service fail the copy: it sends
        // ACTION_ERROR with its message and no ACTION_RINGTONE_SET.
        playlist.items.get(1).uri = "missing.wav";
        sound(1, TYPE_NOTIFICATION);
        assertTrue(broadcast(SetRingtoneService.ACTION_ERROR)
                .getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Could not copy the track"));
        assertNull(broadcast(SetRingtoneService.ACTION_RINGTONE_SET));
    }
}
