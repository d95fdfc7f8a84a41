/*
 * Answers whether the device has a connected network, using a context that init stores once. Until
 * init has run, every query reports no connection.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is available, through the application context stored
 * by init.
 */
public final class ConnectivityChecker {

    /**
     * Volatile, so a context stored by init on one thread is seen by isAvailable on another. The
     * application context is kept rather than the caller's own context.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Stores the application context of the given context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false when there is none or init was not called.
     */
    public static boolean isAvailable() {
        // Read once into a local, so the null check and the later use see the same value.
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and the next line reports
        // that as unavailable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
