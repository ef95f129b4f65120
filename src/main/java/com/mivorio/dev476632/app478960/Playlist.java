package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/**
 * An ordered list of tracks with a current position, the repeat and order rules that move it, and
 * the player state it was last seen in.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum Mode { MANUAL }

	public enum Order { SEQUENTIAL, SHUFFLE }

	/** What moves the position: the user, or the end of the track that was playing. */
	public enum Trigger { MANUAL, END_OF_TRACK }

	private static final Playlist EMPTY = new Playlist();
	private static final Random random = new Random();

	public String id = "";
	public int version;
	public String title;
	public String folder;
	public Order order = Order.SEQUENTIAL;
	public String sortKey;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String source;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public String detailClassName;
	public Mode mode = Mode.MANUAL;
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public String trackType;
	public String description;
	public String icon;
	public String activityClass = "";
	public String activityClassFragment = "";
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Rebuilds a playlist that the store has loaded.
	 */
	public Playlist(PlaylistStore store, Context ctx, byte flags) throws IOException {
		try {
			JSONObject json = store.data;
			id = json.getString("id");
			version = json.optInt("version");
			title = json.optString("title", null);
			folder = json.optString("folder", null);
			order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
			sortKey = json.optString("sortKey", null);
			repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			source = json.optString("source", null);
			detailClassName = json.optString("detailClassName", null);
			trackType = json.optString("trackType", null);
			description = json.optString("description", null);
			icon = json.optString("icon", null);
			activityClass = json.optString("activityClass", "");
			activityClassFragment = json.optString("activityClassFragment", "");
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
						AudioItem.Type.valueOf(o.getString("type")));
				item.description = o.optString("description", null);
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				item.author = o.optString("author", null);
				item.summary = o.optString("summary", null);
				item.pubDate = o.optString("pubDate", null);
				item.duration = o.optInt("duration");
				items.add(item);
			}
			setCurrentIndex(json.optInt("currentIndex", -1));
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable playlist: " + e.getMessage(), e);
		}
	}

	public static Playlist empty() {
		return EMPTY;
	}

	/**
	 * True when the podcast's track resources name a feed, whose episodes are fetched by
	 * expanding the playlist.
	 */
	public static boolean isExpandable(Context ctx) {
		for (String type : ctx.getResources().getStringArray(R.array.Podcast12977_track_types)) {
			if (AudioItem.Type.fromName(type).isFeed()) {
				return true;
			}
		}
		return false;
	}

	/** The same list, whatever its content: the same id. */
	public boolean isSame(Playlist other) {
		return other != null && id.equals(other.id);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); ++i) {
			if (CompareUtils.areEqual(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes index current when the list has an item there; otherwise nothing changes and false is
	 * returned.
	 */
	public boolean setCurrentIndex(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Moves to the track that follows. At the end of a track ONE_TRACK keeps the same one; past
	 * the last track ALL_TRACKS wraps to the first and OFF stays and returns false. SHUFFLE picks
	 * another track at random.
	 */
	public boolean next(Trigger trigger) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (order == Order.SHUFFLE && count > 1) {
			int index = random.nextInt(count - 1);
			currentIndex = index >= currentIndex ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves back one track; before the first, ALL_TRACKS wraps to the last and OFF stays.
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex = Math.min(currentIndex, count) - 1;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = count - 1;
			return true;
		}
		return false;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("version", version).put("title", title).put("folder", folder)
				.put("order", order.name()).put("sortKey", sortKey).put("repeatMode", repeatMode.name())
				.put("source", source).put("detailClassName", detailClassName).put("mode", mode.name())
				.put("trackType", trackType).put("description", description).put("icon", icon)
				.put("activityClass", activityClass).put("activityClassFragment", activityClassFragment)
				.put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("type", item.type.name())
					.put("description", item.description).put("album", item.album).put("artist", item.artist)
					.put("year", item.year).put("author", item.author).put("summary", item.summary)
					.put("pubDate", item.pubDate).put("duration", item.duration));
		}
		return json.put("items", array);
	}

	/**
	 * Builds a playlist from the track resources: files, titles, descriptions and types, one entry
	 * each. expand() fetches the episodes of every entry whose type is a podcast feed.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { STARTING, RUNNING, FINISHED, ERROR, CANCELLED }

		public volatile ExpanderState state = ExpanderState.STARTING;
		public String path;
		public Mode mode = Mode.MANUAL;
		public Order order = Order.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailClassName;
		public String title;
		public String trackType;
		public String description;
		public String icon;
		private String id;
		private int version;
		private String source;
		private Context context;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;

		public PlaylistExpander(Context ctx) {
			this.context = ctx;
		}

		/** An expander for a new version of the playlist with this id. */
		public PlaylistExpander(String id, int version) {
			this.id = id;
			this.version = version + 1;
		}

		public PlaylistExpander withContext(Context ctx) {
			this.context = ctx;
			return this;
		}

		public void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Turns each entry into items: a feed entry into its episodes, any other entry into one
		 * item. A feed that cannot be fetched or read leaves the expander in ERROR, and build()
		 * then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; ++i) {
					AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, i));
					if (type.isFeed()) {
						source = files[i];
						fetchFeed(files[i]);
					} else {
						addItem(files[i], entry(titles, i), entry(descriptions, i), type);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				state = ExpanderState.ERROR;
				return this;
			}
			if (!cancelled) {
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		/**
		 * The playlist, or null after a failed expand. Without items, an expander that has a
		 * context reads the track resources named after its folder, one item per entry.
		 */
		public Playlist build() {
			if (state == ExpanderState.ERROR) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : (path != null ? path : "");
			playlist.version = version;
			String folder = folderOf(playlist.id);
			if (items.isEmpty() && context != null && folder != null) {
				readTrackResources(context.getResources(), context.getPackageName(), folder);
			}
			playlist.title = title;
			playlist.folder = folder;
			playlist.mode = mode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.detailClassName = detailClassName;
			playlist.activityClass = detailClassName != null ? detailClassName : "";
			playlist.activityClassFragment = folder != null ? folder : "";
			playlist.trackType = trackType;
			playlist.description = description;
			playlist.icon = icon;
			playlist.source = source;
			playlist.items.addAll(items);
			return playlist;
		}

		private void readTrackResources(Resources res, String packageName, String folder) {
			String[] files = res.getStringArray(res.getIdentifier(folder + "_track_files", "array", packageName));
			String[] titles = res.getStringArray(res.getIdentifier(folder + "_track_titles", "array", packageName));
			String[] descriptions = res.getStringArray(res.getIdentifier(folder + "_track_descriptions", "array", packageName));
			String[] types = res.getStringArray(res.getIdentifier(folder + "_track_types", "array", packageName));
			for (int i = 0; i < files.length; ++i) {
				addItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i)));
			}
		}

		private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		private static String folderOf(String path) {
			int slash = path.indexOf('/');
			return slash > 0 ? path.substring(0, slash) : null;
		}

		private static String entry(String[] values, int index) {
			return values != null && index < values.length ? values[index] : null;
		}

		private AudioItem addItem(String uri, String itemTitle, String itemDescription, AudioItem.Type type) {
			AudioItem item = new AudioItem(uri, itemTitle, type);
			item.description = itemDescription;
			items.add(item);
			return item;
		}

		/**
		 * Reads an RSS 2.0 feed: each item with an enclosure becomes one episode.
		 */
		private void fetchFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection conn = HttpUtils.openConnection(url,
					"application/rss+xml, application/xml, text/xml", null, 30000, 60000);
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				AudioItem episode = null;
				String enclosure = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
						if ("item".equals(name)) {
							episode = new AudioItem("", null, AudioItem.Type.REMOTE_FILE);
							enclosure = null;
						} else if (episode != null) {
							if ("enclosure".equals(name)) {
								enclosure = parser.getAttributeValue(null, "url");
							} else if ("title".equals(name) && !itunes) {
								episode.title = parser.nextText().trim();
							} else if ("description".equals(name)) {
								episode.description = parser.nextText().trim();
							} else if ("pubDate".equals(name)) {
								episode.pubDate = parser.nextText().trim();
							} else if ("author".equals(name) && itunes) {
								episode.author = parser.nextText().trim();
							} else if ("summary".equals(name) && itunes) {
								episode.summary = parser.nextText().trim();
							} else if ("duration".equals(name) && itunes) {
								episode.duration = parseDuration(parser.nextText());
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						if (enclosure != null && enclosure.length() > 0) {
							episode.uri = enclosure;
							items.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				in.close();
				conn.disconnect();
			}
		}

		/**
		 * itunes:duration is whole seconds ("1800") or "mm:ss" / "hh:mm:ss"; anything else is 0.
		 */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, and loads one back for the Playlist
	 * constructor.
	 */
	public static class PlaylistStore {

		public enum StoreState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED }

		public volatile StoreState state = StoreState.READY;
		/** When the loaded file was last written, in milliseconds. */
		public long lastModified;
		private final Playlist playlist;
		JSONObject data;

		public PlaylistStore() {
			this(null);
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoaded() {
			return state == StoreState.LOADED;
		}

		public void save(Context ctx, String filename) throws IOException {
			state = StoreState.SAVING;
			String text;
			try {
				text = playlist.toJson().toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			File file = ctx.getFileStreamPath(filename);
			File temp = new File(file.getPath() + ".tmp");
			Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
			if (state == StoreState.CANCELLED || !temp.renameTo(file)) {
				temp.delete();
				if (state != StoreState.CANCELLED) throw new IOException("Cannot write " + file);
				return;
			}
			state = StoreState.SAVED;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException. A cancel that arrives while
		 * reading leaves the state CANCELLED rather than LOADED.
		 */
		public void load(Context ctx, String filename) throws IOException {
			state = StoreState.LOADING;
			File file = ctx.getFileStreamPath(filename);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			Scanner scanner = new Scanner(file, "UTF-8");
			try {
				data = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
			} catch (JSONException e) {
				throw new IOException("Unreadable playlist file " + filename, e);
			} finally {
				scanner.close();
			}
			if (state == StoreState.LOADING) {
				state = StoreState.LOADED;
			}
		}
	}
}
