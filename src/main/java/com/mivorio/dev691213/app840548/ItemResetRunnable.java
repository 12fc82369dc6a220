package com.mivorio.dev691213.app840548;

/**
 * Shows the track info dialog with just the item's title and location, clearing every tag field.
 */
final class ItemResetRunnable implements Runnable {
    final AudioItem item;
    final Audio556380 audio;

    ItemResetRunnable(Audio556380 audioactivity, AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556380.access$5300(audio);
        Audio556380.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        Audio556380.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
