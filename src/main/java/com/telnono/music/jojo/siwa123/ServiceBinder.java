/*
 * Binder that holds its service only weakly, so a client calls serviceRef.get() and must expect
 * null once the service has been collected.
 */
package com.telnono.music.jojo.siwa123;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. Clients reach the service through serviceRef; the weak
 * reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
