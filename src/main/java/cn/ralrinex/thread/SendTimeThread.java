/*
 * Never ends on its own: the receiver counts the ticks and calls stopThread, which ends the loop
 * and produces the single what 1.
 */
package cn.ralrinex.thread;

import android.os.Handler;

/**
 * 验证码倒计时线程：每秒发送一次 what 2，stopThread 后发送一次 what 1
 */
public class SendTimeThread extends Thread {

	private static final int COUNTDOWN_OK_CODE = 1;
	private static final int COUNTDOWN_CODE = 2;

	private Handler handler;
	private volatile boolean isRunning = true;

	public SendTimeThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				sleep(1000L);
			} catch (InterruptedException e) {
				break;
			}
			// The flag is rechecked after sleeping so that no tick is sent after stopThread.
			if (isRunning) {
				handler.obtainMessage(COUNTDOWN_CODE).sendToTarget();
			}
		}
		handler.obtainMessage(COUNTDOWN_OK_CODE).sendToTarget();
	}

	public void stopThread() {
		isRunning = false;
		interrupt();
	}
}
