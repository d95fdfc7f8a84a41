/*
 * Generic Binder that hands a bound client a weak reference to the service instance.
 */
package net.talnevik.soundtrackofpes2011;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep the service alive.
 */
public class LocalBinder<S> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so callers must check the
     * result.
     */
    public final WeakReference<S> service;

    LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
