/*
 * Applies a track-info lookup result to outer: it removes dialog 3, clears the pending task and
 * item, and fills the track fields, using empty strings when trackInfo is null. It then opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev691213.app840548;

final class Audio556382TrackInfoListener implements TrackInfoListener {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382TrackInfoListener(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.trackInfoTask = null; outer.trackInfoItem = null;

        outer.trackInfoDescription = item.description;

        if (trackInfo != null) {
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoYear =
                outer.trackInfoArtist =
                outer.trackInfoAlbum = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
