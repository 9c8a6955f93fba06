/*
 * Static helpers that convert dp to whole pixels and read the display size in pixels from the
 * window service.
 */
package com.caldalio.umabase.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

	/**
	 * dp to whole pixels, rounded.
	 */
	public static int dp2px(Resources resources, float dp) {
		// Rounds halves up: 10.5 px becomes 11, 10.4 becomes 10.
		return Math.round(SceneUtils.dp2px(resources, dp));
	}

	/**
	 * The display size in pixels.
	 */
	public static Point getDisplaySize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}
}
