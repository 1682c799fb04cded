/*
 * Hands back the same object it was given, so a client in the same process calls the service
 * directly, with no marshalling.
 */
package com.bradatec.baraa;

import android.os.Binder;

/**
 * Hands a bound service to its client in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
