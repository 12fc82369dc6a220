package com.mivorio.dev691213.app840548;

final class Audio556375TrackInfoListener implements TrackInfoListener {
    final com.mivorio.dev691213.app840548.Audio556367 this$0;
    final com.mivorio.dev691213.app840548.AudioItem val$item;

    Audio556375TrackInfoListener(com.mivorio.dev691213.app840548.Audio556367 audio, com.mivorio.dev691213.app840548.AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before the track info is shown in dialog 2.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, the artist, album and year are cleared, so values from an earlier
        // track are not shown.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared in this path, even when track info is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown.
        this$0.showDialog(2);
    }
}
