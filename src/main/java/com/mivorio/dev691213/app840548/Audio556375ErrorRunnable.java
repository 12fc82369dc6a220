package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class Audio556375ErrorRunnable implements Runnable {
    final com.mivorio.dev691213.app840548.Audio556367 this$0;

    Audio556375ErrorRunnable(com.mivorio.dev691213.app840548.Audio556367 audio) {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
