package com.mivorio.dev691213.app840548;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop (the paused time label blinks).
 */
final class BlinkController
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	void start()
	{
		// A second start would post a second repeater and double the tick rate.
		if (running)
			return;
		running = true;
		// The first tick comes 500 ms after start, not at once.
		handler.postDelayed(repeater, INTERVAL_MS);
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(repeater);
	}
}
