// Stand-in for the support library's android.support.v4.app.NotificationCompat: its Builder wraps
// the framework Notification.Builder (with the channel from API 26).
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat
{
	public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

	private NotificationCompat()
	{
	}

	/**
	 * Has only these setters; the support library's Builder also offers others, such as
	 * setContentIntent and setAutoCancel, which cannot be called here.
	 */
	public static class Builder
	{
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(final Context context, final String channelId)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				builder = new Notification.Builder(context, channelId);
			}
			else
			{
				builder = new Notification.Builder(context);
			}
		}

		public Builder setContentTitle(final CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(final CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}

		public Builder setCategory(final String category)
		{
			builder.setCategory(category);
			return this;
		}

		public Builder setSmallIcon(final int icon)
		{
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(final CharSequence tickerText)
		{
			builder.setTicker(tickerText);
			return this;
		}

		public Builder setOnlyAlertOnce(final boolean onlyAlertOnce)
		{
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setOngoing(final boolean ongoing)
		{
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setShowWhen(final boolean show)
		{
			builder.setShowWhen(show);
			return this;
		}

		public Builder setProgress(final int max, final int progress, final boolean indeterminate)
		{
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build()
		{
			return builder.build();
		}
	}
}
