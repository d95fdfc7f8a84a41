/*
 * Base for interstitial ad helpers that ties a caller's action to an ad display. show stores the
 * action and runs it before showing, right after showing, or when the ad closes or fails,
 * depending on the timing value from getState. Each point that may run it calls
 * InterstitialTracker.update. The static fields are shared by all helpers: a receiver registered
 * once listens for playback state broadcasts, and while awaitingItem is set it captures the item
 * from a Paused state into pendingItem.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean awaitingItem;
    static AudioItem pendingItem;
    static boolean adShown;
    boolean enabled = true;

    private Runnable pendingAction;

    /**
     * Single shared receiver: registerReceiver does nothing if it already exists, and
     * unregisterReceiver tolerates a receiver the context no longer knows.
     */
    private static AudioServiceReceiver stateReceiver;

    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.talnevik.soundtrackofpes2011.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * Clearing after running makes the action run at most once per show call, even when several
     * timing points are reached.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    // The pending action runs before, right after, or once the interstitial ends, depending on the timing mode.
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialTracker.update();
        }
        boolean shown = tryShow(activity);
        // If tryShow fails, the action runs now whatever the mode, so it is not held waiting for a
        // close that will not come; in BEFORE_SHOW mode it has already run and this call does
        // nothing.
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialTracker.update();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity);

    protected abstract void load();

    protected void onHidden() {
    }

    protected final void onAdClosed() {
        if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAIL) runPendingAction();
        InterstitialTracker.update();
    }

    protected final void onAdFailed() {
        // In ON_CLOSE mode a failure leaves the action pending until the next show call replaces
        // it.
        if (getState() == ActionTiming.ON_CLOSE_OR_FAIL) runPendingAction();
        InterstitialTracker.update();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("net.talnevik.soundtrackofpes2011.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String value = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Paused:
                        if (awaitingItem) {
                            // Only the first Paused broadcast after awaitingItem is set is
                            // captured, because the flag is cleared here.
                            pendingItem = intent.getParcelableExtra("net.talnevik.soundtrackofpes2011.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
