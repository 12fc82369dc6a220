package com.mivorio.dev691213.app840548;

/**
 * Passes stream metadata callbacks for one audio item on to the activity.
 */
final class Audio556365ResultListener implements LiveStreamMetadataTask.ResultListener {
    final AudioItem item;
    final Audio556382 activity;

    Audio556365ResultListener(Audio556382 componentactivity, AudioItem audioitem) {
        activity = componentactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioData streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -1 and -3 record the stream as bad; every other code is ignored.
        switch (i) {
        default:
            return;

        case -1:
        case -3:
            activity.lastBadHtml = s;
            break;
        }
    }
}
