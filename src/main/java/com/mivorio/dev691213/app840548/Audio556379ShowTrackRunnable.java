package com.mivorio.dev691213.app840548;

/**
 * Unlike Audio556352ShowTrackRunnable, this also blanks the title, so the description is the only
 * item field shown.
 */
final class Audio556379ShowTrackRunnable implements Runnable {
	final Audio556352 audio;
	final AudioItem item;

	Audio556379ShowTrackRunnable(final Audio556352 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override 
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		// Used when no track info is fetched: the track fields start empty and only the description
		// comes from the item.
		audio.trackYear = "";
		// initialise all the track info to an empty string
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackShoutcast = "";
		audio.trackDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
