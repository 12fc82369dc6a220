/*
 * Connects a live stream metadata lookup to the activity: a result goes to showTrackInfo with the
 * item captured at construction, while selected error codes store the failing uri in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev691213.app840548;

final class Audio556365ResultListener implements LiveStreamMetadataTask.ResultListener {
    final AudioItem item;
    final Audio556382 activity;

    Audio556365ResultListener(Audio556382 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioData streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only status codes -1 and -3 record the stream as bad; every other code is ignored.
        switch (errorCode) {
        default:
            return;

        case -1:
        case -3:
            activity.lastBadHtml = uri;
            break;
        }
    }
}
