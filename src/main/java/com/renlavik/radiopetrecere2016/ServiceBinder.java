package com.renlavik.radiopetrecere2016;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> reference;

    public ServiceBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
