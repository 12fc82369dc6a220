/*
 * Passes a metadata task's result and the stored item to audio.showTrackInfo. On error code -3 or
 * -1 it stores the returned HTML in audio.lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev691213.app840548;

final class Audio556375ResultListener implements LiveStreamMetadataTask.ResultListener {
    final Audio556367 audio;
    final AudioItem item;

    Audio556375ResultListener(Audio556367 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioData data)
    {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                return;
        	default:
        }
    }
}
