/*
 * Holds mutable per-URI cache data in public fields that other code reads and writes directly;
 * empty() gives a fresh entry in state NONE with no file and size 0.
 */
package com.evnevio.cakmadae;

/**
 * One entry of the audio cache index: the download/play state of a download URI and, once it is
 * downloaded, the name of its file in the cache directory.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;

	/**
	 * true while the downloaded file is stored in, and usable from, the cache
	 */
	public boolean cached;

	/**
	 * The cached file's name inside the cache directory, or "" when there is none
	 */
	public String fileName = "";

	/**
	 * The value stored by setItemSize; 0 means reset
	 */
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
