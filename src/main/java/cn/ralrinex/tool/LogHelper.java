/*
 * Writes error and info logs only in debug builds. String.valueOf turns a null message into the
 * text "null" instead of failing.
 */
package cn.ralrinex.tool;

import android.util.Log;

import cn.ralrinex.BuildConfig;

/**
 * 日志（只在调试版输出；msg 可以为 null）
 */
public class LogHelper {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
}
