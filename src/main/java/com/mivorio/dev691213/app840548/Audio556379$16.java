package com.mivorio.dev691213.app840548;

final class Audio556379$16 implements StreamMetadataTask.ItemListener {
	final Audio556379 audio;
	final AudioItem item;

	Audio556379$16(final Audio556379 what, final AudioItem item) {
		super();
		this.audio = what;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		Audio556379.access$3300(this.audio, this.item, info);
	}

	@Override
	public final void onError(final String ID3_REFRESH_DESCRIPTION, final int NOT_FOUND_ERROR) {
		// only error codes -3 and -1 are recorded
		switch (NOT_FOUND_ERROR) {
		// Other codes leave metadataError unchanged.
		case -3:
		case -1:
			audio.metadataError = ID3_REFRESH_DESCRIPTION;
			break;
		}
	}
}
