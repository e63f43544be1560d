/*
 * A single-method callback that is given the cache item's string key and its new state.
 */
package com.evnevio.cakmadae;

/**
 * Told the new state of a cache item after every change to it.
 */
interface StatusListener {

	void onStatusChanged(String key, CacheItem.CacheState state);
}
