/*
 * Closes dialog 3, clears the pending task and item, and fills the track-info fields from the
 * item's title and description, with artist, album, year and shoutcast set empty. It then resets
 * the scroll to 0, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class Audio556375ShowTrackRunnable implements Runnable {
    final Audio556367 audio;
    final AudioItem item;

    Audio556375ShowTrackRunnable(Audio556367 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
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
}
