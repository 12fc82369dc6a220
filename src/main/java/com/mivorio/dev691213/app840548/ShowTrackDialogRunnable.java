/*
 * Fills the activity's track-info fields from the item's title and description alone, blanks the
 * rest, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class ShowTrackDialogRunnable implements Runnable {
final Audio556372 activity;
final AudioItem item;
ShowTrackDialogRunnable(Audio556372 activity, AudioItem item)
{ this.activity = activity;
 this.item = item; }

@Override
public final void run()
{
    activity.removeDialog(3);
    // Clears the pending task and item before the result is shown.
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
}}
