/*
 * Lets a client bound in the same process reach the service object through serviceRef, whose get()
 * returns null once the service has been collected.
 */
package com.evnevio.cakmadae;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so that a client that
 * outlives the service does not keep it in memory.
 */
class AudioServiceBinder<S extends Service> extends Binder {

	final WeakReference<S> serviceRef;

	AudioServiceBinder(S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
