/*
 * Opens the track-info dialog using only the item's own title and description. It dismisses dialog
 * 3, clears the activity's pending task and item, blanks the artist, album, year and shoutcast
 * fields, resets the scroll to the top, and then shows dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class Audio556376ShowTrackRunnable
implements Runnable {

    final Audio556367 activity;
    final AudioItem item;
    Audio556376ShowTrackRunnable(Audio556367 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
