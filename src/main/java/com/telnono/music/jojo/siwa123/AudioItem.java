/*
 * Holds what the player and screens show for a track. The stream kind decides how AudioService
 * opens it: ASSET through the app's assets, the others by url. There are two kinds of sameness.
 * equals and hashCode compare every field, while isSameTrack compares only normalized urls, so an
 * item with different tags still counts as the same track for playback.
 */
package com.telnono.music.jojo.siwa123;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist. Parcelable, so it travels in intents and saved instance state. */
public class AudioItem implements Parcelable {

	/** Where a track comes from: a bundled asset, a remote file, or a live stream. */
	public enum StreamType {
		ASSET, FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Its fields are public, so any change made to it is seen by every caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

	public String title, album, artist, year, url, description;
	public StreamType stream;

	/**
	 * Only url, title, description and stream come from the arguments; album, artist and year
	 * start as "".
	 */
	public AudioItem(String url, String title, String description, StreamType stream) {
		this.url = url;
		this.title = title;
		this.description = description;
		// callers read item.stream.isLiveStream() without a null check
		this.stream = stream != null ? stream : StreamType.FILE;
		this.album = "";
		this.artist = "";
		this.year = "";
	}

	/** The shared empty item: empty url and title, a FILE. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	/** A remote file that can be fetched into the cache. */
	public boolean isDownloadable() {
		return hasUrl() && stream == StreamType.FILE;
	}

	public boolean isAsset() {
		return stream == StreamType.ASSET;
	}

	/** Trimmed url, "" for null. */
	public static String normalizeUrl(String url) {
		// normalizeUrl(" A.mp3 ") gives "A.mp3".
		return url == null ? "" : url.trim();
	}

	/** True when both items exist and their normalized urls are equal, ignoring case. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// " Song.MP3" matches "song.mp3". Two items with null urls also match, because both
		// normalize to "".
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return Objects.equals(url, other.url) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
				&& stream == other.stream;
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, title, description, album, artist, year, stream);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// Written by name, and CREATOR reads it back with valueOf, which needs the exact constant
		// name.
		out.writeString(stream.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow writeToParcel's order:
			// url, title, description and stream, then album, artist and year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
