package com.mivorio.dev691213.app840548;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file; a field is null when the file has no such tag.
 */
final class TrackInfo
{
	String title;
	String artist;
	String album;
	String year;

	/**
	 * The tags of the retriever's data source.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		// extractMetadata gives null for a key the source lacks, so any field may be null.
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year stays the tag's raw text.
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
