package com.mivorio.dev691213.app840548;

import android.content.Context;

/**
 * The application's name, for texts such as "Listening to ...".
 */
final class AppTitleHelper
{
	static int getAppNameResId(Context context)
	{
		// Zero when the manifest label is a literal string instead of a string resource.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string resId, or the application's label when resId is 0 or -1.
	 */
	static String getTitle(Context context, int resId)
	{
		if (resId == 0 || resId == -1)
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return context.getString(resId);
	}
}
