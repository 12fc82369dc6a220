package com.mivorio.dev691213.app840548;

final class Audio556376ResultListener
implements LiveStreamMetadataTask.ResultListener {

    final Audio556367 activity;
    final AudioItem item;
    Audio556376ResultListener(Audio556367 audio556376, AudioItem audioitem) {
        activity = audio556376;
        item = audioitem;
    }

    /**
     * Only response codes -3 and -1 keep the returned content as the activity's last HTML; every
     * other code is ignored.
     */
    @Override
    public final void onError(String content, int responseCode) {
        if (responseCode == -3) {
            activity.lastBadHtml = content;
        }
        else if (responseCode == -1) {
            activity.lastBadHtml = content;
        }
    }

    @Override
    public final void onResult(AudioData data) {
        activity.showTrackInfo(item, data);
    }
}
