package com.mivorio.dev691213.app840548;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio556368 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio556368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo track)
	{
		_SetTrackInfoAndShow(track);
	}

	@SuppressWarnings("deprecation")
	private final void _SetTrackInfoAndShow(TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		Audio556368.resetTrackInfo(this.owner);

		this.owner.trackInfoTitle = item.title;

		// With no track info, artist, album and year become empty strings rather than keeping
		// older values.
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
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		Audio556368.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;

		Audio556368.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
