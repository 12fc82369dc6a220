package com.mivorio.dev691213.app840548;

final class Audio556367TrackInfoListener implements TrackInfoListener {
    Audio556367TrackInfoListener(final Audio556367 outer, final AudioItem item) {
        super();
        m$outer = outer;
        m$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens with the track details.
        m$outer.removeDialog(3);
        m$outer.pendingTask = null; m$outer.pendingItem = null;
        m$outer.trackInfoTitle = m$item.title;
        if (trackInfo != null) {
            m$outer.trackInfoArtist = trackInfo.artist;
            m$outer.trackInfoAlbum = trackInfo.album;
            m$outer.trackInfoYear = trackInfo.year;
        } else {
            m$outer.trackInfoArtist = "";
            m$outer.trackInfoAlbum = "";
            m$outer.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path.
        m$outer.trackInfoShoutcast = "";
        m$outer.trackInfoDescription = m$item.description;
        m$outer.trackInfoScrollY = 0;
        m$outer.showingTrackInfo = true;
        m$outer.showDialog(2);
    }

    final Audio556367 m$outer;
    final AudioItem m$item;
}
