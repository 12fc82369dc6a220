/*
 * Takes the same steps as Audio556375ShowTrackRunnable, but fills artist, album and year from the
 * TrackInfo result. The title and description always come from the item, and shoutcast is always
 * empty. After closing dialog 3 and clearing the pending task and item, it resets the scroll, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class Audio556375TrackInfoListener implements TrackInfoListener {
    final Audio556367 audio;
    final AudioItem item;

    Audio556375TrackInfoListener(Audio556367 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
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
