/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track information could
 * not be fetched.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556365ErrorRunnable implements Runnable {
    final Audio556382 activity;

    Audio556365ErrorRunnable(Audio556382 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
