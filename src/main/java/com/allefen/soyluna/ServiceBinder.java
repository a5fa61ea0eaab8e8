package com.allefen.soyluna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It holds the service only weakly, so a
 * connection kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
