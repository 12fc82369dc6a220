package com.mivorio.dev691213.app840548;

/**
 * Passes stream metadata results from LiveStreamMetadataTask back to the activity for one audio
 * item.
 */
final class ItemCallbackListener implements LiveStreamMetadataTask.ResultListener {
    final AudioItem item;
    final Audio556380 audio;

    ItemCallbackListener(Audio556380 audioactivity, AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioData audiodata) {
	    Audio556380.access$3300(audio, item, audiodata);
    }

    @Override
    public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 update the stream status message; other codes are ignored.
		if(i == -3 || i == -1)
		    audio.streamStatusMessage = s;
    }
}
