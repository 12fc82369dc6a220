/*
 * Shows the info dialog for an item without a lookup: clears the pending task and item, takes
 * title and description from the item, blanks every other field and resets the scroll before
 * showing dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class ShowItemInfoRunnable implements Runnable {
    final Audio556367 audio;
    final AudioItem item;

    ShowItemInfoRunnable(Audio556367 audio, AudioItem item) {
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
}
