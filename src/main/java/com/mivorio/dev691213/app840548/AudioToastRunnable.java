/*
 * Removes dialog 3 on audio and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
    final Audio556367 audio;

    AudioToastRunnable(Audio556367 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
