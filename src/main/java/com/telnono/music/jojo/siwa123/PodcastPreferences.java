/*
 * Reads the player type kept in the app's private shared preferences, falling back to STREAM when
 * no name or an unrecognised name is stored.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {

	private static final String PREFERENCES_NAME = "com.telnono.music.jojo.siwa123.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type by enum name, STREAM when none or an unknown name is stored.
	 */
	static PlayerType getPlayerType(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			// valueOf throws IllegalArgumentException for any string that matches no constant
			// exactly (case counts), and the catch turns that into STREAM.
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
