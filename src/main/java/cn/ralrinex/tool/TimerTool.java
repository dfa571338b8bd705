/*
 * A one-shot TimerTask that cancels itself when it fires. It then switches to the activity's UI
 * thread, because timer tasks run on a background thread. There it closes the loading dialog and
 * sends what 1 to the handler.
 */
package cn.ralrinex.tool;

import android.app.Activity;
import android.os.Handler;

import cn.ralrinex.view.LoadingDialogWithWord;

import java.util.TimerTask;

/**
 * 清除缓存后的定时任务：关闭进度框，通知handler（what 1），只执行一次
 */
public class TimerTool extends TimerTask {

	private Activity activity;
	private LoadingDialogWithWord dialog;
	private Handler handler;

	public TimerTool(Activity activity, LoadingDialogWithWord dialog, Handler handler) {
		this.activity = activity;
		this.dialog = dialog;
		this.handler = handler;
	}

	@Override
	public void run() {
		cancel();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
				handler.obtainMessage(1).sendToTarget();
			}
		});
	}
}
