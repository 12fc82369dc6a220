package com.mivorio.dev691213.app840548;

/**
 * Receives track info for one item and opens the track info dialog in place of the progress
 * dialog.
 */
final class Audio556352TrackInfoListener implements TrackInfoListener {

	Audio556352TrackInfoListener(final Audio556352 audio, final AudioItem pItem) {
		super();
		owner = audio;
		item = pItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		// track info progress dialog
		owner.removeDialog(3);
		
		// Cleared first, so the activity no longer records a lookup in progress for this item.
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		
		// The title always comes from the item, never from the tags.
		owner.trackTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// the previous track do not carry over.
		if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
		} else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
		}
		// Blanked on this path even when tags were read.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The saved scroll position is reset before the dialog is flagged and shown with the new fields.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// track info dialog
		owner.showDialog(2);
	}
	
	private final Audio556352 owner;
	private final AudioItem item;
}
