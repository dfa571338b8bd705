/*
 * Runs a background thread that wakes once a second, recomputes the time left until endTime,
 * splits it into days, hours, minutes and seconds, and posts it to the handler. In list mode it
 * posts a "d-h-m-s" string with message code 3 when one day or less remains and code 1 otherwise;
 * otherwise it posts a readable sentence with code 1. After time runs out it posts "ok" with code
 * 1 and the thread ends.
 */
package cn.ralrinex.tool;

import android.os.Handler;

public class CountDownByThread {
	/**
	 * These fields are written by the worker thread on every tick, so reading them from another
	 * thread may see stale values.
	 */
	long day;
	long hour;
	long minutes;
	long seconds;
	long distTime;
	long currentTime;
	long endTime;
	private String times;
	private boolean isReturnlist;
	private Handler handler;
	/**
	 * 86,400,000 ms; in list mode it picks message code 3 over 1.
	 */
	private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000;

	public CountDownByThread() {
		// Starting at 1 makes the while loop in begin() run at least once.
		this.distTime = 1;
		this.times = "";
	}

	public CountDownByThread(long endTime, Handler handler,
			boolean isReturnlist) {
		this.distTime = 1;
		this.times = "";
		this.endTime = endTime;
		this.handler = handler;
		this.isReturnlist = isReturnlist;
	}

	public void begin() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (distTime > 0) {
					try {
						// Sleeping before the computation means the first update arrives one
						// second after begin().
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentTime = System.currentTimeMillis();
					distTime = endTime - currentTime;
					// Example: 90,061,000 ms left is 90,061 s, giving day 1, hour
					// (90061-86400)/3600 = 1, minutes (3661-3600)/60 = 1, seconds 1.
					day = distTime / 1000 / (3600 * 24);
					hour = (distTime / 1000 - day * (3600 * 24)) / 3600;
					minutes = (distTime / 1000 - day * (24 * 3600) - hour
							* 3600)
							/ 60;
					seconds = distTime / 1000 - day * (24 * 3600) - hour * 3600
							- minutes * 60;
					// On the tick where the deadline has passed, nothing is posted here; only the
					// "ok" after the loop follows.
					if (distTime > 0) {
						if (isReturnlist) {
							if (distTime <= ONE_DAY_TIME) {
								// Both list branches build the same string and differ only in the
								// message code.
								times = day + "-" + hour + "-" + minutes + "-"
										+ seconds;
								handler.obtainMessage(3, times).sendToTarget();
							} else {
								times = day + "-" + hour + "-" + minutes + "-"
										+ seconds;
								handler.obtainMessage(1, times).sendToTarget();
							}
						} else {
							handler.obtainMessage(
									1,
									"距离开放还有 " + day + " 天 " + hour + "时 "
											+ minutes + "分 " + seconds + "秒")
									.sendToTarget();
						}
					}
				}

				handler.obtainMessage(1, "ok").sendToTarget();
			}
		}).start();

	}

}
