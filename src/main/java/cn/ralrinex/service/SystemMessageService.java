/*
 * Polls the server for system messages while the service runs. A background thread wakes every
 * five seconds and posts a request code to a main-looper Handler. The handler starts a GetDataTask
 * that reports back to the same handler. On a 200 reply the items are stored through
 * SystemMessageDao and each one may raise a notification, depending on its ctype and the user's
 * settings. Stopping the service ends the loop through the shared volatile flag.
 */
package cn.ralrinex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.ralrinex.R;
import cn.ralrinex.SystemMessageListActivity;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.SystemMessageDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.ToastHandler;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageService extends Service  {
	private final static String TAG = SystemMessageService.class.getSimpleName();
	/**
	 * The value the polling thread posts to ask the handler for a new request; it must differ from
	 * the reply codes 200 and 404 handled in the same switch.
	 */
	private final static int REQUEST_MESSAGE_CODE = 3;
	private Handler handler;
	private ArrayList<BasicNameValuePair> param;
	private SystemMessageDao sdb;
	// 循环请求系统消息的线程
	private SystemMessageListener msgListener;
	//设置取消线程
	private volatile boolean bThreadRunning = true; 

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		LogHelper.e(TAG, new StringBuilder(TAG).append("--------").append("start").toString());
		initHandler();
		initData();
		startGetMessageThread();
	}

	private void initData() {
		param = new ArrayList<>();
		
		sdb = new SystemMessageDao(this);
	}

	// 在主线程里面处理消息并更新UI界面
	private void initHandler() {
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case REQUEST_MESSAGE_CODE:
						getSystemMessageRequest();
						break;
					// A reply whose obj holds the response body as a JSON string, with its own
					// code field checked below.
					case 200:
						String result = (String) msg.obj;
						JSONObject info = new JSONObject(result);
						switch (info.getInt("code")) {
						case 200:
							// The items are stored before any notification is shown, so they are
							// saved even when every notification type is turned off.
							JSONArray jsonArray = StringHelper.jsonResult(result, "jsons");
							sdb.insertSystemMessage(jsonArray);
							initNotification(jsonArray);
							break;
						// Code 204 is ignored, with no toast and no database write.
						case 204:
							break;
						default:
							showToast("网络繁忙！错误代码：" + info.getInt("code"));
							break;
						}
						break;
					case 404:
						showToast("网络繁忙！");
						break;
					}
				} catch (Exception e) {
					// A malformed reply or a missing code field ends up here and is only logged,
					// so polling carries on.
					LogHelper.e("drawView----jsons", "jsonError--------" + e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}

	private void getSystemMessageRequest() {
		// param is reused between requests and cleared first, so each request sends only the
		// current ssId. It is only touched on the main thread through this handler.
		if (!param.isEmpty()) {
			param.clear();
		}
		if (NetworkUitl.is_Network_Available(this)) {
			param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
			GetDataTask requestTask = new GetDataTask(
					"https://api.server.example:8080/JIERIYUE/getSystemMessage", handler);
			requestTask.setParams(param, true);
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void startGetMessageThread() {
		msgListener = new SystemMessageListener();
		msgListener.start();
	}

	private void initNotification(JSONArray jsonArray) {
		int len = jsonArray.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				try {
					JSONObject info = jsonArray.getJSONObject(i);
					String nicknameString = info.getString("nickname");
					String content = info.getString("content");
					// Types 0 and 2 are gated by haveComment and type 1 by havePraise, while 3 and
					// 4 always notify. Any other ctype is skipped. A bad item is caught per item,
					// so the rest of the array is still processed.
					switch (info.getInt("ctype")) {
					case 0:
						if (getSharedPerefrenceBoolean("haveComment")) {
							showNotification(new StringBuilder(nicknameString)
									.append("评论了你").toString(), content);
						}
						break;
					case 1:
						if (getSharedPerefrenceBoolean("havePraise")) {
							showNotification(new StringBuilder(nicknameString)
									.append("赞了你").toString(), content);
						}
						break;
					case 2:
						if (getSharedPerefrenceBoolean("haveComment")) {
							showNotification(new StringBuilder(nicknameString)
									.append("回复了你").toString(), content);
						}
						break;
					case 3:
						showNotification("约贴", content);
						break;
					case 4:
						showNotification("新粉丝", content);
						break;
					}
				} catch (JSONException e) {
					LogHelper.e(TAG, "jsonError----" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	// title:消息的主状态 content
	@SuppressWarnings("deprecation")
	private void showNotification(String title, String content) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.app)
				.setContentTitle(title).setContentText(content)
				.setWhen(System.currentTimeMillis()).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置default是要震动和有声音
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (getSharedPerefrenceBoolean("sound")) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		} else {
			notification.sound = null;
		}
		if (getSharedPerefrenceBoolean("shock")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else {
			notification.vibrate = null;
		}
		Intent intent = new Intent(this, SystemMessageListActivity.class);
		// All system notifications use request code 0 and notification id 0. If three items arrive
		// in one reply, each replaces the previous one, and only the third stays shown.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.contentIntent = pendingIntent;

		nm.notify(0, notification);
	}

	class SystemMessageListener extends Thread {
		public SystemMessageListener() {
			bThreadRunning = true;
		}
		public void stopThread() {
			bThreadRunning = false;
			interrupt();
		}

		public void startThread() {
			bThreadRunning = true;
		}

		public void run() {
			// The flag is checked once per cycle, so a request is posted about every five seconds
			// until it is cleared.
			while (bThreadRunning) { // 没有停止线程
				try {
					//默认5秒后更新一次
					sleep(5000L);
					handler.obtainMessage(REQUEST_MESSAGE_CODE).sendToTarget();
				} catch (InterruptedException e) {
					// stopThread interrupts the sleep, and this catch lets the loop check the flag
					// again and exit without posting.
					e.printStackTrace();
				}
			}
		}
	}	

	/**
	 * Stopping the listener here ends the polling, so no more requests are posted after the
	 * service is gone.
	 */
	@Override
	public void onDestroy() {
		// 关闭一个线程
		msgListener.stopThread();
		LogHelper.e(TAG, "----------stop");
		super.onDestroy();
	}

	private final IBinder binder = new MyBinder();

	public class MyBinder extends Binder {
		SystemMessageService getService() {
			// Lets a bound client in this package reach the running service instance directly.
			return SystemMessageService.this;
		}
	}

	public String getSharedPerefrenceString(final String key) {
		return SharedPreferencesHelper.getString(AppApplication.getInstance(),
				0, key);
	}
	
	/**
	 * Reads a boolean setting by key through SharedPreferencesHelper. It is used for the sound,
	 * shock, haveComment and havePraise checks.
	 */
	public boolean getSharedPerefrenceBoolean(final String keyType) {
		return SharedPreferencesHelper.getBoolean(AppApplication.getInstance(),
				0, keyType);
	}
	
	protected void showToast(String msg) {
		ToastHandler.showViewLongToastText(AppApplication.getInstance(), msg);
	}
}
