/*
 * Shows track info for one AudioItem in dialog 2 after closing dialog 3 and clearing the pending
 * task and item. Title and description always come from the item; artist, album and year come from
 * the TrackInfo, or are blank when it is null, and shoutcast is always blank. The scroll position
 * is reset to the top before the dialog opens.
 */
package com.mivorio.dev691213.app840548;

final class Audio556367TrackInfoListener implements TrackInfoListener {
    Audio556367TrackInfoListener(final Audio556367 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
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

    final Audio556367 audio;
    final AudioItem item;
}
