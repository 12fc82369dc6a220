package com.mivorio.dev691213.app840548;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{

    TrackInfoErrorRunnable(Audio556380 audio556380activity)
    {
        audio = audio556380activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio556380 audio;
}
