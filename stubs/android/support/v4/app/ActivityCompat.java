// Stand-in for the support library's android.support.v4.app.ActivityCompat: the runtime-permission
// calls, handed on to the API-23 Activity methods.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat
{
	private ActivityCompat()
	{
	}

	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode)
	{
		// Unlike the library, there is no pre-API-23 fallback.
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
