package com.allefen.soyluna;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type is kept in the default preferences under "PLAYER_TYPE"; STREAM when unset.
 */
public final class PodcastPreferences
{
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
