/*
 * Closes dialog 3 on the given Audio556352 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556379ErrorRunnable implements Runnable {
	final Audio556352 audio;

	Audio556379ErrorRunnable(final Audio556352 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
