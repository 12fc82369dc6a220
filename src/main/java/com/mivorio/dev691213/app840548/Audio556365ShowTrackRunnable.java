/*
 * Shows track details for an item without a lookup result: it closes dialog 3, fills the
 * activity's track info fields, then opens dialog 2.
 */
package com.mivorio.dev691213.app840548;

/**
 * Shows dialog 2 with only the title and description, leaving the album, artist, year and Shoutcast
 * blank.
 */
final class Audio556365ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio556382 activity;

    Audio556365ShowTrackRunnable(Audio556382 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both pending-lookup fields are cleared before the fields are filled, and the scroll
        // offset is reset to 0 so that dialog 2 opens at its top.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
