/*
 * Closes dialog 3, clears the pending task and item, fills the track-info fields from the item
 * with artist, album, year and shoutcast blank, resets the scroll to the top and opens dialog 2,
 * matching what Audio556367TrackInfoListener does for a null TrackInfo.
 */
package com.mivorio.dev691213.app840548;

final class Audio556367ShowTrackRunnable implements Runnable {
    Audio556367ShowTrackRunnable(final Audio556367 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio556367 audio;
    final AudioItem item;
}
