package com.allefen.soyluna;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens' calls run and show no ad.
 */
public final class AdHelper
{
	public static void loadContentAd(final Activity activity, final LinearLayout container) {
	}

	public static void resume() {
	}
}
