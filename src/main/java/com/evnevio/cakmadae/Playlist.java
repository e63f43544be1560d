/*
 * Holds the tracks of one screen and the navigation AudioService calls on: currentIndex points
 * into the row order, and in SHUFFLE mode next() and previous() walk the order permutation through
 * trackAt and position. Lists come from three places: PlaylistBuilder reads resource arrays,
 * PlaylistExpander fetches podcast feeds, and PlaylistFile reads a JSON copy that its save()
 * wrote. The service writes playbackState onto the list it holds, and the two loader classes
 * expose volatile flags that another thread reads or sets to cancel them.
 */
package com.evnevio.cakmadae;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, the current track and the play order. Tracks keep their row order;
 * the play order is a separate permutation that shuffle() randomises and that next() and
 * previous() follow while shuffleMode is SHUFFLE (in SEQUENTIAL mode they follow the rows).
 */
class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why next() is called: a user skip, or the end of the playing track. */
	enum AdvanceReason { MANUAL, TRACK_ENDED }

	enum LoadMode { AUTOMATIC }

	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state, copied onto the list it holds so that the rows can show it. */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The activity class name of the screen that owns the list. */
	String id;
	String title;
	/** The asset sub-folder of the tracks; may be null or empty. */
	String folder;
	String description;
	String author;
	String category;
	String imageUrl;

	/**
	 * Never replaced after construction, so order.length always equals size().
	 */
	private final List<AudioItem> tracks;
	/** The play order: order[p] is the track index played at position p. */
	private int[] order;
	/**
	 * An index into the row order, not a position in order; -1 for an empty list.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> tracks) {
		this.tracks = tracks;
		// Starts as the identity 0, 1, 2, …, which is also the sequence SEQUENTIAL mode walks.
		order = new int[tracks.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	int size() {
		return tracks.size();
	}

	/** The track at index, or null when the index is invalid. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The current track index, or -1 when there is none. */
	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// Not range-checked: an invalid value makes getCurrentItem return null, and next() or
		// previous() then restarts at the first position.
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The same list by id (it may be another instance). */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance, or the same list in the same play order. */
	boolean sharesOrderWith(Playlist other) {
		// Arrays.equals compares element by element, so two shuffled copies match only when their
		// permutations are equal.
		return other == this || (isSamePlaylist(other) && Arrays.equals(order, other.order));
	}

	/** Randomises the play order. The current track stays current and comes first in it. */
	void shuffle() {
		// Shuffles the values 0 to n-1 and copies them back into the existing array, so order
		// keeps its length and stays a permutation.
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < order.length; i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove take a value, not a position: with shuffled 2,0,1 and
			// current track 1, the value 1 is moved to the front, giving 1,2,0.
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/**
	 * Moves one step forward in play order. With no current track the first one becomes current.
	 * At the end of the list OFF stays on the last track and returns false; ALL_TRACKS wraps to
	 * the first. ONE_TRACK keeps the current track when the track ended (returns true, play it
	 * again); a MANUAL skip under ONE_TRACK behaves as OFF.
	 *
	 * @return whether there is a track to play now; false for an empty list or at the end
	 */
	boolean next(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return false;
		}
		// After an invalid index, such as -1, both directions start at the first position of the
		// play order.
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// ONE_TRACK repeats only when a track ends on its own.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
			return true;
		}
		// SEQUENTIAL with 3 tracks and current 2: position 3 equals the length, so OFF returns
		// false and stays on 2, while ALL_TRACKS moves to 0. SHUFFLE with order 1,2,0 and current
		// 2: position is 1, so the next track is order[2] = 0.
		int position = position() + 1;
		if (position == order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves one step back in play order. With no current track the first one becomes current. At
	 * the start of the list ALL_TRACKS wraps to the last track; OFF and ONE_TRACK stay and return
	 * false.
	 */
	boolean previous() {
		if (tracks.isEmpty()) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// SHUFFLE with order 1,2,0 and current 1: position is -1, so ALL_TRACKS moves to order[2]
		// = 0 and the other modes return false.
		int position = position() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.length - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private int trackAt(int position) {
		// In SEQUENTIAL mode a position is the track index itself.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Finds currentIndex's place in order in SHUFFLE mode; if the loop finds no match, the index
	 * itself is returned.
	 */
	private int position() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int p = 0; p < order.length; p++) {
				if (order[p] == currentIndex) {
					return p;
				}
			}
		}
		return currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// The first matching row wins when a track appears twice; -1 when none matches.
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// An exact string match on uri; the first match wins.
			if (tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of the track at index, or null. */
	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Whether the list needs expanding by the manager: some track is a podcast feed. Note the
	 * argument order, types first.
	 */
	static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
		// Walks the files array and reads the type at the same index; a single PODCAST entry is
		// enough.
		Resources res = c.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < files.length; i++) {
			if (trackType(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	private static AudioItem.TrackType trackType(String word) {
		// Words are trimmed and upper-cased in the root locale, so " podcast " becomes PODCAST; an
		// unknown word makes valueOf throw IllegalArgumentException.
		return AudioItem.TrackType.valueOf(word.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Builds a list from the four parallel resource arrays, or an empty "seed" list that carries
	 * only the name, modes and id.
	 */
	static class PlaylistBuilder {
		String name;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String playlistId;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistBuilder(Context context) {
		}

		/** Adds one track per index of the arrays; nothing is expanded. */
		PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			// The arrays are parallel: index i of each describes one track, so the others must be
			// at least as long as files.
			Resources res = c.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
			}
			return this;
		}

		Playlist build() {
			// The track list is copied, so later fromResources calls affect only later builds.
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = playlistId;
			playlist.title = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// A SHUFFLE list gets its random order here; a non-empty list has currentIndex 0, so
			// track 0 stays first.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * A whole list saved as JSON in the app's private files, with the time it was saved. The
	 * manager may cancel a load from another thread by setting state to CANCELLED.
	 */
	static class PlaylistFile {

		enum LoaderState { IDLE, LOADING, READING, LOADED, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set on another thread is seen by the loading thread at its
		 * next check.
		 */
		volatile LoaderState state = LoaderState.IDLE;
		/** Epoch ms when the data was saved. */
		long savedTimeMillis;
		/**
		 * Set by the constructor for saving, or by a load that completes; otherwise null.
		 */
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The load gave no list: the file held no tracks, or reading it failed. */
		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** Reading the file. */
		boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		/** Turning the file's JSON into a list. */
		boolean isReading() {
			return state == LoaderState.READING;
		}

		/**
		 * Reads the list saved under filename. A file without tracks fails (hasFailed); a cancel
		 * stops the load between its steps and tracks.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or parsed
		 */
		void load(Context c, String filename) throws IOException {
			// Cleared first so that a failed or cancelled load never leaves an older list for
			// toPlaylist.
			playlist = null;
			if (!enter(LoaderState.LOADING)) {
				return;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = c.openFileInput(filename)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						bytes.write(buffer, 0, n);
					}
				}
				// Checking for a cancel between reading and parsing lets a cancel during I/O skip
				// the JSON work.
				if (!enter(LoaderState.READING)) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray items = json.optJSONArray("tracks");
				if (items == null) {
					state = LoaderState.FAILED;
					return;
				}
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < items.length(); i++) {
					// Returning here leaves state CANCELLED, because the finally block only turns
					// LOADING or READING into FAILED.
					if (isCancelled()) {
						return;
					}
					JSONObject t = items.getJSONObject(i);
					// Optional fields read as null when absent; a missing uri throws
					// JSONException, which is rethrown as IOException.
					String type = t.optString("type", null);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
							t.optString("description", null), type == null ? null : trackType(type));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					tracks.add(item);
				}
				Playlist loaded = new Playlist(tracks);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				// An unknown enum name throws IllegalArgumentException, which is also turned into
				// an IOException below.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.getJSONArray("order");
				// Reads as many order entries as there are tracks.
				for (int p = 0; p < loaded.order.length; p++) {
					loaded.order[p] = order.getInt(p);
				}
				savedTimeMillis = json.getLong("savedTimeMillis");
				// The list is published only if no cancel came during parsing.
				if (enter(LoaderState.LOADED)) {
					playlist = loaded;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// The cause is kept, so callers can see the underlying JSON or enum error.
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				// An exception or early return while still LOADING or READING ends as FAILED; a
				// missing file therefore both throws FileNotFoundException and marks the load
				// failed.
				if (isLoading() || isReading()) {
					state = LoaderState.FAILED;
				}
			}
		}

		/** Moves to the next phase unless the load was cancelled. */
		private boolean enter(LoaderState next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}

		/** Writes the list to filename in the app's private files, stamping savedTimeMillis. */
		void save(Context c, String filename) throws IOException {
			// The stamp is kept on this object and also written into the file.
			savedTimeMillis = System.currentTimeMillis();
			String text;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// org.json drops a key whose value is null, which is why load reads these
					// fields with optString.
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description)
							.put("type", item.type == null ? null : item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				text = new JSONObject().put("savedTimeMillis", savedTimeMillis).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("imageUrl", playlist.imageUrl)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", items)
						.toString();
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist " + filename, e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
		}

		/** The loaded list (tracks, modes and current index), or null when none was loaded. */
		Playlist toPlaylist(Context c) {
			return playlist;
		}
	}

	/**
	 * Builds the expanded list on the manager's worker thread: each podcast entry is fetched and
	 * replaced by one url track per item enclosure of its feed; other entries stay in place.
	 */
	static class PlaylistExpander {
		String description;
		String author;
		String category;
		String imageUrl;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * volatile because another thread polls isPending, isRunning and isCancelled, and calls
		 * cancel, while addTracks runs.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel arrays, fetching each feed; a cancel is checked
		 * between entries. A feed that cannot be fetched or read makes build() give null.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			try {
				// A podcast entry is expanded in place, so the tracks follow the arrays' order
				// with each feed's items where the feed stood.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = trackType(trackTypes[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						addEpisodes(files[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// Set even on failure, so isRunning turns false however addTracks ends.
				finished = true;
			}
			return this;
		}

		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				// A cancel stops parsing at the next event; the tracks added so far stay, but
				// build returns null.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName is null for text events, and the equals calls below accept that.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Each item starts empty, so fields of one item never carry over into
							// the next.
							itemTitle = itemDescription = enclosure = null;
						} else if (inItem && "title".equals(name)) {
							itemTitle = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(name)) {
							// Only the url attribute is used; an item with several enclosures
							// keeps the last one.
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure gives no track.
						if (enclosure != null) {
							tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.URL));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The expanded list, or null when a feed failed or the expander was cancelled. */
		Playlist build() {
			// A cancel at any time, even after addTracks has returned, makes build give null.
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			return playlist;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return started && !finished;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}
	}
}
