package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource, such as a theme overlay, that the attribute names in the context's theme; 0
	 * when the theme does not set it.
	 */
	static int findThemeAttr(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		if (ctx.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/**
	 * The primary text colour of a theme, such as the colour of a toolbar's title under the
	 * toolbar's theme overlay.
	 */
	static ColorStateList resolveAttr(Context ctx, int themeResId) {
		TypedArray a = new ContextThemeWrapper(ctx, themeResId)
				.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColorStateList(0);
		} finally {
			a.recycle();
		}
	}

	/** The colour of the default state; black when there is none. */
	static int resolveColor(ColorStateList colors) {
		return colors != null ? colors.getDefaultColor() : Color.BLACK;
	}
}
