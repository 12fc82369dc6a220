/*
 * Runnable that removes the owner activity's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string, using the deprecated managed-dialog API.
 */
package com.mivorio.dev691213.app840548;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Activity owner;
	TrackInfoErrorRunnable(Activity owner)
	{
		this.owner = owner;
	}
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
