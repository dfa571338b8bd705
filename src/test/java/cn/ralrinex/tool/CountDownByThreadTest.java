package cn.ralrinex.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownByThreadTest {

	/** Runs a countdown to endTime and returns "what:text" for every message it posted. */
	private static List<String> countDown(long endTime, boolean isReturnlist) throws InterruptedException {
		final List<String> seen = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				seen.add(msg.what + ":" + msg.obj);
			}
		};
		new CountDownByThread(endTime, handler, isReturnlist).begin();
		long deadline = System.currentTimeMillis() + 10000;
		while ((seen.isEmpty() || !seen.get(seen.size() - 1).endsWith(":ok"))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return seen;
	}

	@Test
	public void countsDownTheSecondsThenSaysOk() throws Exception {
		List<String> seen = countDown(System.currentTimeMillis() + 2500, false);
		assertEquals("[1:距离开放还有 0 天 0时 0分 1秒, 1:距离开放还有 0 天 0时 0分 0秒, 1:ok]", seen.toString());
	}

	@Test
	public void listFormWithinADayUsesWhatThree() throws Exception {
		List<String> seen = countDown(System.currentTimeMillis() + 1500, true);
		assertEquals("[3:0-0-0-0, 1:ok]", seen.toString());
	}
}
