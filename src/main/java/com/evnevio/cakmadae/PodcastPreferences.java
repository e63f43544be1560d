/*
 * Reads the stored player type from the default shared preferences.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast playback settings.
 */
final class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The player-type preference, PlayerType.STREAM when unset. */
	static PlayerType getPlayerType(Context context) {
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlayerType constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
