package com.mivorio.dev691213.app840548;

// Listener callback for LiveStreamMetadataTask
final class Audio556382ResultListener implements LiveStreamMetadataTask.ResultListener {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382ResultListener(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onError(String title, int metadataType) {
        // Only metadata types -3 and -1 record the stream as bad; every other type is ignored.
        if (metadataType == -3 ||
            metadataType == -1) {
            outer.lastBadHtml = title;
        }
    }

    @Override
    public final void onResult(AudioData item) {
        // The stream info is passed on together with the AudioItem this listener was created for.
        outer.showTrackInfo(this.item, item);
    }
}
