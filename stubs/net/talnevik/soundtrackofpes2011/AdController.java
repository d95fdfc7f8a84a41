package net.talnevik.soundtrackofpes2011;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad network is reached, so the screen's
 * ad layout is kept and left empty and hidden, and resume() has nothing to restart.
 */
final class AdController {
    static LinearLayout adLayout;

    private AdController() {
    }

    static void attach(Activity activity, LinearLayout layout) {
        adLayout = layout;
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
