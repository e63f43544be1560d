/*
 * Keeps the audio cache index as an access-ordered LinkedHashMap from key to CacheItem, bounded by
 * capacity. A put past capacity evicts the eldest entry and deletes its cached file, reporting
 * through fileDeleteCallback. The setItem methods create items on demand and tell
 * cacheChangeListener about real changes. writeTo and readFrom move the index to and from a data
 * stream, and mergeFrom folds another index in. All file paths are built under audio_cache in the
 * app's external files directory.
 */
package com.evnevio.cakmadae;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache index: download URI to CacheItem, least recently used first. Every
 * method is synchronized because the index is used from worker threads too.
 */
class AudioCacheMap {

	interface FileDeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Capacity 0 makes removeEldestEntry drop every entry right after its put (size 1 > 0), so
	 * this map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called from inside the synchronized setItem, so it runs on the caller's thread with this
	 * map's lock held.
	 */
	StatusListener cacheChangeListener;

	FileDeleteCallback fileDeleteCallback;

	private final int capacity;

	/**
	 * With access order, get and put move an entry to the end, so the eldest is the least recently
	 * used; containsKey does not count as access.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Checked after each put. Example: with capacity 2, a third new key gives size 3 > 2,
			// so the least recently used entry is dropped.
			if (size() <= capacity) {
				return false;
			}
			// Past capacity the least recently used item goes, and its cached file with it.
			CacheItem item = eldest.getValue();
			// Entries without the cached flag or with an empty file name are only dropped from the
			// index; nothing is deleted on disk.
			if (item.cached && item.fileName.length() > 0) {
				File file = new File(getCacheDirectory(), item.fileName);
				// The result of delete only goes to the callback; the entry is evicted either way.
				boolean success = file.delete();
				if (fileDeleteCallback != null) {
					fileDeleteCallback.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), success);
				}
			}
			return true;
		}
	};

	AudioCacheMap(int capacity, FileDeleteCallback callback) {
		this.capacity = capacity;
		this.fileDeleteCallback = callback;
	}

	/**
	 * Adds other's items; of a key in both maps, the cached/DOWNLOADED entry wins
	 */
	synchronized void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// Other's entries are copied under its lock, so the loop below works on a snapshot while
		// other may keep changing.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> entry : entries) {
			CacheItem mine = items.get(entry.getKey());
			// Example: this map has K as NONE and other has K as DOWNLOADED, so other's item
			// replaces it; when both are downloaded, this map's item stays.
			if (mine == null || (isDownloaded(entry.getValue()) && !isDownloaded(mine))) {
				// The same CacheItem object is stored, so both maps share it; this put can also
				// evict this map's eldest entry.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private static boolean isDownloaded(CacheItem item) {
		return item.cached || item.state == CacheItem.CacheState.DOWNLOADED;
	}

	synchronized void setItemSize(String key, int size) {
		setItem(key, size, null, null);
	}

	synchronized void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
		setItem(key, size, state, null);
	}

	synchronized void setItemState(String key, CacheItem.CacheState state) {
		setItem(key, null, state, null);
	}

	synchronized void setItemFlag(String key, boolean cached) {
		setItem(key, null, null, cached);
	}

	/**
	 * Creates the item if it is missing, stores the given values (null ones are left alone) and
	 * tells cacheChangeListener if anything changed
	 */
	private void setItem(String key, Integer size, CacheItem.CacheState state, Boolean cached) {
		CacheItem item = items.get(key);
		// A newly created item always counts as a change, so the listener hears about a new key
		// even when the given values match the empty defaults.
		boolean changed = item == null;
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		if (size != null && item.size != size) {
			item.size = size;
			changed = true;
		}
		if (state != null && item.state != state) {
			item.state = state;
			changed = true;
		}
		if (cached != null && item.cached != cached) {
			item.cached = cached;
			changed = true;
		}
		if (changed && cacheChangeListener != null) {
			// The listener gets the key and the item's current state, even when only the size or
			// the flag changed.
			cacheChangeListener.onStatusChanged(key, item.state);
		}
	}

	/**
	 * Records the download target of key; the item keeps its file name
	 */
	synchronized void setItemPath(String key, String path) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		// Only the last path segment is kept, for example ab12.mp3, and the full path is rebuilt
		// under getCacheDirectory. Unlike setItem, this does not notify cacheChangeListener.
		item.fileName = new File(path).getName();
	}

	synchronized boolean isInCache(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isFullyCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The downloaded file of uri in the app's index (audio_cache.dat), or null when it has none
	 */
	static File cachedFile(String uri) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null || !cache.isFullyCached(uri)) {
			return null;
		}
		File file = new File(cache.getCachedFilePath(uri));
		// An item flagged as cached whose file is missing on disk also gives null.
		return file.exists() ? file : null;
	}

	/**
	 * The absolute path of a known key's file, or of the given file name in the cache directory
	 */
	synchronized String getCachedFilePath(String keyOrFileName) {
		CacheItem item = items.get(keyOrFileName);
		// A key unknown to the index is treated as a file name: "a.mp3" gives the cache directory
		// plus a.mp3.
		return new File(getCacheDirectory(), item != null ? item.fileName : keyOrFileName).getAbsolutePath();
	}

	/**
	 * A target path in the cache directory for key: the MD5 of key, with the extension of the URI's
	 * file name, so the same key always gets the same file
	 */
	synchronized String getDownloadPath(String key) {
		String name;
		try {
			StringBuilder hex = new StringBuilder();
			// The 16 digest bytes become 32 lowercase hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			name = hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
		String path = Uri.parse(key).getPath();
		if (path != null) {
			// Example: a key whose path is /a/song.mp3 gives the last segment song.mp3 and the
			// name of 32 hex digits followed by .mp3. A last segment without a dot adds no
			// extension, and a query string never affects the result.
			String last = path.substring(path.lastIndexOf('/') + 1);
			int dot = last.lastIndexOf('.');
			if (dot >= 0) {
				name += last.substring(dot);
			}
		}
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	String getCacheDirectory() {
		return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getAbsolutePath();
	}

	synchronized CacheItem.CacheState getItemState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// The fresh empty item for an unknown key is not stored, so changing it leaves the index
		// as it is.
		return item != null ? item : CacheItem.empty();
	}

	synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		// Gives "" rather than null, both for an unknown key and for an item without a file name.
		return item != null && item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getAbsolutePath() : "";
	}

	/**
	 * Writes the index file: the item count, then per item its key, state, cached flag, file name
	 * and size, least recently used first
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Iterating an access-ordered map does not reorder it, so the file keeps
		// least-recently-used order, and readFrom restores that order by putting in file order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.fileName);
			out.writeInt(item.size);
		}
	}

	/**
	 * Adds the items of an index file written by writeTo
	 */
	synchronized void readFrom(DataInputStream in) throws IOException {
		// Items are added on top of existing ones: a key already present is replaced and becomes
		// most recent. If the file holds more items than capacity, the earliest ones are evicted
		// during the read, which deletes their cached files.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = CacheItem.empty();
			// An unknown state name throws IllegalArgumentException and leaves the items read so
			// far in the map.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.fileName = in.readUTF();
			item.size = in.readInt();
			items.put(key, item);
		}
	}
}
