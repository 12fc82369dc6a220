package com.mivorio.dev691213.app840548;

// Proceeds without track info.
final class Audio556382$18 implements Runnable {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382$18(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }


    @Override
    public final void run() {
        // Fallback that sets the same state as $17 with all track fields empty. Unlike $17, it
        // stops playback before setting playUrl.
        outer.removeDialog(3);

        outer.cancelPendingTasks();
        outer.stopPlayback();

        outer.playUrl = item.url;
        outer.trackTitle =
        outer.trackArtist =
        outer.trackAlbum =
        outer.trackGenre = "";
        outer.itemTitle = item.title;

        outer.updateTrackInfo();
        outer.playRequested = true;
        outer.showDialog(2);
    }
}
