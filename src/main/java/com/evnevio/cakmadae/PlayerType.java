/*
 * Lists the playback preferences; STREAM is the only one defined.
 */
package com.evnevio.cakmadae;

/**
 * How the user prefers tracks to be played.
 */
enum PlayerType {
	STREAM
}
