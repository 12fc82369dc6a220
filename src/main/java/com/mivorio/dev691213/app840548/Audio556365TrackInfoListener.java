package com.mivorio.dev691213.app840548;

/**
 * Fills in the track info fields from a lookup result and shows dialog 2. A null result leaves the
 * album, artist and year blank.
 */
final class Audio556365TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio556382 activity;

    Audio556365TrackInfoListener(Audio556382 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown, and the lookup is stopped so it cannot call
        // back again.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        // The title always comes from the item, even when tags were read.
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path whether or not tags were read.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position and flag are set before showDialog(2), so the dialog opens at the top
        // for this track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
