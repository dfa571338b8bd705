/*
 * Shows short or long toasts from any thread. On the main thread the toast is made directly.
 * Otherwise a Runnable is posted to a Handler bound to the main looper.
 */
package cn.ralrinex.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast显示（任何线程都可调用，在主线程显示）
 */
public class ToastHandler {

	public static void showViewToastText(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showViewLongToastText(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG);
	}

	private static void show(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			// Toast needs a looper on the thread that creates it, so building one on a worker
			// thread that has no looper would throw.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}
}
