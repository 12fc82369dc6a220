package com.mivorio.dev691213.app840548;

final class Audio556375ResultListener implements LiveStreamMetadataTask.ResultListener {
    final com.mivorio.dev691213.app840548.Audio556367 this$0;
    final com.mivorio.dev691213.app840548.AudioItem val$item;

    Audio556375ResultListener(com.mivorio.dev691213.app840548.Audio556367 audio, com.mivorio.dev691213.app840548.AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(AudioData data)
    {
        // The result is handed to the outer activity together with the item that was captured when
        // the request was made.
        this$0.showTrackInfo(val$item, data);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            // Only error codes -3 and -1 keep the returned HTML; any other error is dropped
            // without action.
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                return;
        	default:
        }
    }
}
