package com.mivorio.dev691213.app840548;

/**
 * Shows the track info dialog with just the item's title and description, clearing every tag field.
 */
final class ItemResetRunnable implements Runnable {
    final AudioItem item;
    final Audio556367 audio;

    ItemResetRunnable(Audio556367 audioactivity, AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
