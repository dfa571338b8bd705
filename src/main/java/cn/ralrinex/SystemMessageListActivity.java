/*
 * Shows stored system notifications as a hand-built list that is rebuilt on a timer while the
 * screen is visible. A MessageListener thread waits 300 ms on its first pass and 8 seconds after
 * that, then posts GET_MESSAGE_CODE to a handler on the main looper. The handler clears the list
 * layout and inflates one row per cursor row from SystemMessageDao. Each row's JSON column fills
 * the row, and its nested "aInfo" object is packed into a Bundle when the row is tapped. The
 * isFirst flag is shared between the activity and the thread; onStop and back press stop polling,
 * and onRestart starts a fresh thread.
 */
package cn.ralrinex;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.dao.SystemMessageDao;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class SystemMessageListActivity extends SwipeBackActivity implements
		View.OnClickListener {
	private TextView title;
	private TextView back;
	private TextView cleanBtn;
	private TextView loadingText;
	private ImageView releaseBtn;
	private LinearLayout msgListLayout;// 消息列表layout

	/**
	 * Bound to the main looper, so rows are rebuilt on the UI thread even though the polling
	 * thread sends the messages.
	 */
	private Handler handler;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private SystemMessageDao sdb;// 通知数据库

	/**
	 * Holds only the latest polling thread, because each startLoadMsg replaces it; stopThread
	 * therefore reaches only that one.
	 */
	private MessageListener messageListener;
	/**
	 * Read and cleared by the polling thread: while true, the next wait is 300 ms instead of 8 s,
	 * so the list appears soon after create or restart.
	 */
	private boolean isFirst = true;
	private static final int GET_MESSAGE_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.notify_list_activity);
		// initView must run before initData, which sets text and listeners on the found views, and
		// initHandler must run before startLoadMsg, whose thread posts to the handler.
		initView();
		initHandler();
		initData();
		startLoadMsg();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		cleanBtn = (TextView) findViewById(R.id.right_text);
		loadingText = (TextView) findViewById(R.id.loading_tips);
		releaseBtn = (ImageView) findViewById(R.id.release_btn);
		msgListLayout = (LinearLayout) findViewById(R.id.notify_list_layout);
		super.initView();
	}

	@Override
	protected void initData() {
		title.setText("通知");
		cleanBtn.setText("清空");
		cleanBtn.setClickable(true);
		cleanBtn.setVisibility(View.VISIBLE);
		releaseBtn.setVisibility(View.GONE);
		back.setOnClickListener(this);
		cleanBtn.setOnClickListener(this);
		sdb = new SystemMessageDao(this);
		imageLoader = ImageLoader.getInstance();// 图片加载器
		options = Options.getListOptions();// 图片加载器设置
		super.initData();
	}

	@Override
	public void onBackPressed() {
		// stopThread only clears the loop flag, so a thread in the middle of a sleep may still
		// post one more refresh before it exits.
		messageListener.stopThread();
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.right_text:
			// Clears both the screen and the stored notifications; the next poll rebuilds from the
			// emptied store and finds no rows.
			msgListLayout.removeAllViews();
			sdb.cleanSystemMessage();// 清空数据库
			break;

		default:
			break;
		}

	}

	@Override
	protected void onStop() {
		messageListener.stopThread();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resets the short first delay, so the new thread's first refresh comes after 300 ms
		// instead of 8 s.
		isFirst = true;
		startLoadMsg();
	}

	/**
	 * 动态添加布局
	 */
	private void initMsgContent() {

		// A null cursor shows the empty-list text. A cursor with zero rows adds nothing and hides
		// the loading text.
		Cursor cu = sdb.getSystemMessage();
		if (cu != null) {
			int len = cu.getCount();
			// Columns are read by index: 0 is the row id, 1 is the JSON text, and 2 is the read
			// state.
			cu.moveToFirst();
			for (int i = 0; i < len; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.notify_list_item, null);// 配置数据

				RoundImageView headView = (RoundImageView) view
						.findViewById(R.id.headimg);
				RelativeLayout itemLayout = (RelativeLayout) view
						.findViewById(R.id.item_layout);
				TextView nickname = (TextView) view.findViewById(R.id.nickname);
				TextView role = (TextView) view.findViewById(R.id.role);
				TextView content = (TextView) view.findViewById(R.id.content);
				TextView time = (TextView) view.findViewById(R.id.time);
				TextView textContent = (TextView) view
						.findViewById(R.id.text_content);
				final TextView readFlag = (TextView) view
						.findViewById(R.id.system_message_count);
				ImageView dynamicImageView = (ImageView) view
						.findViewById(R.id.dynamic_pic);

				// The id is captured outside the JSON parsing so that the click handler marks
				// exactly this row as read.
				final int id = cu.getInt(0);
				// Any missing key or bad number stops the rest of the setup for this row, but the
				// partly filled view is still added below.
				try {
					final JSONObject info = new JSONObject(cu.getString(1));
					imageLoader.loadImage("https://www.appserver.example:8080/publicfile/picture/head/"
							+ info.getString("head"), options,
							new ImageListener(headView));// 加载头像
					nickname.setText(info.getString("nickname"));
					role.setText(info.getString("role"));
					content.setText(info.getString("content"));
					// dateTime goes through get().toString() and parseLong, so both a JSON number
					// and a numeric string are accepted.
					time.setText(TimeUtil.perTimeformat(Long.parseLong(info.get(
							"dateTime").toString())));
					// When isHavePic is false, the value under "picUrl" is shown as the row's text
					// instead of being loaded as an image.
					if (info.getBoolean("isHavePic")) {
						textContent.setVisibility(View.GONE);
						dynamicImageView.setVisibility(View.VISIBLE);
						imageLoader.loadImage("https://www.appserver.example:8080/publicfile/picture/activity/"
								+ info.getString("picUrl"), options,
								new ImageListener(dynamicImageView));// 加载通知图片
					} else {
						textContent.setVisibility(View.VISIBLE);
						dynamicImageView.setVisibility(View.GONE);
						textContent.setText(info.getString("picUrl"));
					}
					if (info.getBoolean("sex")) {
						role.setBackgroundResource(R.drawable.sex_boy_bg);
					} else {
						role.setBackgroundResource(R.drawable.sex_girl_bg);
					}

					// 0 = unread, 1 = read
					switch (cu.getInt(2)) {
					case 0:
						readFlag.setVisibility(View.VISIBLE);
						break;
					case 1:
						readFlag.setVisibility(View.GONE);
						break;
					default:
						break;
					}
					// If "aInfo" is missing, the exception skips the click listener, so the row is
					// shown but does nothing when tapped.
					final JSONObject infos = info.getJSONObject("aInfo");
					// ctype 3 or 4 hides both the text and the picture, overriding the isHavePic
					// choice above, and the tap handler opens a profile screen for these rows.
					if (info.getInt("ctype") == 3 || info.getInt("ctype") == 4) {
						textContent.setVisibility(View.GONE);
						dynamicImageView.setVisibility(View.GONE);

					}
					itemLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							try {
								if (info.getInt("ctype") != 3
										&& info.getInt("ctype") != 4) {
									Bundle b = new Bundle();
									ArrayList<String> dateTime = new ArrayList<String>();
									// isReply picks only the label appended to the formatted time;
									// the list always holds exactly one entry, which is read back
									// as actionTime.
									if (infos.getBoolean("isReply")) {
										dateTime.add(TimeUtil
												.perTimeformat(Long
														.parseLong(infos.get(
																"dateTime")
																.toString()))
												+ " 回复");
									} else {
										dateTime.add(TimeUtil
												.perTimeformat(Long
														.parseLong(infos.get(
																"dateTime")
																.toString()))
												+ " 发表");
									}

									b.putString("id", infos.get("id")
											.toString());
									b.putString("aid", infos.get("activityId")
											.toString());
									b.putString("name",
											infos.getString("name"));
									b.putString("role",
											infos.getString("role"));
									b.putString("address", infos
											.getString("city"));
									b.putString("content",
											infos.getString("content"));
									b.putString("sex", infos.getString("sex"));
									b.putString("praiseCount",
											infos.get("praiseCount").toString());
									b.putString("imageList",
											infos.getJSONArray("imageList")
													.toString());
									b.putString("zanhead",
											infos.getJSONArray("zanHeadList")
													.toString());
									b.putString("actionTime", dateTime.get(0));
									b.putString(
											"head",
											"https://www.appserver.example:8080/publicfile/picture/head/"
													+ infos.getString("headImage"));
									b.putBoolean("isMycollection", false);
									// The key is looked up exactly as spelled here, so the stored
									// JSON must use the same spelling or the tap fails.
									b.putInt("commentCount",
											infos.getInt("commmentCount"));
									b.putString("index", "0");
									b.putInt("classId", 0);
									CallBackAction.callActivity(
											SystemMessageListActivity.this,
											DynamicDetailActivity.class, b);

								} else {
									Bundle b = new Bundle();
									b.putString("id", infos.get("id")
											.toString());
									// The whole aInfo object is passed as text, so the profile
									// screen receives every field and not only the id.
									b.putString("jsons", infos.toString());
									b.putInt("result", 0);
									CallBackAction.callActivity(
											SystemMessageListActivity.this,
											PersonalInformation.class, b);
								}
								// These steps run only after the next screen was launched without
								// a JSON error, so a failed tap leaves the row unread.
								// Notification id 0 is cancelled.
								NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);// 清除通知栏消息
								manager.cancel(0);
								readFlag.setVisibility(View.GONE);
								sdb.setSystemMessageRead(id);
							} catch (Exception e) {
								LogHelper.e("sysitemView", "------jsonError---" + e.getMessage());
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					LogHelper.e("syslist---json", "jsonerror----" + e.getMessage());
					e.printStackTrace();
				}

				// Rows are added in cursor order, including rows whose parsing failed partway.
				msgListLayout.addView(view);// 加载到消息列表中
				cu.moveToNext();
			}
			cu.close();
			loadingText.setVisibility(View.GONE);
		}else{
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText("暂无消息");
		}
	}


	/**
	 * 开始从数据查询消息
	 */
	private void startLoadMsg() {

		// A new thread is created on every call; an earlier thread is only stopped through its
		// flag and is never joined.
		messageListener = new MessageListener();
		messageListener.start();

	}
	/**
	 * 消息监听线程
	 *
	 */
	class MessageListener extends Thread {
		private volatile boolean running = true;

		public MessageListener() {
		}

		public void stopThread() {
			running = false;
		}

		public void startThread() {
			running = true;
		}

		@Override
		public void run() {
			while (running) {
				try {
					// isFirst is changed here without synchronization with the UI thread, which
					// sets it back to true in onRestart.
					if (isFirst) {
						Thread.sleep(300);// 休眠
						isFirst = false;
					} else {
						Thread.sleep(8 * 1000);// 休眠
					}
					// Posting after each sleep means the whole list is thrown away and rebuilt
					// about every 8 seconds.
					handler.obtainMessage(GET_MESSAGE_CODE).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initHandler() {
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_MESSAGE_CODE:
					// Removing the old rows first keeps each refresh from adding duplicates.
					msgListLayout.removeAllViews();
					initMsgContent();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

	}

	/**
	 * Sets the bitmap on the given view only when loading succeeds; after a failure or cancel the
	 * view keeps whatever image the layout gave it.
	 */
	class ImageListener implements ImageLoadingListener {
		private ImageView imageView;

		public ImageListener(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// 将图片加载到iamgeview上
			imageView.setImageBitmap(loadedImage);

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	}
}
