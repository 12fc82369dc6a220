package com.mivorio.dev691213.app840548;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio556368 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio556368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		_ShowDefaultTrackInfo();
	}

	@SuppressWarnings("deprecation")
	private final void _ShowDefaultTrackInfo()
	{
		this.owner.removeDialog(3);

		Audio556368.resetTrackInfo(this.owner);
		Audio556368.prepareTrackInfoDialog(this.owner);

		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		Audio556368.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;    
		this.owner.showDialog(2);
	}
}
