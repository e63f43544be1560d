/*
 * A Parcelable track record used as a playlist entry and as a cache key. Identity, sameness and
 * the downloadable, shareable and asset checks all go through uri and type; title, description and
 * the tag fields are only carried along. writeToParcel and CREATOR must keep the same field order,
 * and a null type travels as a null string.
 */
package com.evnevio.cakmadae;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is its identity and cache key: a path under the playlist's
 * asset folder for an asset, a URL otherwise.
 */
class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed from its word in a *_track_types array (asset, url, stream,
	 * podcast).
	 */
	enum TrackType {
		/** A file under assets/&lt;folder&gt;/. */
		ASSET,
		/** A remote audio file: downloadable and shareable. */
		URL,
		/** A live stream: never downloaded; its status page gives the stream info. */
		STREAM,
		/** An RSS feed URL, replaced by its episodes when the playlist is expanded. */
		PODCAST;

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	String title;
	String description;
	String uri;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null item with every text field "", used as "no current item". */
	static AudioItem empty() {
		// type stays null, so isDownloadable and isAsset are false for the empty item.
		AudioItem item = new AudioItem("", "", "", null);
		item.artist = item.album = item.year = "";
		return item;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, a null and a non-null item do not; since only uri is
		// compared, differing titles or types are ignored.
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		// equals is called on this item's uri, so it must not be null; other.uri may be null.
		return other != null && uri.equals(other.uri);
	}

	/** A remote audio file that the cache can download. */
	boolean isDownloadable() {
		return type == TrackType.URL;
	}

	/** The uri is a web link, which can go into the share text. */
	boolean hasShareableUri() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Seven strings in a fixed order; createFromParcel reads them back in exactly this order.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type == null ? null : type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that matches no constant; a null
			// name restores a null type.
			AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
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
