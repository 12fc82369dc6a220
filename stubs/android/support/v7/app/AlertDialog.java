// Stand-in for the support library's android.support.v7.app.AlertDialog: only its Builder, under
// the shrunk method names the screens call, wrapping the framework AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog
{
	private AlertDialog()
	{
	}

	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder(final Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** Makes the dialog cancelable, so the cancel listener set after it can fire. */
		public Builder a()
		{
			builder.setCancelable(true);
			return this;
		}

		/** Sets the content view. */
		public Builder a(final View view)
		{
			builder.setView(view);
			return this;
		}

		/** Sets the positive (OK) button. */
		public Builder a(final DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Sets the message. */
		public Builder b(final CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** Sets the negative (Cancel) button. */
		public Builder b(final DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public android.app.AlertDialog b()
		{
			return builder.create();
		}
	}
}
