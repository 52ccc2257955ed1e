/*
 * Wraps a service in a weak reference for bound clients.
 */
package com.dralerio.sholawathabib;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it before each
     * use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
