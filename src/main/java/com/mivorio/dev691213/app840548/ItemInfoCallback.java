/*
 * Handles a track-info result for one audio item. It closes dialog 3, clears the activity's
 * pending task and item, and fills the activity's track info fields from the item and tags, using
 * empty strings when no TrackInfo arrives. It then shows dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class ItemInfoCallback
    implements TrackInfoListener
{

	final AudioItem item;
	final Audio556367 audio;
	

	ItemInfoCallback(Audio556367 audioactivity, AudioItem audioitem) {
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.pendingTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if(trackinfo != null) {
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
