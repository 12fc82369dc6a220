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
    public final void onError(String uri, int errorCode) {
		// Only status codes -3 and -1 record the stream as bad; other codes are ignored.
		if(errorCode == -3 || errorCode == -1)
		    audio.lastBadHtml = uri;
    }
}
