/*
 * Static helpers that read from themes: resolved resource ids, a theme derived from a style, and
 * colours read through obtainStyledAttributes with a fallback.
 */
package com.talveno.fntrimani;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id that a theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, attribute references are followed to the final value, so
		// resourceId is the resource at the end of a chain of attrs.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the style themeRes applied over it, as a view themed with
	 * android:theme sees it.
	 */
	public static Resources.Theme getThemeFromRes(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// newTheme starts empty. setTo copies the context theme first so the style is layered over
		// it rather than replacing it, and force true lets the style's values win.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour: what is drawn on the theme's background.
	 */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, for controls that are off, or fallback when it has none.
	 */
	public static int getTintColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	public static int getThemeColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		// A one-attribute array, so index 0 is attr. recycle in finally returns the array even
		// when getColor throws.
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
