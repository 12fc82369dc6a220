package com.mivorio.dev691213.app840548;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library: ads are not part of this app, so it shows nothing and the banner
 * container stays empty.
 */
final class AdManager
{
	/**
	 * Leaves the container untouched; nothing is added to it and the activity is not used.
	 */
	static void showBanner(Activity activity, LinearLayout container)
	{
	}

	static void resumeAds()
	{
	}
}
