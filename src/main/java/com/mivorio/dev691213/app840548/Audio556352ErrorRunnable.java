/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556352ErrorRunnable implements Runnable {

	Audio556352ErrorRunnable(Audio556352 audio) {
		super();
		owner = audio;
	}
	
	@Override
    public final void run() {
		// track info progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio556352 owner;
}
