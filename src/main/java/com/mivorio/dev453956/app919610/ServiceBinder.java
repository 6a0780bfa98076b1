/*
 * Gives a bound service to callers in the same process through serviceReference.get(), which
 * returns null once the service has been garbage-collected.
 */
package com.mivorio.dev453956.app919610;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands its service to clients in the same process. The reference is weak, so
 * a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
