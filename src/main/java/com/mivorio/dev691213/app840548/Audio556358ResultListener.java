package com.mivorio.dev691213.app840548;

/**
 * Receives the outcome of a live-stream metadata lookup for one item and hands it back to the
 * owning Audio556367 screen.
 */
final class Audio556358ResultListener implements LiveStreamMetadataTask.ResultListener {
    final Audio556367 audio;
    final AudioItem item;

    Audio556358ResultListener(final Audio556367 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioData mostRecentAudioData) {
        this.audio.showTrackInfo(this.item, mostRecentAudioData);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the URI; any other code leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = uri;
        }
    }

}
