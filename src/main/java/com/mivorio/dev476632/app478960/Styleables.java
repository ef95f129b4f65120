package com.mivorio.dev476632.app478960;

/**
 * Attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
final class Styleables {
	private Styleables() {
	}

	static final class StyleableIds {
		/** Index 0: insetForeground, the drawable drawn over the insets. */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

		private StyleableIds() {
		}
	}
}
