package com.mivorio.dev691213.app840548;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves out: it creates the app's services, hands their binders to
 * bindService, and delivers the intents given to startService to them, as the system does on a device.
 */
final class ServiceHost
{
	private static final String PACKAGE = "com.mivorio.dev691213.app840548.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	/** Serves the remote tracks, lets the media player accept every source, and binds the two bound services. */
	ServiceHost() throws Exception
	{
		LocalWebServer.start();
		// Every source is reported as 60 seconds long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The START action is part of this bind intent; pump drops started intents equal to it.
		bind(new Intent(PACKAGE + "audio.action.START", null, app, Class.forName(PACKAGE + "AudioService")));
		bind(new Intent(app, Class.forName(PACKAGE + "AudioCacheService")));
	}

	private void bind(Intent intent)
	{
		bindIntents.add(intent);
		Service service = service(intent.getComponent());
		// Registers the binder from onBind so the app's bindService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	Service service(ComponentName name)
	{
		// One instance per class, created on first use, so binds and started intents reach the
		// same service.
		return services.computeIfAbsent(name.getClassName(), className -> {
			try
			{
				return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	/** Hands each intent started so far to its service, then runs the main looper; once. Robolectric lists the
	 * bindService intents among the started ones: they are left out. */
	void pump()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (!isBindIntent(intent))
				service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean isBindIntent(Intent intent)
	{
		for (Intent bindIntent : bindIntents)
			if (bindIntent.filterEquals(intent))
				return true;
		return false;
	}

	/** Pumps until the condition holds (services' worker threads run for real); false after the time-out. */
	boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
	{
		// At least one pump always runs, even with a zero time-out; the wait can overshoot by one
		// pump and sleep.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			pump();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			// Lets the services' worker threads make progress between pumps.
			Thread.sleep(20);
		}
	}
}
