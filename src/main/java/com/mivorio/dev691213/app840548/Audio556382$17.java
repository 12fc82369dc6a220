package com.mivorio.dev691213.app840548;

final class Audio556382$17 implements TrackInfoCallback {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382$17(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and pending tasks are cancelled before the new track state is set,
        // so a late result from an older task cannot overwrite it.
        outer.removeDialog(3);

        outer.cancelPendingTasks();

        outer.playUrl = item.url;

        if (trackInfo != null) {
            outer.trackTitle = trackInfo.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
        } else {
            // When there is no track info, the fields are set to empty strings rather than null,
            // so later code can use them without null checks.
            outer.trackTitle =
                outer.trackArtist =
                outer.trackAlbum = "";
        }

        outer.trackGenre = "";
        outer.itemTitle = item.title;

        outer.updateTrackInfo();
        outer.playRequested = true;
        // Playback is stopped after playRequested is set, and then dialog 2 is shown.
        outer.stopPlayback();
        outer.showDialog(2);
    }
}
