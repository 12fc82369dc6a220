package com.mivorio.dev691213.app840548;

final class Audio556376$16
implements LiveStreamMetadataTask.ResultListener {

    final Audio556376 activity;
    final AudioItem item;
    Audio556376$16(Audio556376 audio556376, AudioItem audioitem) {
        activity = audio556376;
        item = audioitem;
    }

    /**
     * Only response codes -3 and -1 keep the returned content as the activity's last HTML; every
     * other code is ignored.
     */
    @Override
    public final void onResponse(String content, int responseCode) {
        if (responseCode == -3) {
            activity.lastHtml = content;
        }
        else if (responseCode == -1) {
            activity.lastHtml = content;
        }
    }

    @Override
    public final void onMetadata(AudioData data) {
        Audio556376.access$3300(activity, item, data);
    }
}
