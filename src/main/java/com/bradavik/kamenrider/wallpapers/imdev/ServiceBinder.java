/*
 * Holds the service only weakly, so a client keeping the binder does not keep a destroyed service
 * reachable; check get() for null.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
