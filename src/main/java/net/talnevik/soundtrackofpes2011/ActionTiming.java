/*
 * Int constants for the four points, around showing an interstitial, at which the caller's action
 * can run.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * When InterstitialHelperBase runs the caller's action, relative to showing the interstitial.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;

    private ActionTiming() {
    }
}
