/*
 * Fills the owner's track-info fields from a TrackInfo result and opens dialog 2, after removing
 * dialog 3 and clearing the owner's pending task and item. Title and description always come from
 * the AudioItem, while artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev691213.app840548;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio556372 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio556372 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		setTrackInfoAndShow(track);
	}

	@SuppressWarnings("deprecation")
	private final void setTrackInfoAndShow(TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		this.owner.pendingTask = null; this.owner.pendingItem = null;

		this.owner.trackInfoTitle = item.title;

		// A null TrackInfo gives empty artist, album and year, the same values
		// TrackInfoFallbackRunnable uses, so the dialog still opens.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always empty on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}
}
