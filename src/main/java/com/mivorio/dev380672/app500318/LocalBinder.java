/*
 * Binder that hands a bound client a weak path back to the local service that created it.
 */
package com.mivorio.dev380672.app500318;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind. The client reads the service back through
 * serviceRef; the reference is weak so a bound client never keeps a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check the result
     * before using it.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
