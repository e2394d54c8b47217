package com.ixlerel.dev21732.app674041;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service: it carries only a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The binder does not keep the service alive: get() gives null once it is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
