/*
 * Opens dialog 2 with track info built only from the item's own title and description, leaving
 * artist, album, year and the Shoutcast field empty. It first removes dialog 3 and clears the
 * owner's pending task and item, then resets the scroll position and sets showingTrackInfo before
 * showDialog.
 */
package com.mivorio.dev691213.app840548;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio556372 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio556372 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		showDefaultTrackInfo();
	}

	@SuppressWarnings("deprecation")
	private final void showDefaultTrackInfo()
	{
		this.owner.removeDialog(3);

		this.owner.pendingTask = null; this.owner.pendingItem = null;

		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;    
		this.owner.showDialog(2);
	}
}
