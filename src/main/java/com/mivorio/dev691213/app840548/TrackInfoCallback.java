/*
 * Fills the activity's track-info fields when the callback fires. Artist, album and year come from
 * the TrackInfo, or are blanked when it is null, and then dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class TrackInfoCallback implements TrackInfoListener {
final Audio556372 activity;
final AudioItem item;
TrackInfoCallback(Audio556372 activity, AudioItem item)
{ this.activity = activity;
 this.item = item; }

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
    activity.removeDialog(3);
    activity.pendingTask = null; activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if(trackInfo != null)
    {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    } else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    // The shoutcast text is always blank here, while title and description always come from the
    // item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}}
