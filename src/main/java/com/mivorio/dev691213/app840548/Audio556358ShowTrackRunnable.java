package com.mivorio.dev691213.app840548;

/**
 * Shows the track-info dialog using only the item's own title and description.
 */
final class Audio556358ShowTrackRunnable implements Runnable {
    final Audio556367 audio;
    final AudioItem item;

    Audio556358ShowTrackRunnable(final Audio556367 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        this.audio.pendingTask = null; this.audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // Artist, year, album and extra are always cleared here, so no values from an earlier
        // track carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        // The ready flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
