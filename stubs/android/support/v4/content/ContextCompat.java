// Stand-in for the support library's android.support.v4.content.ContextCompat: permission check and
// foreground-service start, handed on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat
{
	private ContextCompat()
	{
	}

	public static int checkSelfPermission(final Context context, final String permission)
	{
		// Requires API 23, unlike the library.
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(final Context context, final Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(intent);
		}
		else
		{
			context.startService(intent);
		}
	}
}
