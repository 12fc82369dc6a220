package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556367ErrorRunnable implements Runnable {
    Audio556367ErrorRunnable(final Audio556367 outer) {
        super();
        m$outer = outer;
    }

    /**
     * Closes dialog 3 and reports the failure with a long Toast, since 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        m$outer.removeDialog(3);
        Toast.makeText(m$outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio556367 m$outer;
}
