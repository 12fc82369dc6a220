package com.mivorio.dev691213.app840548;

final class LiveMetadataListener implements LiveStreamMetadataTask.ResultListener
{
	final Audio556368 owner;
	final AudioItem item;
	
	LiveMetadataListener(Audio556368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// keeps the response text when the task fails with result -3 or -1
	@Override
	public final void onMetadataRetrieveError(String html, int result)
	{
		if (result != -3 && result != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}	
	
	@Override
	public final void onMetadataRetrieved(AudioData newGroup)
	{
		Audio556368.showTrackInfo(this.owner, this.item, newGroup);
	}
}
