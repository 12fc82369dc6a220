/*
 * Runnable that closes the owner's dialog 3 and fills the owner's track fields from the item's
 * title and description. Artist, album, year and shoutcast are left blank. It resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev691213.app840548;

final class Audio556352ShowTrackRunnable implements Runnable {

	Audio556352ShowTrackRunnable(Audio556352 audio, final AudioItem pItem) {
		super();
		owner = audio;
		item = pItem;
	}
	
	@Override
    public final void run() {
		// track info progress dialog
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// track info dialog
		owner.showDialog(2);
	}
	
	private final Audio556352 owner;
	private final AudioItem item;
}
