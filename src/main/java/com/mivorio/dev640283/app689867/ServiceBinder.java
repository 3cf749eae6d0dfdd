package com.mivorio.dev640283.app689867;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind; a bound client reaches the service through
 * serviceRef. The reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is gone, so check it on every use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
