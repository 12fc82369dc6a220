package com.mivorio.dev691213.app840548;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder or an http(s) URL, and is
 * also the cache key.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of entry, one per word of the track-types arrays (asset, file, stream, podcast).
	 */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	/**
	 * Never null.
	 */
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		// After construction the title and description are never null; uri, artist, album, year
		// and genre may be.
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type;
	}

	/**
	 * Stands in for "no current track": it matches no row.
	 */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isRemote()
	{
		return type != TrackType.ASSET;
	}

	public boolean isCacheable()
	{
		// Only FILE entries get download items; assets, streams and podcasts do not.
		return type == TrackType.FILE;
	}

	/**
	 * Same uri, title and type.
	 */
	public boolean isSameAs(AudioItem o)
	{
		// Description and the tag fields are ignored, so two items that differ only in these count
		// as the same.
		return o != null && equal(uri, o.uri) && equal(title, o.title) && type == o.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// This is false whenever a is null, even if b is null too.
		return a != null && a.isSameAs(b);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
		// The write order here must match the read order in createFromParcel.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// ASSET is only a placeholder until the real type is read last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			// valueOf throws IllegalArgumentException for a name the enum does not have.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
