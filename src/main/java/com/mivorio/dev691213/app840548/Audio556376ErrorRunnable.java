/*
 * Dismisses dialog 3 on the given activity and shows the unable_to_get_track_info string as a long
 * toast; being a Runnable, it can be posted to run later.
 */
package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556376ErrorRunnable
implements Runnable {

    final Audio556367 activity;
    Audio556376ErrorRunnable(Audio556367 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
