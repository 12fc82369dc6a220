package com.mivorio.dev691213.app840548;

/**
 * Passes stream metadata callbacks for one audio item on to the activity.
 */
final class Audio556365$16 implements StreamMetadataTask.ItemListener {
    final AudioItem item;
    final Audio556365 activity;

    Audio556365$16(Audio556365 componentactivity, AudioItem audioitem) {
        activity = componentactivity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.handleStreamInfo(item, streaminfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -1 and -3 update the stream status text; every other code is ignored.
        switch (i) {
        default:
            return;

        case -1:
        case -3:
            activity.streamStatusText = s;
            break;
        }
    }
}
