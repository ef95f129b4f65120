package com.mivorio.dev476632.app478960;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address and what is known about it.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names, in lower case, are the values of the track types
	 * resource array.
	 */
	public enum Type {
		ASSET,
		LOCAL_FILE,
		REMOTE_FILE,
		LIVE_STREAM,
		PODCAST_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isFeed() {
			return this == PODCAST_FEED;
		}

		/**
		 * Reads a type name such as "remote_file"; an unknown or empty name is a remote file.
		 */
		public static Type fromName(String name) {
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return REMOTE_FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", Type.REMOTE_FILE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String author;
	public String summary;
	public String pubDate;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public Type type;

	public AudioItem(String uri, String title, Type type) {
		this.uri = uri;
		this.title = title;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both name the same track: the same address and type. Two nulls are the same, a
	 * null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return CompareUtils.areEqual(a.uri, b.uri) && a.type == b.type;
	}

	public boolean isRemote() {
		String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A track on this device: a file, a content address or an asset, anything not fetched over
	 * the network.
	 */
	public boolean isLocal() {
		return !isRemote();
	}

	public boolean isLocalFile() {
		return type == Type.LOCAL_FILE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isAssetFile() {
		return isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	/** A remote file can be kept in the audio cache; a live stream never ends and cannot. */
	public boolean isDownloadable() {
		return isRemote() && !isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(type.name());
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(author);
		out.writeString(summary);
		out.writeString(pubDate);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.author = in.readString();
			item.summary = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
