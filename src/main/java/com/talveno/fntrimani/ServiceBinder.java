/*
 * A generic Binder for in-process binding that carries only a weak reference to the service it was
 * created with.
 */
package com.talveno.fntrimani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() is then null.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
