package com.mivorio.dev691213.app840548;

/**
 * Fills in the track info fields from a lookup result and shows dialog 2. A null result leaves the
 * album, artist and genre blank.
 */
final class Audio556365$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio556365 activity;

    Audio556365$17(Audio556365 componentactivity, AudioItem audioitem) {
        activity = componentactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown, and the lookup is stopped so it cannot call
        // back again.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoGenre = trackinfo.genre;
        } else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDetails = item.details;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
