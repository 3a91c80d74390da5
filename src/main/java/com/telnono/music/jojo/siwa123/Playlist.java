/*
 * Models a playlist and how it is stored. Playlist keeps the items, the current index and a
 * shuffle order, which checkOrder keeps a permutation of the item indexes. moveNext and
 * movePrevious walk that order in SHUFFLE mode and the list order otherwise. PlaylistExpander
 * turns parallel string arrays into a Playlist, and PlaylistFile reads and writes one as JSON.
 * Both hold a volatile state that cancel can set from another thread, and it is checked again
 * under the object's lock before a result is published.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** An ordered list of tracks with a current track, shuffle and repeat modes. */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track. AUTOMATIC: the previous track ended. */
	public enum TrackAdvance { MANUAL, AUTOMATIC }

	public enum ExpandTrigger { AUTOMATIC }

	/** Cached answer of isExpandable, null until asked. */
	private static Boolean expandable;

	/**
	 * Position in this list is the item index used by currentTrack and shuffleOrder.
	 */
	ArrayList<AudioItem> items = new ArrayList<>();
	/** Item indexes in play order for SHUFFLE mode. */
	ArrayList<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * In SEQUENTIAL mode shuffleOrder is kept as 0..size-1, but play order does not read it.
	 */
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String folder, title, id, name, className;
	ExpandTrigger expandTrigger;
	PlaylistExpander.ExpandState expandState;
	/** Index of the current item, -1 when none. */
	int currentTrack = -1;
	/** Playback position in the current track, in ms. */
	int trackPosition;

	/**
	 * Empty list for the expander and fromJson, which fill the fields directly.
	 */
	Playlist() {
	}

	/** Builds the list from a loaded file. The context is not needed for a file already read. */
	public Playlist(PlaylistFile file, Context context) {
		// A null file, or a file with no playlist, gives an empty list.
		final Playlist p = file != null ? file.playlist : null;
		if (p != null) {
			// Copies the lists, so changes here do not reach the file's playlist; the AudioItem
			// objects themselves are shared.
			items = new ArrayList<>(p.items);
			shuffleOrder = new ArrayList<>(p.shuffleOrder);
			shuffleMode = p.shuffleMode;
			repeatMode = p.repeatMode;
			folder = p.folder;
			title = p.title;
			id = p.id;
			name = p.name;
			className = p.className;
			expandTrigger = p.expandTrigger;
			expandState = p.expandState;
			// A saved index outside the copied items becomes -1, meaning no current track.
			currentTrack = isValidIndex(p.currentTrack) ? p.currentTrack : -1;
			trackPosition = p.trackPosition;
		}
		// Runs even for an empty list, so shuffleOrder always fits the items: a saved order of the
		// wrong length or with repeats is rebuilt.
		checkOrder();
	}

	/** True when the screen's track list holds a track fetched over the network (a remote
	 *  file or a live stream). The answer is cached until clearCaches().
	 */
	public static boolean isExpandable(Context context) {
		// The answer depends only on a resource array, so it is kept in a static field until
		// clearCaches.
		Boolean result = expandable;
		if (result == null) {
			result = false;
			for (String type : context.getResources().getStringArray(R.array.Audio257299_track_types)) {
				// Passing a null url makes a name that is no StreamType count as ASSET, never as a
				// network track.
				final AudioItem.StreamType stream = parseStreamType(type, null);
				if (stream == AudioItem.StreamType.FILE || stream == AudioItem.StreamType.LIVE_STREAM) {
					result = true;
					break;
				}
			}
			expandable = result;
		}
		return result;
	}

	public static void clearCaches() {
		// Makes the next isExpandable call read the resource array again.
		expandable = null;
	}

	/** The type named by typeName; when it names none, a url starting with http is a FILE and
	 *  anything else an ASSET.
	 */
	static AudioItem.StreamType parseStreamType(String typeName, String url) {
		if (typeName != null) {
			try {
				// Matching ignores case and surrounding spaces: " file " gives FILE.
				return AudioItem.StreamType.valueOf(typeName.trim().toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				// fall through to the url
			}
		}
		// Any url starting with http counts, so an https url is a FILE too; a null url is an
		// ASSET.
		return url != null && url.trim().toLowerCase(Locale.US).startsWith("http")
				? AudioItem.StreamType.FILE : AudioItem.StreamType.ASSET;
	}

	public int size() {
		// Treats a null items list as empty, so the index checks never throw.
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, null off the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of the item at index: its url. Null off the list. */
	public String getId(int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	/**
	 * The index is not checked. An out-of-range value acts as no current track: getCurrentItem
	 * returns null and moveNext starts from the first position.
	 */
	public void setCurrentIndex(int index) {
		currentTrack = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public boolean isCurrentTrack(int index) {
		// Both checks are needed: when nothing is current, -1 equals currentTrack but must still
		// not count.
		return index == currentTrack && isValidIndex(index);
	}

	/** Same list: same id. The class name is not compared, as the manager's expander does
	 *  not carry it: a list loaded or expanded by the manager is still the screen's own list.
	 */
	public boolean isSameAs(Playlist other) {
		// Two lists without ids count as the same, because ObjectUtils.equals treats two nulls as
		// equal.
		return other != null && ObjectUtils.equals(id, other.id);
	}

	/** A new random play order of all item indexes. */
	public void shuffle() {
		// Starts from 0..size-1 so the result is always a permutation, then Collections.shuffle
		// reorders it; three items might give [2, 0, 1].
		shuffleOrder = identityOrder();
		Collections.shuffle(shuffleOrder);
	}

	/** Moves to the next track in play order. At the end ALL_TRACKS wraps around, otherwise the
	 *  current track stays and false is returned. ONE_TRACK with AUTOMATIC advance repeats the
	 *  current track.
	 */
	public boolean moveNext(TrackAdvance advance) {
		final int size = size();
		if (size == 0) {
			return false;
		}
		// Only an automatic advance repeats one track. A manual next still moves on, and so does a
		// list with no valid current track.
		if (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC
				&& isValidIndex(currentTrack)) {
			return true;
		}
		// pos is where the current item sits in play order, or -1 when there is none, which starts
		// at the first position. With order [2, 0, 1] and currentTrack 0, pos is 1 and the next
		// track is item 1; from item 1, at pos 2, the end is reached.
		final int pos = orderPosition(currentTrack);
		if (pos < 0) {
			currentTrack = orderedIndex(0);
		} else if (pos + 1 < size) {
			currentTrack = orderedIndex(pos + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentTrack = orderedIndex(0);
		} else {
			// At the end with OFF, or ONE_TRACK on a manual advance, the index stays on the last
			// track.
			return false;
		}
		return true;
	}

	/** Moves to the previous track in play order. At the start ALL_TRACKS wraps around to the
	 *  last track, otherwise the current track stays and false is returned.
	 */
	public boolean movePrevious() {
		final int size = size();
		if (size == 0) {
			return false;
		}
		// Unlike moveNext, ONE_TRACK does not hold the track here.
		final int pos = orderPosition(currentTrack);
		if (pos < 0) {
			currentTrack = orderedIndex(0);
		} else if (pos > 0) {
			currentTrack = orderedIndex(pos - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// Wraps to the last position in play order: with order [2, 0, 1] the track before item
			// 2 is item 1.
			currentTrack = orderedIndex(size - 1);
		} else {
			return false;
		}
		return true;
	}

	/** The item index at position pos of the play order. */
	private int orderedIndex(int pos) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Repairs the order first so get(pos) stays in range after the items change. In
			// SHUFFLE mode a repair is a fresh shuffle, which changes the play order.
			checkOrder();
			return shuffleOrder.get(pos);
		}
		return pos;
	}

	/** The position of an item index in the play order, -1 when it is not on the list. */
	private int orderPosition(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			checkOrder();
			// indexOf cannot return -1 after checkOrder, since a valid order holds every valid
			// index exactly once.
			return shuffleOrder.indexOf(index);
		}
		// In SEQUENTIAL mode play order is list order, so an index is its own position.
		return index;
	}

	/** Replaces a shuffle order that does not fit the items: a new shuffle in SHUFFLE mode,
	 *  the list order otherwise.
	 */
	private void checkOrder() {
		final int size = size();
		// Valid means a permutation: the right length, every entry in range and none twice. [0, 2,
		// 1] passes for three items; [0, 0, 1] fails on the second 0.
		boolean valid = shuffleOrder != null && shuffleOrder.size() == size;
		if (valid) {
			final boolean[] seen = new boolean[size];
			for (Integer i : shuffleOrder) {
				// The null and range checks come before seen[i], so unboxing and the array access
				// cannot throw.
				if (i == null || i < 0 || i >= size || seen[i]) {
					valid = false;
					break;
				}
				seen[i] = true;
			}
		}
		if (!valid) {
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				shuffle();
			} else {
				shuffleOrder = identityOrder();
			}
		}
	}

	private ArrayList<Integer> identityOrder() {
		final int size = size();
		final ArrayList<Integer> order = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Enum.valueOf is case-sensitive, unlike parseStreamType. An unknown or null name gives the
	 * fallback, which may itself be null.
	 */
	private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
		if (name != null) {
			try {
				return Enum.valueOf(type, name);
			} catch (IllegalArgumentException e) {
				// unknown name
			}
		}
		return fallback;
	}

	/** The string at key, null when absent or JSON null. */
	private static String optString(JSONObject o, String key) {
		// Needed because JSONObject.optString turns a JSON null into the text "null" and a missing
		// key into ""; here both give null.
		return o.isNull(key) ? null : o.optString(key);
	}

	/** Builds a playlist from the four track arrays (files, titles, descriptions, types). */
	static class PlaylistExpander {

		public enum ExpandState { PENDING, EXPANDING, EXPANDED, NOT_EXPANDABLE, CANCELLED, FAILED }

		String playlistId, name, className;
		/**
		 * Volatile so a cancel on one thread is seen by expand and toPlaylist on another. Writes
		 * that must not cross a cancel happen under the expander's lock.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		/** The expand state given to the built playlist. */
		ExpandState expandState;
		ExpandTrigger expandTrigger;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		int currentTrack = -1;
		int trackPosition;

		/**
		 * Parallel arrays: entry i of each describes track i. files decides the track count, and a
		 * shorter or null array gives blanks.
		 */
		private String[] files, titles, descriptions, types;
		private Playlist result;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		void setTrackSources(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		/** A playlist of the track sources (none when no sources were set) with this
		 *  expander's id, modes and current track.
		 */
		Playlist build() {
			final Playlist p = new Playlist();
			if (files != null) {
				// Missing titles and descriptions become "" through at, and a missing type falls
				// back to the url check in parseStreamType.
				for (int i = 0; i < files.length; i++) {
					final String url = files[i];
					p.items.add(new AudioItem(url, at(titles, i), at(descriptions, i),
							parseStreamType(types != null && i < types.length ? types[i] : null, url)));
				}
			}
			p.id = playlistId;
			p.name = name;
			p.className = className;
			p.expandTrigger = expandTrigger;
			p.expandState = expandState;
			// Null modes fall back to SEQUENTIAL and OFF, and an index beyond the built items
			// falls back to -1, so a partly filled expander still gives a usable list.
			p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			p.currentTrack = p.isValidIndex(currentTrack) ? currentTrack : -1;
			p.trackPosition = trackPosition;
			// The new list starts with an empty order, so for a non-empty list this fills it with
			// 0..n-1, or with a fresh shuffle in SHUFFLE mode.
			p.checkOrder();
			return p;
		}

		private static String at(String[] array, int i) {
			// Returns "" rather than null, so every built item has a title and description string.
			return array != null && i < array.length && array[i] != null ? array[i] : "";
		}

		/** Builds the playlist of the given sources. Ends EXPANDED, or CANCELLED when cancelled
		 *  meanwhile.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Checks and sets the state together under the lock, so a cancel that has already
			// happened stops the work before anything is built.
			synchronized (this) {
				if (isCancelled()) {
					return this;
				}
				state = ExpandState.EXPANDING;
			}
			// Building runs outside the lock, so cancel can proceed while the list is built.
			setTrackSources(files, titles, descriptions, types);
			// Set before build so the built playlist records EXPANDED as its own expandState.
			expandState = ExpandState.EXPANDED;
			final Playlist p = build();
			// Publishes the result only if no cancel came during the build; a late cancel leaves
			// result unset and the state CANCELLED.
			synchronized (this) {
				if (!isCancelled()) {
					result = p;
					state = ExpandState.EXPANDED;
				}
			}
			return this;
		}

		/** The expanded playlist, null when cancelled or not expanded. */
		Playlist toPlaylist() {
			// A cancel that comes after expanding also hides the stored result.
			return isCancelled() ? null : result;
		}

		/**
		 * Synchronized so the state write cannot fall between the check and the write in expand's
		 * locked blocks.
		 */
		synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/** Reads and writes a playlist as JSON, with the time it was saved. */
	static class PlaylistFile {

		public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Once CANCELLED, setState refuses every other state, so the file stays cancelled.
		 */
		volatile FileState state = FileState.IDLE;
		/** When the playlist was saved, in ms since the epoch. */
		long timestamp;
		/** The playlist to write, or the one read by load(). */
		Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/** Sets the state unless the file was cancelled. */
		private synchronized boolean setState(FileState newState) {
			if (isCancelled()) {
				return false;
			}
			state = newState;
			return true;
		}

		/** Reads the playlist from the app's private file. A missing file throws
		 *  FileNotFoundException, an unreadable one or bad JSON an IOException (state FAILED).
		 *  Returns early when cancelled.
		 */
		void load(Context context, String filename) throws IOException {
			// A cancelled file returns without reading and without an exception, leaving playlist
			// unchanged.
			if (!setState(FileState.LOADING)) {
				return;
			}
			final Playlist p;
			final long savedAt;
			// Reads the whole file into memory first, because JSONObject parses complete text.
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Cancel is checked between chunks. An early return closes the stream and
					// leaves the state CANCELLED and playlist unchanged.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
				final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				p = fromJson(json);
				// A file without a timestamp loads with 0.
				savedAt = json.optLong("timestamp", 0);
			} catch (JSONException e) {
				setState(FileState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				setState(FileState.FAILED);
				throw e;
			}
			// Stores the result under the lock, so a cancel during parsing wins and nothing is
			// published.
			synchronized (this) {
				if (!isCancelled()) {
					playlist = p;
					timestamp = savedAt;
					state = FileState.LOADED;
				}
			}
		}

		/** Writes the playlist as UTF-8 JSON, stamped with the current time. */
		void write(DataOutputStream out) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to write");
			}
			// The stamp is set before writing, so it changes even when the write then fails.
			timestamp = System.currentTimeMillis();
			try {
				// Writes raw UTF-8 bytes rather than writeUTF, so the file holds plain JSON in the
				// form load reads back.
				out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			final JSONObject o = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are left out and
			// optString reads them back as null.
			o.put("timestamp", timestamp);
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("title", p.title);
			o.put("folder", p.folder);
			o.put("className", p.className);
			o.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
			o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
			o.put("expandTrigger", p.expandTrigger != null ? p.expandTrigger.name() : null);
			o.put("expandState", p.expandState != null ? p.expandState.name() : null);
			o.put("currentTrack", p.currentTrack);
			o.put("trackPosition", p.trackPosition);
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				final JSONObject i = new JSONObject();
				i.put("url", item.url);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("album", item.album);
				i.put("artist", item.artist);
				i.put("year", item.year);
				i.put("stream", item.stream.name());
				items.put(i);
			}
			o.put("items", items);
			// The order is saved as it is and is only checked when a Playlist is built from the
			// loaded file.
			o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			final Playlist p = new Playlist();
			p.id = optString(o, "id");
			p.name = optString(o, "name");
			p.title = optString(o, "title");
			p.folder = optString(o, "folder");
			p.className = optString(o, "className");
			p.shuffleMode = parseEnum(ShuffleMode.class, optString(o, "shuffleMode"), ShuffleMode.SEQUENTIAL);
			p.repeatMode = parseEnum(RepeatMode.class, optString(o, "repeatMode"), RepeatMode.OFF);
			p.expandTrigger = parseEnum(ExpandTrigger.class, optString(o, "expandTrigger"), null);
			p.expandState = parseEnum(PlaylistExpander.ExpandState.class, optString(o, "expandState"), null);
			// Missing values default to -1 and 0. The index is validated by the
			// Playlist(PlaylistFile, Context) constructor, not here.
			p.currentTrack = o.optInt("currentTrack", -1);
			p.trackPosition = o.optInt("trackPosition", 0);
			// items is required: getJSONArray throws when it is absent and the load fails.
			// shuffleOrder below is optional.
			final JSONArray items = o.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				final JSONObject i = items.getJSONObject(n);
				final String url = optString(i, "url");
				final AudioItem item = new AudioItem(url, optString(i, "title"), optString(i, "description"),
						parseEnum(AudioItem.StreamType.class, optString(i, "stream"), parseStreamType(null, url)));
				item.album = optString(i, "album");
				item.artist = optString(i, "artist");
				item.year = optString(i, "year");
				p.items.add(item);
			}
			final JSONArray order = o.optJSONArray("shuffleOrder");
			if (order != null) {
				for (int n = 0; n < order.length(); n++) {
					// getInt throws on a non-numeric entry and fails the load. Out-of-range
					// numbers are kept here and repaired later by checkOrder.
					p.shuffleOrder.add(order.getInt(n));
				}
			}
			return p;
		}
	}
}
