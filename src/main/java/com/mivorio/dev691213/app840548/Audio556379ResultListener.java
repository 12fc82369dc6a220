/*
 * Forwards the metadata result for one item to Audio556352.showTrackInfo. On error it stores the
 * failing uri in lastBadHtml, but only for codes -1 and -3.
 */
package com.mivorio.dev691213.app840548;

final class Audio556379ResultListener implements LiveStreamMetadataTask.ResultListener {
	final Audio556352 audio;
	final AudioItem item;

	Audio556379ResultListener(final Audio556352 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioData info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String uri, final int errorCode) {
		// only error codes -3 and -1 are recorded
		switch (errorCode) {
		// Other codes leave lastBadHtml unchanged.
		case -3:
		case -1:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
