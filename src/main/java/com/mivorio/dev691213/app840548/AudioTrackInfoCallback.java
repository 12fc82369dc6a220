/*
 * Receives track info for one AudioItem, clears audio's pending task and item, fills audio's
 * track-info fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class AudioTrackInfoCallback implements TrackInfoListener {
    final Audio556367 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio556367 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
