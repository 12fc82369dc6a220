/*
 * Closes dialog 3 on the Audio556367 screen, then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556358ErrorRunnable implements Runnable {
    final Audio556367 audio;

    Audio556358ErrorRunnable(final Audio556367 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
