/*
 * Wraps a service object in a Binder so a client in the same process can cast the onBind result
 * and call getService.
 */
package com.selberix.sdco;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
