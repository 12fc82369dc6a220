package com.mivorio.dev691213.app840548;

/**
 * Fills the activity's track info fields from the fetched tags, then opens dialog 2 after removing
 * dialog 3.
 */
final class ItemInfoCallback
    implements TrackInfoCallback
{

	final AudioItem item;
	final Audio556380 audio;
	

	ItemInfoCallback(Audio556380 audioactivity, AudioItem audioitem) {
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio556380.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if(trackinfo != null) {
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoGenre = trackinfo.genre;
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoLocation = item.location;
		Audio556380.access$5100(audio);
		audio.showTrackInfo = true;
		Audio556380.access$5500(audio);
		audio.showDialog(2);
	}
}
