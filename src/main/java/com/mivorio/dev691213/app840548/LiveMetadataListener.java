/*
 * Receives the outcome of a LiveStreamMetadataTask for one AudioItem: a result goes with that item
 * to the owner's showTrackInfo, and for result codes -3 and -1 the returned HTML is stored in
 * owner.lastBadHtml.
 */
package com.mivorio.dev691213.app840548;

final class LiveMetadataListener implements LiveStreamMetadataTask.ResultListener
{
	final Audio556372 owner;
	final AudioItem item;
	
	LiveMetadataListener(Audio556372 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// keeps the stream URI when the task fails with result -3 or -1
	@Override
	public final void onError(String html, int result)
	{
		// Other error codes are ignored and leave lastBadHtml unchanged.
		if (result != -3 && result != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}	
	
	@Override
	public final void onResult(AudioData data)
	{
		this.owner.showTrackInfo(this.item, data);
	}
}
