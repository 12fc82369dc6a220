package com.mivorio.dev691213.app840548;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio556361 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio556361 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio556361.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio556361.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio556361.access$5500(audio);
        audio.showDialog(2);
    }
}
