package com.mivorio.dev691213.app840548;

final class Audio556367ShowTrackRunnable implements Runnable {
    Audio556367ShowTrackRunnable(final Audio556367 outer, final AudioItem item) {
        super();
        m$outer = outer;
        m$item = item;
    }

    /**
     * Fallback that shows only the item's own title and description, with all metadata fields
     * cleared.
     */
    @Override
    public final void run() {
        m$outer.removeDialog(3);
        m$outer.pendingTask = null; m$outer.pendingItem = null;
        m$outer.trackInfoTitle = m$item.title;
        m$outer.trackInfoArtist = "";
        m$outer.trackInfoAlbum = "";
        m$outer.trackInfoYear = "";
        m$outer.trackInfoShoutcast = "";
        m$outer.trackInfoDescription = m$item.description;
        m$outer.trackInfoScrollY = 0;
        // The flag is set before showDialog so the dialog setup can read it.
        m$outer.showingTrackInfo = true;
        m$outer.showDialog(2);
    }

    final Audio556367 m$outer;
    final AudioItem m$item;
}
