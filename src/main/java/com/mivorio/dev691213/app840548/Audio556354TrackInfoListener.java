package com.mivorio.dev691213.app840548;

/**
 * Fills the track-info fields of Audio556354 from a lookup result and then shows dialog 2.
 */
final class Audio556354TrackInfoListener implements TrackInfoListener {
    final Audio556354 audio;
    final AudioItem item;

    Audio556354TrackInfoListener(final Audio556354 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio556354.access$5300(this.audio);
        audio.infoItemTitle = this.item.title;
        // A null result still opens the dialog, with artist, title and album set to empty strings.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoTitle = trackInfo.title;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.infoUrl = this.item.url;
        Audio556354.access$5100(audio);
        // The ready flag is set only after every info field has been filled.
        audio.trackInfoReady = true;
        Audio556354.access$5500(this.audio);
        // Dialog 3 has already been removed above, so it is taken down before dialog 2 is shown.
        audio.showDialog(2);
    }
}
