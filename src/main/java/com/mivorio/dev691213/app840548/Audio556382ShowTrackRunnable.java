package com.mivorio.dev691213.app840548;

// Proceeds without track info.
final class Audio556382ShowTrackRunnable implements Runnable {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382ShowTrackRunnable(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }


    @Override
    public final void run() {
        // Fallback that sets the same state as Audio556382TrackInfoListener with all track fields empty.
        outer.removeDialog(3);

        // Cleared before the fields are set, so no lookup stays recorded as pending.
        outer.trackInfoTask = null; outer.trackInfoItem = null;

        outer.trackInfoDescription = item.description;
        // The chained assignment sets all four fields to the same empty string.
        outer.trackInfoYear =
        outer.trackInfoArtist =
        outer.trackInfoAlbum =
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
