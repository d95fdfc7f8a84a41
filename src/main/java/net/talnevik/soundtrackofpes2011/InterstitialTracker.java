/*
 * Keeps a process-wide count of update calls and the wall-clock time of the latest one.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * Records each step of an interstitial show: how many there were and when the last one was.
 */
final class InterstitialTracker {
    static int updateCount;
    static long lastUpdateMillis;

    private InterstitialTracker() {
    }

    /**
     * Synchronized on the class, so concurrent calls each add exactly one to the count.
     */
    static synchronized void update() {
        updateCount++;
        lastUpdateMillis = System.currentTimeMillis();
    }
}
