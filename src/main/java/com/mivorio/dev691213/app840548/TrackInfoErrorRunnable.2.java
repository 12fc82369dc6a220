package com.mivorio.dev691213.app840548;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
final Audio556372 activity;
TrackInfoErrorRunnable(Audio556372 activity)
{
    this.activity = activity;
}

@Override
public final void run()
{
    activity.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open over the
    // message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
}}
