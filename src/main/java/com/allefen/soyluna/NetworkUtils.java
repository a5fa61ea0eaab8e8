package com.allefen.soyluna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for downloads and cache upkeep, callable off the main thread. Before init they
 * answer true.
 */
public final class NetworkUtils
{
	private static Context appContext;

	public static void init(final Context context) {
		NetworkUtils.appContext = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		final NetworkInfo info = NetworkUtils.activeNetwork();
		return NetworkUtils.appContext == null || (info != null && info.isConnected());
	}

	/**
	 * Queued downloads start only on an unmetered network.
	 */
	public static boolean isAutoDownloadEnabled() {
		if (NetworkUtils.appContext == null) {
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) NetworkUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
	}

	private static NetworkInfo activeNetwork() {
		if (NetworkUtils.appContext == null) {
			return null;
		}
		return ((ConnectivityManager) NetworkUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
