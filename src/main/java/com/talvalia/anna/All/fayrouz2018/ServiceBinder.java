/*
 * The service is held only through a weak reference, so a client keeping the binder doesn't keep
 * the service alive.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds the service itself, so a client in the
 * same process calls the service's methods directly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
