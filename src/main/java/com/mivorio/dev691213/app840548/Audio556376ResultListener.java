package com.mivorio.dev691213.app840548;

/**
 * Relays stream metadata for one item to an Audio556367 activity.
 */
final class Audio556376ResultListener
implements LiveStreamMetadataTask.ResultListener {

    final Audio556367 activity;
    final AudioItem item;
    Audio556376ResultListener(Audio556367 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    /**
     * Only error codes -3 and -1 keep the stream URI as the activity's last bad HTML; every other
     * code is ignored.
     */
    @Override
    public final void onError(String uri, int errorCode) {
        if (errorCode == -3) {
            activity.lastBadHtml = uri;
        }
        else if (errorCode == -1) {
            activity.lastBadHtml = uri;
        }
    }

    @Override
    public final void onResult(AudioData data) {
        // Passes the item captured at construction, not the activity's current one.
        activity.showTrackInfo(item, data);
    }
}
