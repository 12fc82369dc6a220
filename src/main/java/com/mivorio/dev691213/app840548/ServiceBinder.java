package com.mivorio.dev691213.app840548;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by AudioService and AudioCacheService; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service is collected, so callers check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
