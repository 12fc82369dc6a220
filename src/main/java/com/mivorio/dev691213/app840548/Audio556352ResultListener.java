package com.mivorio.dev691213.app840548;

/**
 * Forwards stream metadata for one item to the owning activity.
 */
final class Audio556352ResultListener implements LiveStreamMetadataTask.ResultListener {

	Audio556352ResultListener(Audio556352 audio, final AudioItem pItem) {
		super();
		owner = audio;
		item = pItem;
	}
	
	@Override
	public final void onResult(final AudioData info) {
		// Passes the item captured at construction, not whatever item the activity holds when the
		// result arrives.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only errors -3 and -1 keep the failed stream URI, stored in lastBadHtml. Other
		// codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = uri;
		}
	}

	private final Audio556352 owner;
	private final AudioItem item;
}
