package com.mivorio.dev691213.app840548;

// Listener callback for StreamMetadataTask
final class Audio556382$16 implements StreamMetadataTask.ItemListener {
    final Audio556382 outer;

    final AudioItem item;

    Audio556382$16(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onMetadataResult(String title, int metadataType) {
        // Only metadata types -3 and -1 update the title; every other type is ignored.
        if (metadataType == -3 ||
            metadataType == -1) {
            outer.metadataTitle = title;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo item) {
        // The stream info is passed on together with the AudioItem this listener was created for.
        outer.handleStreamInfo(this.item, item);
    }
}
