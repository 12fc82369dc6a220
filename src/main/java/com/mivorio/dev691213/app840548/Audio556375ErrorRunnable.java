/*
 * Closes dialog 3 on the given Audio556367 and shows a long toast saying track info could not be
 * fetched; it uses that object as the Context.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556375ErrorRunnable implements Runnable {
    final Audio556367 audio;

    Audio556375ErrorRunnable(Audio556367 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
