/*
 * Receives the outcome of a LiveStreamMetadataTask for one AudioItem: a result is passed with that
 * item to audio.showTrackInfo, and an error may record the failing URI in audio.lastBadHtml.
 */
package com.mivorio.dev691213.app840548;

final class AudioResultListener implements LiveStreamMetadataTask.ResultListener {
    final Audio556367 audio;
    final AudioItem item;

    AudioResultListener(Audio556367 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioData result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int resultCode) {
        // Only result codes -3 and -1 record the URI; other errors are ignored.
        if ((resultCode == -3) || (resultCode == -1)) {
            audio.lastBadHtml = uri;
        }
    }
}
