package com.mivorio.dev691213.app840548;

/**
 * Fills the track-info fields of Audio556367 from a lookup result and then shows dialog 2.
 */
final class Audio556354TrackInfoListener implements TrackInfoListener {
    final Audio556367 audio;
    final AudioItem item;

    Audio556354TrackInfoListener(final Audio556367 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        this.audio.pendingTask = null; this.audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, year and album set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        // The ready flag is set only after every info field has been filled.
        audio.showingTrackInfo = true;
        // Dialog 3 has already been removed above, so it is taken down before dialog 2 is shown.
        audio.showDialog(2);
    }
}
