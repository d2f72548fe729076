package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly so the binder does not keep it alive.
 */
class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
