/*
 * Fills the activity's track-info fields from a TrackInfo result and opens dialog 2. It follows
 * the same steps as Audio556376ShowTrackRunnable but takes artist, album and year from the result,
 * after first dismissing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev691213.app840548;

final class Audio556376TrackInfoListener
implements TrackInfoListener {

    final Audio556367 activity;
    final AudioItem item;
    Audio556376TrackInfoListener(Audio556367 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
