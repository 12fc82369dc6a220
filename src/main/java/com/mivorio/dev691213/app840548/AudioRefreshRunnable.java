package com.mivorio.dev691213.app840548;

/**
 * Shows dialog 2 with only the item title and description, clearing the tag fields, after removing
 * dialog 3.
 */
final class AudioRefreshRunnable implements Runnable {
    final Audio556361 audio;
    final AudioItem item;

    AudioRefreshRunnable(Audio556361 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556361.access$5300(audio);
        Audio556361.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio556361.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
