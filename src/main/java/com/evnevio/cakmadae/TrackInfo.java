/*
 * Holds three tag strings with package access and no behaviour.
 */
package com.evnevio.cakmadae;

/**
 * Tag data of a track, handed to TrackInfoLoadedCallback. Any field may be null.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
