package com.mivorio.dev377547.app659475;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
