package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's update service (a plain stand-in): there is no update server, so a check
 * always finds no newer version than the installed one.
 */
public class UmengUpdateAgent {
	/**
	 * This flag only changes the log text, and no network type is ever checked.
	 */
	private static boolean onlyWifi = true;

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		onlyWifi = updateOnlyWifi;
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check (onlyWifi=" + onlyWifi + "): no newer version than "
				+ context.getPackageName());
	}
}
