package com.mivorio.dev691213.app840548;

final class Audio556376$17
implements TrackInfoListener {

    final Audio556376 activity;
    final AudioItem item;
    Audio556376$17(Audio556376 audio556376, AudioItem audioitem) {
        activity = audio556376;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo results) {
        activity.removeDialog(3);
        Audio556376.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (results != null) {
            activity.trackInfoArtist = results.artist;
            activity.trackInfoAlbum = results.album;
            activity.trackInfoYear = results.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since only the title and description come
        // from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio556376.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio556376.access$5500(activity);
        activity.showDialog(2);
    }
}
