/*
 * Thin wrappers that build an explicit Intent from the calling activity to a target class and can
 * attach a Bundle as extras. The Intent then starts an activity, an activity that returns a result
 * under requestCode, or a service. Stopping a service instead uses an action Intent.
 */
package cn.ralrinex.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转和服务启停
 */
public class CallBackAction {

	public static void callActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static void callActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * 跳转并等待返回结果
	 */
	public static void callSetResultActivity(Activity activity, Class<?> cls,
			Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void callSetResultNoBundleActivity(Activity activity,
			Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}

	public static void callService(Activity activity, Class<?> cls) {
		activity.startService(new Intent(activity, cls));
	}

	/**
	 * 按 action 停止服务（指定本应用的包名）
	 */
	public static void stopService(Context context, String action) {
		Intent intent = new Intent(action);
		// Limiting the action Intent to this app's package makes it explicit, which stopService
		// requires on newer Android versions, and keeps it from matching another app's service.
		intent.setPackage(context.getPackageName());
		context.stopService(intent);
	}
}
