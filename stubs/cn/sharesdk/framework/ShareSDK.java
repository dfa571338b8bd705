package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ShareSDK share service (a plain stand-in: no share platform is reached). */
public class ShareSDK {

	/**
	 * Only logs the package name, unlike the real ShareSDK initialization.
	 */
	public static void initSDK(Context context) {
		Log.i("ShareSDK", "initSDK " + context.getPackageName());
	}
}
