package com.mivorio.dev691213.app840548;

// Listener callback for LiveStreamMetadataTask
final class Audio556382ResultListener implements LiveStreamMetadataTask.ResultListener {
    final Audio556382 outer;

    /**
     * Fixed per listener, so each result is shown against the item its request was made for.
     */
    final AudioItem item;

    Audio556382ResultListener(final Audio556382 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 record the stream as bad; every other code is ignored.
        if (errorCode == -3 ||
            errorCode == -1) {
            // Overwrites any earlier value.
            outer.lastBadHtml = uri;
        }
    }

    @Override
    public final void onResult(AudioData data) {
        // The stream info is passed on together with the AudioItem this listener was created for.
        outer.showTrackInfo(this.item, data);
    }
}
