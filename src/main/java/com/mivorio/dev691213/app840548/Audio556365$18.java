package com.mivorio.dev691213.app840548;

/**
 * Shows dialog 2 with only the title and details, leaving the album, artist, genre and comment
 * blank.
 */
final class Audio556365$18 implements Runnable {
    final AudioItem item;
    final Audio556365 activity;

    Audio556365$18(Audio556365 componentactivity, AudioItem audioitem) {
        activity = componentactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.refreshViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDetails = item.details;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
