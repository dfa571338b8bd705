/*
 * Logging happens only after setDebugMode(true); init registers nothing, unlike JPush's init,
 * which starts its push service.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push service's client (a plain stand-in: no push server is reached). It keeps
 * the action and extra names that the app's receiver listens for; the calls only log.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String TAG = "JPushInterface";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug) {
			Log.i(TAG, "init " + context.getPackageName());
		}
	}

	public static void onResume(Context context) {
		if (debug) {
			Log.i(TAG, "onResume " + context.getClass().getSimpleName());
		}
	}

	public static void onPause(Context context) {
		if (debug) {
			Log.i(TAG, "onPause " + context.getClass().getSimpleName());
		}
	}
}
