package com.allefen.soyluna;

import android.content.Context;

/**
 * The app's label, used as the fallback share text.
 */
public final class AppInfo
{
	public static int getLabelId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(final Context context, final int labelId) {
		return context.getString(labelId);
	}
}
