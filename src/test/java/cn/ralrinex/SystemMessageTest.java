/*
 * Tests for message prompts and where messages go. The polling service fetches messages from the
 * backend. It stores each one once through SystemMessageDao and raises notifications according to
 * the prompt preferences. The message list, the main screen's unread badge and the push broadcast
 * receiver are also covered. twoUsers fills the fields the first two tests share. service builds
 * the service from the app's last start request, and delivered waits until the backend has handed
 * out every message and background tasks are idle. Notification flags follow the sound and vibrate
 * prompts, and comment, praise and chat prompts decide which events notify at all.
 */
package cn.ralrinex;

import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import backend.Store;

import cn.ralrinex.dao.SystemMessageDao;
import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.jpush.android.api.JPushInterface;

import io.rong.imkit.RongIM;
import io.rong.message.TextMessage;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Message prompts, the polling service, the message list, the unread badge and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest {

	/**
	 * The other user's session id, which lets requests be sent as that user.
	 */
	private String other;
	/**
	 * Backend records of the other user (he) and this device's user (me), set by twoUsers.
	 */
	private Store.User he, me;
	/**
	 * Id of the post published in twoUsers, kept as a string for request parameters and intent
	 * extras.
	 */
	private String post;

	@Before
	public void setUp() {
		App.freshBackend();
	}

	static NotificationManager notifications() {
		return (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 小刚 registers on another device; then 小红 registers on this one and has published a post
	 * (the app's way to publish starts from the topic list). Returns her main screen.
	 */
	MainActivity twoUsers() throws Exception {
		other = SettingTest.other("小刚", true, 39.9);
		MainActivity main = App.register("小红", false);
		he = App.user("小刚");
		me = App.user("小红");
		// The post is published through a direct request with this device's session id, an empty
		// place name and no pictures; it is activities index 0 because it is the only one.
		App.request("releaseActivity", "ssId", App.ssId(), "content", "一起过节吧", "category", "节日表白",
				"signatureLocation", "", "locationX", "39.9", "locationY", "116.4", "pidList", "[]");
		post = String.valueOf(App.backend().activities.get(0).id);
		return main;
	}

	/** The message service as the app started it at login. */
	static ServiceController<SystemMessageService> service() {
		Intent started = null;
		// Drains every started-service request and keeps the last. If none was started, started
		// stays null and the next line throws.
		for (Intent i; (i = shadowOf(App.app()).getNextStartedService()) != null;)
			started = i;
		assertEquals(SystemMessageService.class.getName(), started.getComponent().getClassName());
		// The service is only created, not started, through the controller; destroying it later
		// goes through the same controller.
		return Robolectric.buildService(SystemMessageService.class, started).create();
	}

	/** Waits for the service's next poll to fetch what the backend holds for her, and for its answer. */
	static void delivered() {
		// With an empty message list, the check reduces to the executor being idle. The 100 ms
		// pass afterwards runs the work the answers posted to the main thread.
		App.waitFor(() -> {
			for (Store.SystemMessage m : App.backend().messages)
				if (!m.delivered)
					return false;
			return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
		});
		App.pass(100);
	}

	static int stored() {
		android.database.Cursor cursor = new SystemMessageDao(App.app()).getSystemMessage();
		// A null cursor counts as zero stored messages.
		int count = cursor == null ? 0 : cursor.getCount();
		if (cursor != null)
			cursor.close();
		return count;
	}

	static Notification shown(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	/** Ticks the prompt boxes (by id) on the hub's 消息提醒 screen and goes back. */
	static void prompts(MainActivity main, int... boxes) {
		SettingActivity hub = SettingTest.hub(main);
		App.click(hub, R.id.setting_message);
		SettingMessageActivity prompts = App.next(SettingMessageActivity.class);
		for (int box : boxes)
			((CheckBox) prompts.findViewById(box)).performClick();
		App.click(prompts, R.id.back);
	}

	@Test
	public void pollingStoresEachMessageOnceAndNotifiesAsThePromptsSay() throws Exception {
		MainActivity main = twoUsers();
		// The chat prompt is not ticked yet, so a chat message raises no notification.
		RongIM.getInstance().receive(String.valueOf(he.id), TextMessage.obtain("在吗"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		prompts(main, R.id.setting_sound, R.id.setting_have_comment, R.id.setting_have_message);
		assertTrue(SharedPreferencesHelper.getBoolean(App.app(), 0, "sound"));
		assertFalse(SharedPreferencesHelper.getBoolean(App.app(), 0, "shock"));
		assertTrue(SharedPreferencesHelper.getBoolean(App.app(), 0, "haveComment"));
		assertFalse(SharedPreferencesHelper.getBoolean(App.app(), 0, "havePraise"));
		assertTrue(SharedPreferencesHelper.getBoolean(App.app(), 0, "havePrivateChat"));
		RongIM.getInstance().receive(String.valueOf(he.id), TextMessage.obtain("在吗?"));
		// A chat notification's id is the hash code of the sender's id string, so each sender has
		// one slot.
		Notification chat = shown(String.valueOf(he.id).hashCode());
		assertEquals("私信", shadowOf(chat).getContentTitle());
		assertEquals("在吗?", shadowOf(chat).getContentText());

		ServiceController<SystemMessageService> service = service();
		// A comment and then a praise are requested. Both are stored, giving 2 rows. The
		// notification at id 0 still shows the comment, since the praise prompt is off.
		App.request("inCommemt", "ssId", other, "id", post, "pid", "0", "content", "我也去");
		App.request("inPraise", "ssId", other, "id", post);
		delivered();
		Notification note = shown(0);
		assertEquals("小刚评论了你", shadowOf(note).getContentTitle());
		assertEquals("我也去", shadowOf(note).getContentText());
		// Sound was ticked and vibration was not, so only DEFAULT_SOUND is set. Tapping the
		// notification opens the message list.
		assertTrue((note.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(0, note.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(SystemMessageListActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, stored());

		// A pid equal to this user's id makes the comment a reply, and the title changes
		// accordingly.
		App.request("inCommemt", "ssId", other, "id", post, "pid", String.valueOf(me.id), "content", "几点?");
		delivered();
		assertEquals("小刚回复了你", shadowOf(shown(0)).getContentTitle());
		App.request("inAttention", "ssId", other, "id", String.valueOf(me.id));
		delivered();
		assertEquals("新粉丝", shadowOf(shown(0)).getContentTitle());
		assertEquals("关注了你", shadowOf(shown(0)).getContentText());
		assertEquals(4, stored());

		// leaving the app: back twice on the main screen stops the service
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		Intent stop = shadowOf(App.app()).getNextStoppedService();
		assertEquals(SystemMessageService.class.getName(),
				App.app().getPackageManager().resolveService(stop, 0).serviceInfo.name);
		// With the service destroyed, a new comment stays undelivered after waiting over five
		// seconds, and the store still holds four.
		service.destroy();
		App.request("inCommemt", "ssId", other, "id", post, "pid", "0", "content", "在吗");
		Thread.sleep(5500);
		App.pass(100);
		assertFalse(App.backend().messages.get(4).delivered);
		assertEquals(4, stored());
	}

	@Test
	public void theListShowsOpensAndClearsTheMessagesAndTheBadgeFollows() throws Exception {
		MainActivity main = twoUsers();
		View badge = main.findViewById(R.id.system_message_count);
		App.request("inCommemt", "ssId", other, "id", post, "pid", "0", "content", "我也去");
		App.request("inAttention", "ssId", other, "id", String.valueOf(me.id));
		service();
		delivered();
		// Two delivered, unread messages make the main screen's badge appear.
		App.waitFor(() -> badge.getVisibility() == View.VISIBLE);

		App.click(main, R.id.index_message);
		App.click(main, R.id.drawer_message);
		Intent started = App.nextIntent();
		ActivityController<SystemMessageListActivity> controller = Robolectric
				.buildActivity(SystemMessageListActivity.class, started).setup();
		SystemMessageListActivity list = controller.get();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.notify_list_layout);
		App.waitFor(() -> rows.getChildCount() == 2);
		// Newest first: the follow sits on top and the comment below it. Only a comment row shows
		// the post text.
		View follow = rows.getChildAt(0), comment = rows.getChildAt(1);
		assertEquals("小刚", text(comment, R.id.nickname));
		assertEquals(he.role, text(comment, R.id.role));
		assertEquals("我也去", text(comment, R.id.content));
		assertEquals("刚刚", text(comment, R.id.time));
		assertEquals("一起过节吧", text(comment, R.id.text_content));
		assertEquals(View.VISIBLE, comment.findViewById(R.id.text_content).getVisibility());
		assertEquals(View.VISIBLE, comment.findViewById(R.id.system_message_count).getVisibility());
		assertEquals("关注了你", text(follow, R.id.content));
		assertEquals(View.GONE, follow.findViewById(R.id.text_content).getVisibility());
		App.waitFor(() -> ((ImageView) comment.findViewById(R.id.headimg)).getDrawable() instanceof BitmapDrawable);

		// Opening a comment starts the post's detail with its id and text as extras, and clears
		// that row's unread dot.
		assertTrue(comment.performClick());
		Intent detail = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(post, detail.getStringExtra("aid"));
		assertEquals("一起过节吧", detail.getStringExtra("content"));
		assertEquals(View.GONE, comment.findViewById(R.id.system_message_count).getVisibility());
		// the detail covers the list: the list stops, and its reloads start again on return
		controller.pause().stop();
		long stopped = System.currentTimeMillis();
		DynamicDetailActivity opened = App.open(DynamicDetailActivity.class, detail);
		assertEquals("一起过节吧", text(opened.findViewById(android.R.id.content), R.id.text_content));
		App.waitFor(() -> ((ViewGroup) opened.findViewById(R.id.comment_List_layout)).getChildCount() == 1);
		// Waits until 8.5 s of real time have passed since the list stopped before adding a
		// praise. After the restart, the reloaded list shows three rows with the praise on top.
		Thread.sleep(Math.max(0, stopped + 8500 - System.currentTimeMillis()));
		App.request("inPraise", "ssId", other, "id", post);
		delivered();
		controller.restart().resume();
		App.waitFor(() -> rows.getChildCount() == 3);
		assertEquals("赞了你的动态", text(rows.getChildAt(0), R.id.content));
		// The comment row, now at index 2, stays read across the reload.
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.system_message_count).getVisibility());

		assertTrue(rows.getChildAt(0).performClick());
		assertEquals(DynamicDetailActivity.class.getName(),
				shadowOf(App.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(rows.getChildAt(1).performClick());
		Intent profile = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(PersonalInformation.class.getName(), profile.getComponent().getClassName());
		assertEquals(String.valueOf(he.id), profile.getStringExtra("id"));
		// Once every row has been opened, the unread badge on the main screen goes away.
		App.waitFor(() -> badge.getVisibility() == View.GONE);

		// Clearing empties the rows and the database, and the empty-list tip appears.
		App.click(list, R.id.right_text);
		assertEquals(0, rows.getChildCount());
		assertEquals(0, stored());
		App.waitFor(() -> list.findViewById(R.id.loading_tips).getVisibility() == View.VISIBLE);
		assertEquals("暂无消息", text(list.findViewById(android.R.id.content), R.id.loading_tips));
	}

	/** A JPush broadcast of the given action carrying the message. */
	static void push(String action, String message) {
		Intent intent = new Intent(action);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		// The category matches the app's package so the app's receiver takes the broadcast. The
		// pass then lets it run.
		intent.addCategory("cn.ralrinex");
		App.app().sendBroadcast(intent);
		App.pass(10);
	}

	@Test
	public void aPushMessageRaisesANotificationThatOpensItsPage() throws Exception {
		MainActivity main = App.register("小红", false);
		// Only vibration is ticked, so push notifications vibrate without sound.
		prompts(main, R.id.setting_shock);
		String id = SharedPreferencesHelper.getString(App.app(), 0, "id");

		// A JSON push whose Num is 7 raises notification 7. The later push of plain text raises
		// none, which leaves two in all.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"title\":\"元宵节活动\","
				+ "\"notifyContent\":\"猜灯谜赢礼物\",\"url\":\"http://www.share-site.example/yx.html\","
				+ "\"needUserId\":true,\"Num\":7}");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"title\":\"小调查\","
				+ "\"notifyContent\":\"填一下\",\"url\":\"http://www.share-site.example/dc.html?f=1\","
				+ "\"needUserId\":false,\"Num\":8}");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "元宵节快乐");
		assertEquals(2, shadowOf(notifications()).size());
		Notification note = shown(7);
		assertEquals("元宵节活动", shadowOf(note).getContentTitle());
		assertEquals("猜灯谜赢礼物", shadowOf(note).getContentText());
		assertTrue((note.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(0, note.defaults & Notification.DEFAULT_SOUND);
		Intent page = shadowOf(note.contentIntent).getSavedIntent();
		ShowNotifyMessageActivity show = App.open(ShowNotifyMessageActivity.class, page);
		assertEquals("元宵节活动", text(show.findViewById(android.R.id.content), R.id.title));
		// needUserId true appends "?id=" and the user's id to the page address; with false, as in
		// the later check, the address is loaded unchanged.
		assertEquals("http://www.share-site.example/yx.html?id=" + id,
				shadowOf((WebView) show.findViewById(R.id.notify_web)).getLastLoadedUrl());
		assertEquals("小调查", shadowOf(shown(8)).getContentTitle());

		// The notification-opened action starts the message page directly, with no notification in
		// between.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"title\":\"小调查\","
				+ "\"url\":\"http://www.share-site.example/dc.html?f=1\",\"needUserId\":false}");
		ShowNotifyMessageActivity opened = App.next(ShowNotifyMessageActivity.class);
		assertEquals("小调查", text(opened.findViewById(android.R.id.content), R.id.title));
		assertEquals("http://www.share-site.example/dc.html?f=1",
				shadowOf((WebView) opened.findViewById(R.id.notify_web)).getLastLoadedUrl());
	}
}
