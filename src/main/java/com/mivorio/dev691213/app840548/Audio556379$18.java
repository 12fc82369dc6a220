package com.mivorio.dev691213.app840548;

final class Audio556379$18 implements Runnable {
	final Audio556379 audio;
	final AudioItem item;

	Audio556379$18(final Audio556379 what, final AudioItem item) {
		super();
		this.audio = what;
		this.item = item;
	}

	@Override 
	public final void run() {
		audio.removeDialog(3);
		audio.stopAudioIndicator();
		Audio556379.access$5500(audio);
		// Used when no track info is fetched: the track fields start empty and only the URL and
		// image come from the item.
		audio.trackUrl = this.item.url;
		// initialise all the track info to an empty string
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackDetails = "";
		audio.trackImage = this.item.image;
		audio.restartAudioIndicator();
		audio.streaming = true;
		audio.showDialog(2);
	}
}
