package com.mivorio.dev691213.app840548;

final class Audio556375ShowTrackRunnable implements Runnable {
    final com.mivorio.dev691213.app840548.Audio556367 this$0;
    final com.mivorio.dev691213.app840548.AudioItem val$item;

    Audio556375ShowTrackRunnable(com.mivorio.dev691213.app840548.Audio556367 audio, com.mivorio.dev691213.app840548.AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback used without a track info lookup: it shows only the item's own
        // title and description.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
