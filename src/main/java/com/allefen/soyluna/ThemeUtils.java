package com.allefen.soyluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils
{
	public static int getAttrColor(final Context context, final int attr) {
		final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		final int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/**
	 * The resource id an attribute holds, or 0 when the theme doesn't set it.
	 */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false)) {
			return value.resourceId != 0 ? value.resourceId : value.data;
		}
		return 0;
	}

	public static Context createThemedContext(final Context context, final int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The readable text and icon colour of a themed context.
	 */
	public static int getPrimaryColor(final Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The secondary (inactive) text colour of a themed context, else the fallback.
	 */
	public static int getSecondaryColor(final Context context, final int fallback) {
		final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		final int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
