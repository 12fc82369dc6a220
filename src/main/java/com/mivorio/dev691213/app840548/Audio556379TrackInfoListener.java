/*
 * Takes the track info for one item and loads it into Audio556352. It closes dialog 3 and clears
 * the pending task and item. Title, artist and album come from the info, or are empty strings when
 * the info is null. Year and shoutcast are blanked, the description comes from the item, and the
 * scroll position is reset before dialog 2 opens.
 */
package com.mivorio.dev691213.app840548;

final class Audio556379TrackInfoListener implements TrackInfoListener {
    final Audio556352 audio;
	final AudioItem item;

    Audio556379TrackInfoListener(final Audio556352 audio, final AudioItem item) {
		super();
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackYear = "";
        // copy the track info once it's available
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackShoutcast = ""; // reset any old value that may be floating around
        audio.trackDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
