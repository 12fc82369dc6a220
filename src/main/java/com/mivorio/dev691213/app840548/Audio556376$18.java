package com.mivorio.dev691213.app840548;

final class Audio556376$18
implements Runnable {

    final Audio556376 activity;
    final AudioItem item;
    Audio556376$18(Audio556376 audio556376, AudioItem audioitem) {
        activity = audio556376;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio556376.access$5300(activity);
        Audio556376.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio556376.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
