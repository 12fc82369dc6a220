package com.mivorio.dev691213.app840548;

/**
 * Tags read from an audio file; a field is null when the file has no such tag.
 */
final class TrackInfo
{
	String title;
	String artist;
	String album;
	String year;
}
