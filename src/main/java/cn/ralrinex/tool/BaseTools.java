/*
 * Reports the size of an activity's default display in pixels. Both getters fill a new
 * DisplayMetrics through the window manager on every call.
 */
package cn.ralrinex.tool;

import android.app.Activity;
import android.util.DisplayMetrics;

public class BaseTools {

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getWindowsWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getWindowsHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
