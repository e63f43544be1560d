/*
 * Load and expand each have in-progress, done, error and cancelled states, save has no cancelled
 * state, and UNKNOWN stands apart.
 */
package com.evnevio.cakmadae;

/**
 * The status of a playlist manager. Managers store name() in their prefs and read it back with
 * valueOf, so the names must not change.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
