package com.mivorio.dev691213.app840548;

/**
 * Shows the track-info dialog using only the item's own title and URL.
 */
final class Audio556354ShowTrackRunnable implements Runnable {
    final Audio556354 audio;
    final AudioItem item;

    Audio556354ShowTrackRunnable(final Audio556354 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556354.access$5300(this.audio);
        Audio556354.access$5500(this.audio);
        audio.infoItemTitle = this.item.title;
        // Artist, title, album and extra are always cleared here, so no values from an earlier
        // track carry over.
        audio.infoArtist = "";
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.infoUrl = this.item.url;
        Audio556354.access$5100(audio);
        // The ready flag is set before dialog 2 is shown.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
