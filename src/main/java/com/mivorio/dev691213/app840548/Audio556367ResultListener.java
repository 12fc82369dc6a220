/*
 * Forwards a live-stream metadata result for one AudioItem to Audio556367's showTrackInfo; on
 * error codes -3 or -1 it stores the source string in lastBadHtml, and all other error codes are
 * ignored.
 */
package com.mivorio.dev691213.app840548;

final class Audio556367ResultListener implements LiveStreamMetadataTask.ResultListener {
    Audio556367ResultListener(final Audio556367 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioData data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(final String src, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = src;
        }
    }

    final Audio556367 audio;
    final AudioItem item;
}
