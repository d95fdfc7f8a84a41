/*
 * Checks when InterstitialHelperBase runs a caller's action relative to showing an interstitial,
 * and how often InterstitialTracker.updateCount rises. It uses a Helper subclass whose show result
 * is fixed and which logs each step. It also checks that the static receiver stores the item of
 * the next pause from AudioService, not the item of a play click.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** Stands in for an ad network: the show succeeds or fails as told, and logs each step. */
    static class Helper extends InterstitialHelperBase {
        /**
         * Returned by getState, so it holds one of the ActionTiming constants and picks when the
         * action runs.
         */
        final int timing;
        /**
         * The result tryShow reports, which simulates a successful or failed show.
         */
        final boolean shows;
        final List<String> log = new ArrayList<>();

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        protected int getState() { return timing; }
        protected boolean canShow(Activity activity) { return true; }
        protected boolean isReady() { return true; }
        protected void load() { }

        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        /**
         * Returns the log, which records "action" and "show" in order and ends with "updates N". N
         * is how much the static InterstitialTracker.updateCount rose during this call. The
         * activity passed to show is null, and none of this class's overrides use it.
         */
        List<String> run(boolean close, boolean fail) {
            // The counter is static and shared, so the count before is kept and only this run's
            // increments are reported.
            int updates = InterstitialTracker.updateCount;
            show(null, () -> log.add("action"));
            if (close) onAdClosed();
            if (fail) onAdFailed();
            log.add("updates " + (InterstitialTracker.updateCount - updates));
            return log;
        }
    }

    @Test
    public void actionRunsOnceAtTheSelectedTiming() {
        assertEquals("[action, show, updates 2]", new Helper(ActionTiming.BEFORE_SHOW, true).run(true, false).toString());
        assertEquals("[show, action, updates 2]", new Helper(ActionTiming.AFTER_SHOW, true).run(true, false).toString());
        // ON_CLOSE followed by a failure and no close never runs the action.
        assertEquals("[show, updates 1]", new Helper(ActionTiming.ON_CLOSE, true).run(false, true).toString());
        assertEquals("[show, action, updates 1]", new Helper(ActionTiming.ON_CLOSE, true).run(true, false).toString());
        // ON_CLOSE_OR_FAIL treats a failure like a close and runs the action once.
        assertEquals("[show, action, updates 1]", new Helper(ActionTiming.ON_CLOSE_OR_FAIL, true).run(false, true).toString());
        // A failed show runs the action at once, and a later close does not run it again.
        assertEquals("[show, action, updates 2]", new Helper(ActionTiming.ON_CLOSE, false).run(true, false).toString());
        // BEFORE_SHOW runs the action before a failed show and still counts two updates.
        assertEquals("[action, show, updates 2]", new Helper(ActionTiming.BEFORE_SHOW, false).run(false, false).toString());
    }

    @Test
    public void receiverKeepsTheItemOfTheNextPauseFromThePlayer() {
        Audio227071 activity = AppHost.startScreen().get();
        InterstitialHelperBase.registerReceiver(activity);
        // The fields are static, so they are reset here so that leftovers from earlier tests
        // cannot affect the result.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.pendingItem = null;
        activity.onItemClick(1);
        AppHost.settle();
        // Clicking row 1 starts playback but must not set the pending item.
        assertSame(null, InterstitialHelperBase.pendingItem);
        AudioService service = AppHost.service(AudioService.class);
        AppHost.startCommand(new Intent(service.getPauseAction(), null, activity, AudioService.class));
        AppHost.settle();
        // "Quiet Field" is the row 1 track, so the pause captured the item that was playing.
        // Taking it also clears awaitingItem.
        assertEquals("Quiet Field", InterstitialHelperBase.pendingItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregisterReceiver(activity);
    }
}
