package com.mivorio.dev691213.app840548;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with its current index, repeat and shuffle modes and header. Lists are made by a
 * PlaylistExpander (from a screen's string arrays, or by a manager that also expands podcast feeds) or read from
 * the app's files by a PlaylistLoader.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * MANUAL: a user's next; AUTOMATIC: AudioService at the end of a track.
	 */
	public enum AdvanceType
	{
		MANUAL, AUTOMATIC
	}

	/**
	 * How a list was made; AUTOMATIC means built from the resource arrays.
	 */
	public enum PlaylistCreationMode
	{
		AUTOMATIC
	}

	/**
	 * The owning screen's class name.
	 */
	public String id;
	public String title;
	/**
	 * The asset sub-folder of the ASSET items; null or empty means the asset root.
	 */
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Never null.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current item; any other value is an index into items.
	 */
	private int currentIndex = -1;
	/**
	 * The shuffled play order, a permutation of the item indexes.
	 */
	private int[] order;

	private Playlist()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int i)
	{
		// Out of range gives null instead of throwing.
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i)
	{
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Values outside -1..size-1 are ignored.
	 */
	public void setCurrentIndex(int i)
	{
		if (i == -1 || isValidIndex(i))
			currentIndex = i;
	}

	public boolean isCurrentIndex(int i)
	{
		// -1 never counts as current, even when nothing is selected.
		return i != -1 && i == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getUri(int i)
	{
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Compared with isSameAs; the first match wins.
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Null uris are skipped, so a null argument finds nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * One step back in play order. From -1 it goes to the first entry; from the first entry it wraps to the last
	 * with ALL_TRACKS and stays otherwise.
	 */
	public void previous()
	{
		if (items.isEmpty())
			return;
		// In SHUFFLE mode this steps through the shuffled order, not the rows.
		int[] play = playOrder();
		int position = positionOf(play, currentIndex);
		if (position == -1)
			position = 0;
		else if (position > 0)
			position--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			position = play.length - 1;
		currentIndex = play[position];
	}

	/**
	 * One step forward in play order. MANUAL wraps to the first entry with ALL_TRACKS and stays on the last
	 * otherwise. AUTOMATIC keeps the index with ONE_TRACK; after the last entry ALL_TRACKS wraps and OFF sets -1.
	 */
	public void next(AdvanceType t)
	{
		if (items.isEmpty())
			return;
		// AUTOMATIC with ONE_TRACK replays the same track.
		if (t == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return;
		int[] play = playOrder();
		int position = positionOf(play, currentIndex);
		// With no current item positionOf gives -1, so the next entry is play[0].
		if (position < play.length - 1)
			currentIndex = play[position + 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = play[0];
		else if (t == AdvanceType.AUTOMATIC)
			currentIndex = -1;
	}

	/**
	 * A new random play order with the current item first, so that it keeps playing. The rows keep their order.
	 */
	public void shuffle()
	{
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			// The current row is held out so it can go first; with -1 every row goes into rest.
			if (i != currentIndex)
				rest.add(i);
		}
		Collections.shuffle(rest);
		// Example: four rows with current 2 can give [2, 0, 3, 1].
		order = new int[items.size()];
		int n = 0;
		if (isValidIndex(currentIndex))
			order[n++] = currentIndex;
		for (int i : rest)
			order[n++] = i;
	}

	/**
	 * True when both lists share the shuffle: the same object, or equal play orders.
	 */
	public boolean hasSameShuffle(Playlist o)
	{
		// Two unshuffled lists (order null) never match unless they are the same object.
		return o == this || (o != null && order != null && o.order != null && Arrays.equals(order, o.order));
	}

	/**
	 * The same logical list (same id), even as another object.
	 */
	public boolean isSamePlaylist(Playlist o)
	{
		// A null id never matches, not even this list itself.
		return o != null && id != null && id.equals(o.id);
	}

	/**
	 * The same object.
	 */
	public boolean matches(Object o)
	{
		return o == this;
	}

	/**
	 * True when any entry of the types array names a podcast, which the manager expands. Note the order: types
	 * first, then files.
	 */
	public static boolean isExpandable(Context ctx, int typesRes, int filesRes)
	{
		// 0 is never a valid resource id, so either means no array.
		if (typesRes == 0 || filesRes == 0)
			return false;
		try
		{
			String[] types = ctx.getResources().getStringArray(typesRes);
			String[] files = ctx.getResources().getStringArray(filesRes);
			for (int i = 0; i < types.length && i < files.length; i++)
			{
				// Only up to the shorter array; the type word is compared trimmed and ignoring
				// case.
				if ("podcast".equalsIgnoreCase(types[i].trim()))
					return true;
			}
		}
		catch (Resources.NotFoundException e)
		{
		}
		// A missing array also counts as not expandable.
		return false;
	}

	/**
	 * Called before the service's list is compared with a new one. No list data is kept statically, so there is
	 * nothing to clear.
	 */
	public static void prepareSync()
	{
	}

	private int[] playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// Reshuffled when there is no order yet or the item count changed, so the order stays
			// a permutation of the current rows.
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		// SEQUENTIAL plays rows 0..n-1, built fresh on every call.
		int[] play = new int[items.size()];
		for (int i = 0; i < play.length; i++)
			play[i] = i;
		return play;
	}

	private static int positionOf(int[] play, int index)
	{
		for (int i = 0; i < play.length; i++)
		{
			if (play[i] == index)
				return i;
		}
		return -1;
	}

	private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i)
	{
		// Missing titles and descriptions become "", but files and types must have entry i;
		// "podcast " becomes PODCAST, and an unknown word throws IllegalArgumentException.
		return new AudioItem(files[i], titles != null && i < titles.length ? titles[i] : "",
				descriptions != null && i < descriptions.length ? descriptions[i] : "",
				AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.ROOT)));
	}

	/**
	 * Builds a list: in place from a screen's string arrays, or, for a manager, by expanding the arrays with the
	 * episodes of their podcast feeds.
	 */
	public static class PlaylistExpander
	{
		public String path;
		public PlaylistCreationMode creationMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;

		/**
		 * Volatile so a cancel() from another thread is seen by a running expand.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context ctx)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.ownerClassName = id;
			this.title = title;
		}

		/**
		 * Adds one entry per files entry of the four string arrays. No network.
		 */
		public PlaylistExpander fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = ctx.getResources();
			// All four arrays must exist; titles and descriptions may be shorter than files, types
			// may not.
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
				items.add(newItem(files, titles, descriptions, types, i));
			return this;
		}

		/**
		 * Adds the entries of the arrays, each podcast entry replaced by the episodes of its feed. Runs on the
		 * caller's thread; a fetch or parse error or an unknown type word gives FAILED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancelled expander stays cancelled and adds nothing.
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			try
			{
				for (int i = 0; i < files.length; i++)
				{
					// Cancellation is checked between entries and between feed items; entries
					// already added are kept.
					if (isCancelled())
						return this;
					AudioItem item = newItem(files, titles, descriptions, types, i);
					if (item.type == AudioItem.TrackType.PODCAST)
						addEpisodes(item);
					else
						items.add(item);
				}
			}
			catch (IOException | XmlPullParserException | RuntimeException e)
			{
				// Unknown type words and a types array shorter than files also end here.
				e.printStackTrace();
				// Cancellation wins over failure, so a cancelled run never reports FAILED.
				if (!isCancelled())
					state = PlaylistLoader.LoaderState.FAILED;
				return this;
			}
			if (!isCancelled())
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/**
		 * Reads the RSS 2.0 feed at the item's uri: every item with an enclosure becomes a FILE track, and the
		 * channel fills the header fields still empty.
		 */
		private void addEpisodes(AudioItem feed) throws IOException, XmlPullParserException
		{
			URLConnection connection = new URL(feed.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				// Set to "image" inside the channel's image, so that block's url is taken as the
				// image and its link and description are not taken as the channel's.
				String parent = null;
				String episodeTitle = null, episodeDescription = null, episodeUrl = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					// Null for text events; every comparison puts the literal first.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG)
					{
						if ("item".equals(name))
						{
							if (isCancelled())
								return;
							inItem = true;
							// Cleared so fields of the previous item do not carry over.
							episodeTitle = episodeDescription = episodeUrl = null;
						}
						else if ("image".equals(name) && !inItem)
							parent = name;
						else if ("enclosure".equals(name) && inItem)
							episodeUrl = parser.getAttributeValue(null, "url");
						else if (inItem && "title".equals(name))
							episodeTitle = parser.nextText();
						else if (inItem && "description".equals(name))
							episodeDescription = parser.nextText();
						else if (!inItem && "image".equals(parent) && "url".equals(name))
						{
							// The first value wins; a header already set by the caller or an
							// earlier feed is kept.
							if (imageUrl == null)
								imageUrl = parser.nextText();
						}
						else if (!inItem && parent == null && "description".equals(name))
						{
							if (description == null)
								description = parser.nextText();
						}
						else if (!inItem && parent == null && "link".equals(name))
						{
							if (link == null)
								link = parser.nextText();
						}
						else if (!inItem && parent == null && ("itunes:author".equals(name) || "author".equals(name)))
						{
							if (author == null)
								author = parser.nextText();
						}
					}
					else if (event == XmlPullParser.END_TAG)
					{
						if ("item".equals(name))
						{
							inItem = false;
							// Items without an enclosure are skipped; an empty title or
							// description falls back to the feed entry's own.
							if (episodeUrl != null)
							{
								items.add(new AudioItem(episodeUrl, isEmpty(episodeTitle) ? feed.title : episodeTitle,
										isEmpty(episodeDescription) ? feed.description : episodeDescription,
										AudioItem.TrackType.FILE));
							}
						}
						else if ("image".equals(name))
							parent = null;
					}
				}
			}
			finally
			{
				// Closed on every path, including a cancel return from inside the loop.
				in.close();
			}
		}

		private static boolean isEmpty(String s)
		{
			return s == null || s.trim().isEmpty();
		}

		/**
		 * Null when the expansion FAILED; otherwise a new list with the entries, the header and the modes, its
		 * current index on the first entry.
		 */
		public Playlist build()
		{
			// Only FAILED gives null; PENDING (after fromResources) and CANCELLED still build from
			// the entries added so far.
			if (state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.title = title;
			playlist.folder = path;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.items.addAll(items);
			// With SHUFFLE the first entry is then placed first in the order.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads a list from, or writes one to, a JSON file in the app's files.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so a state change made on another thread is seen by a running load or save.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The save time read from the file (ms); 0 before load.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist p)
		{
			playlist = p;
		}

		/**
		 * Throws FileNotFoundException when the file is absent and any other I/O error as is; malformed content
		 * gives FAILED.
		 */
		public void load(Context ctx, String filename) throws IOException
		{
			setState(LoaderState.RUNNING);
			String text;
			// A missing file or read error leaves the state RUNNING.
			InputStream in = ctx.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					bytes.write(buffer, 0, n);
				// UTF-8, as written by save.
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
			try
			{
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.link = json.optString("link", null);
				// An unknown mode name throws IllegalArgumentException, which gives FAILED.
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				// "items", "uri", "type" and "timestamp" are required; a missing one gives FAILED.
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					item.genre = o.optString("genre", null);
					p.items.add(item);
				}
				// An out-of-range saved index is ignored and leaves -1, e.g. 5 with three items.
				p.setCurrentIndex(json.optInt("currentIndex", p.items.isEmpty() ? -1 : 0));
				timestamp = json.getLong("timestamp");
				// The list is replaced only on success, and getPlaylist hands it out only when
				// DONE.
				playlist = p;
				setState(LoaderState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoaderState.FAILED);
			}
		}

		/**
		 * The parsed list when the load is DONE, else null.
		 */
		public Playlist getPlaylist(Context ctx)
		{
			return state == LoaderState.DONE ? playlist : null;
		}

		/**
		 * Writes the list given to the constructor, stamped with the current time.
		 */
		public void save(Context ctx, String filename) throws IOException
		{
			setState(LoaderState.RUNNING);
			try
			{
				JSONObject json = new JSONObject();
				// Needs the list from the constructor. A null field is left out of the object, and
				// load reads a missing key back as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("timestamp", System.currentTimeMillis());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("type", item.type.name());
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("genre", item.genre);
					array.put(o);
				}
				json.put("items", array);
				// Opened only after the JSON is built, so a JSON error leaves the previous file as
				// it was; MODE_PRIVATE replaces its content.
				OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
			}
			catch (JSONException e)
			{
				// JSON errors surface as IOException and leave the state RUNNING.
				throw new IOException(e);
			}
			setState(LoaderState.DONE);
		}

		/**
		 * CANCELLED, once set, is kept.
		 */
		private void setState(LoaderState newState)
		{
			if (state != LoaderState.CANCELLED)
				state = newState;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}
}
