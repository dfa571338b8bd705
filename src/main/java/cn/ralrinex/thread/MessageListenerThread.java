/*
 * Polls the unread count every 3 seconds on its own thread and posts it to the handler as what 2,
 * with the count as obj. The DAO it opens is closed when the loop ends, including when the thread
 * starts already stopped.
 */
package cn.ralrinex.thread;

import android.content.Context;
import android.os.Handler;

import cn.ralrinex.dao.SystemMessageDao;
import cn.ralrinex.io.rong.RongController;

import io.rong.imkit.RongIM;

/**
 * 未读消息监听线程：每隔几秒把未读数（系统消息 + 融云私信）作为 what 2 发送给handler，直到 stopThread
 */
public class MessageListenerThread extends Thread {

	private static final int MESSAGE_THREAD_RUN = 2;
	private static final long SPACE_TIME = 3000L;

	private Context context;
	private Handler handler;
	private volatile boolean isStop;

	/**
	 * @param isStop true 时线程启动后不做任何事
	 */
	public MessageListenerThread(Context context, Handler handler, boolean isStop) {
		this.context = context;
		this.handler = handler;
		this.isStop = isStop;
	}

	@Override
	public void run() {
		SystemMessageDao sdb = new SystemMessageDao(context);
		while (!isStop) {
			int count = sdb.getNotReadCount();
			// 融云未初始化时没有实例
			if (RongIM.getInstance() != null) {
				// Private-chat unread messages are added only when RongIM has an instance.
				count += RongController.getTotalUnReadMessage();
			}
			handler.obtainMessage(MESSAGE_THREAD_RUN, count).sendToTarget();
			try {
				sleep(SPACE_TIME);
			} catch (InterruptedException e) {
				break;
			}
		}
		sdb.close();
	}

	public void stopThread() {
		// Interrupting as well as setting the flag wakes the thread from sleep at once, instead of
		// after up to 3 seconds.
		isStop = true;
		interrupt();
	}
}
