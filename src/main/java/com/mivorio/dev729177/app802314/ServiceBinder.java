package com.mivorio.dev729177.app802314;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service returns: it hands the service itself to the client. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
