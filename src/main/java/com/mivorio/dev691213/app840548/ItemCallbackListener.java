package com.mivorio.dev691213.app840548;

/**
 * Passes stream metadata results from LiveStreamMetadataTask back to the activity for one audio
 * item.
 */
final class ItemCallbackListener implements LiveStreamMetadataTask.ResultListener {
    final AudioItem item;
    final Audio556367 audio;

    ItemCallbackListener(Audio556367 audioactivity, AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioData audiodata) {
	    audio.showTrackInfo(item, audiodata);
    }

    @Override
    public final void onError(String s, int i) {
		// Only status codes -3 and -1 record the stream as bad; other codes are ignored.
		if(i == -3 || i == -1)
		    audio.lastBadHtml = s;
    }
}
