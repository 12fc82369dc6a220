package com.mivorio.dev691213.app840548;

import android.widget.Toast;

/**
 * Holds only the activity, since the failure message is the same for every item.
 */
final class Audio556367ErrorRunnable implements Runnable {
    Audio556367ErrorRunnable(final Audio556367 audio) {
        super();
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and reports the failure with a long Toast.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio556367 audio;
}
