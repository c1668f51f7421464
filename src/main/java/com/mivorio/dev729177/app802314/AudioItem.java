package com.mivorio.dev729177.app802314;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it plays from, what kind it is, and what to show for it. */
public class AudioItem implements Parcelable {
	/** The kind of a track; the <Screen>_track_types arrays name these constants. */
	public enum Type {
		/** A file in the playlist's asset folder. */
		ASSET,
		/** A file on a web server. */
		REMOTE_FILE,
		/** A live stream, which has no end and cannot be saved. */
		LIVE_STREAM,
		/** An RSS 2.0 podcast feed: expanding the playlist turns its episodes into remote files. */
		PODCAST_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		boolean isExpandable() {
			return this == PODCAST_FEED;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	/** The asset file name (relative to the playlist folder), or the file or stream URL. */
	public String uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file, which may be downloaded; assets and streams may not. */
	public boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	/** The uri is a web link. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The one item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
