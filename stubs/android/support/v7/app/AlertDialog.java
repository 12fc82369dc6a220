// Stand-in for the support library's android.support.v7.app.AlertDialog: only its Builder, with the
// methods the screens call, wrapping the framework AlertDialog.Builder; create() gives the framework
// dialog.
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

		/** A cancelable dialog lets the cancel listener set after it fire; the screens make it so. */
		public Builder setCancelable(final boolean cancelable)
		{
			builder.setCancelable(cancelable);
			return this;
		}

		/** Sets the content view. */
		public Builder setView(final View view)
		{
			builder.setView(view);
			return this;
		}

		/** Sets the positive button. */
		public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** Sets the message. */
		public Builder setMessage(final CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** Sets the negative button. */
		public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public android.app.AlertDialog create()
		{
			return builder.create();
		}
	}
}
