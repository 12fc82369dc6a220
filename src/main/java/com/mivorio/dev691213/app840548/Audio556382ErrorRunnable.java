package com.mivorio.dev691213.app840548;

import android.widget.Toast;

/**
 * Holds only the activity, since the message is the same for every item.
 */
final class Audio556382ErrorRunnable implements Runnable {
    final Audio556382 outer;

    Audio556382ErrorRunnable(final Audio556382 outer) {
        this.outer = outer;
    }

    /**
     * Inform the user that the track info could not be retrieved.
     */
    @Override
    public final void run() {
        // Only removes dialog 3 and shows the toast. No playback state is changed.
        outer.removeDialog(3);
        Toast.makeText(outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
