/*
 * Holds one track's text fields and address, classifies the address as asset or remote, and
 * compares addresses. Two kinds of sameness coexist. matches compares normalised URLs ignoring
 * case, and AudioService uses it to recognise the paused track. equals compares every field
 * exactly, while hashCode uses only the raw URL, so equal items always share a hash. The
 * Parcelable form writes seven fields in a fixed order, which createFromParcel reads back in the
 * same order.
 */
package com.talveno.fntrimani;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is a file name in the app's assets (under the playlist's
 * folder) or an http(s) address.
 */
public class AudioItem implements Parcelable {

	/**
	 * Parsed from the R.array.*_track_types strings: "live_stream" for a live stream, anything
	 * else is a file.
	 */
	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType parse(String name) {
			// Trims and ignores case, so " Live_Stream " is a live stream; null or empty gives
			// FILE.
			return "live_stream".equalsIgnoreCase(name == null ? null : name.trim()) ? LIVE_STREAM : FILE;
		}
	}

	String title;
	String description;
	String url;
	String album;
	String artist;
	String year;
	TrackType trackType;

	/**
	 * album, artist and year stay null until set.
	 */
	AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isRemote() {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A file in the app's assets: a relative name with no scheme.
	 */
	public boolean isAsset() {
		return url != null && url.length() > 0 && !url.contains(":") && !url.startsWith("/");
	}

	public boolean isDownloadable() {
		return isRemote();
	}

	/**
	 * The form in which two addresses of one track compare equal: trimmed, without a trailing
	 * slash. Callers compare the results ignoring case.
	 */
	public static String normalize(String url) {
		if (url == null) {
			return "";
		}
		String result = url.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Whether two items name the same track.
	 */
	public static boolean matches(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls match; a null never matches an item.
			return a == b;
		}
		return normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
			&& ObjectUtils.equal(description, other.description)
			&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
			&& ObjectUtils.equal(year, other.year) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Only url is hashed, and equals also compares url, so equal items get equal hashes.
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// trackType must not be null here, since name() is called on it.
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor takes url, title and description, the order of the first three
			// writes; trackType is set below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// valueOf throws for a name that TrackType does not have.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
