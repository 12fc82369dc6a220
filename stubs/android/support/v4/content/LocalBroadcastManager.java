// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: broadcasts
// inside the process. A sent intent is matched against the registered filters, and onReceive of each
// matching receiver is posted to the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LocalBroadcastManager
{
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration
	{
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(final BroadcastReceiver receiver, final IntentFilter filter)
		{
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(final Context appContext)
	{
		this.appContext = appContext;
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * One instance per application context, so a new application (a new Robolectric test) starts
	 * with no receivers.
	 */
	public static synchronized LocalBroadcastManager getInstance(final Context context)
	{
		final Context appContext = context.getApplicationContext();
		// The support library keeps the first instance for the whole process; this stub instead
		// makes a new, empty one whenever the application context differs.
		if (instance == null || instance.appContext != appContext)
		{
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		synchronized (registrations)
		{
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(final BroadcastReceiver receiver)
	{
		synchronized (registrations)
		{
			final Iterator<Registration> it = registrations.iterator();
			while (it.hasNext())
			{
				if (it.next().receiver == receiver)
				{
					it.remove();
				}
			}
		}
	}

	public boolean sendBroadcast(final Intent intent)
	{
		final List<Registration> matches = new ArrayList<>();
		synchronized (registrations)
		{
			for (final Registration registration : registrations)
			{
				if (registration.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
				{
					matches.add(registration);
				}
			}
		}
		if (matches.isEmpty())
		{
			return false;
		}
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (final Registration registration : matches)
				{
					boolean registered;
					synchronized (registrations)
					{
						registered = registrations.contains(registration);
					}
					if (registered)
					{
						registration.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
