/*
 * Robolectric tests of the posts tab. They cover the topic list, a topic's paged posts and the sex
 * filter, and writing a post with emoji, pictures, topic and place. They also cover the post
 * detail's comments, replies and praises, and the detail menu's collect, report and delete. Other
 * users register first through App.registerOther, and their posts and comments go straight to the
 * backend under their sessions; this device's user registers through the app afterwards. Helpers
 * find rows, dialogs and pagers by walking view trees, and swipe or pull by dispatching touch
 * events. Results between the list, the creator and the detail are handed back with App.result,
 * and backend lists are read while holding the Store's monitor.
 */
package cn.ralrinex;

import static cn.ralrinex.App.heads;
import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.photoselector.ui.PhotoSelectorActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The 动态 tab: topics, a topic's posts, posting, the post detail and its menu. */
@RunWith(RobolectricTestRunner.class)
public class DynamicTest {

	/**
	 * The topic of the first row of the topic list; post() writes into it.
	 */
	static final String TOPIC = "节日表白";

	@Before
	public void setUp() {
		App.freshBackend();
	}

	/** What another user's device posts to a topic. */
	static void post(String ssId, String topic, String content) throws Exception {
		// The post has an empty signature place and no pictures (pidList []) and sits at
		// freshBackend's default position.
		App.request("releaseActivity", "ssId", ssId, "content", content, "category", topic, "signatureLocation",
				"", "locationX", "39.9", "locationY", "116.4", "pidList", "[]");
	}

	/** Tab 动态, then the topic at that row; returns its list once loaded. */
	static DynamicListActivity topic(MainActivity main, int row) {
		App.click(main, R.id.dynamic);
		LinearLayout topics = (LinearLayout) main.findViewById(R.id.dynamic_list_layout);
		// The topics fill in after a 300 ms pass. waitFor then holds until all five rows exist, so
		// the chosen row can be clicked.
		App.pass(300);
		App.waitFor(() -> topics.getChildCount() == 5);
		assertTrue(topics.getChildAt(row).performClick());
		return loaded(App.next(DynamicListActivity.class));
	}

	static DynamicListActivity loaded(DynamicListActivity list) {
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) list.findViewById(R.id.scroll_dynamic_list);
		// Passing 300 ms first gives the refresh started on opening time to begin. isRefreshing
		// being false is then taken as the end of the load.
		App.pass(300);
		App.waitFor(() -> !scroll.isRefreshing());
		return list;
	}

	/** The posts of the list (the topic's header card left out). */
	static View row(Activity list, int index) {
		// Child 0 of the layout is the topic's header card, so post i is child i + 1; rows
		// subtracts the header in the same way.
		return ((ViewGroup) list.findViewById(R.id.dynamic_list_layout)).getChildAt(index + 1);
	}

	static int rows(Activity list) {
		return ((ViewGroup) list.findViewById(R.id.dynamic_list_layout)).getChildCount() - 1;
	}

	@Test
	public void topicsAndATopicsPostsFollowTheSexFilter() throws Exception {
		// Another user writes six posts before this user registers. The first page then shows five
		// of them, newest first.
		String other = App.registerOther("小红", false);
		for (int i = 1; i <= 6; i++)
			post(other, TOPIC, "第" + i + "条");
		MainActivity main = App.register("小明", true);
		DynamicListActivity list = topic(main, 0);
		LinearLayout topics = (LinearLayout) main.findViewById(R.id.dynamic_list_layout);
		assertEquals(TOPIC, text(topics.getChildAt(0), R.id.theme_text));
		assertEquals("节日里说出你的心里话", text(topics.getChildAt(0), R.id.theme_count_text));

		assertEquals(TOPIC, text(list, R.id.title));
		App.waitFor(() -> text(list, R.id.theme_count_text).equals("6"));
		assertEquals("1", text(list, R.id.man_count_text));
		assertEquals(5, rows(list));
		View newest = row(list, 0);
		assertEquals("小红", text(newest, R.id.nickname));
		assertEquals("第6条", text(newest, R.id.text_content));
		assertEquals("北京", text(newest, R.id.location_address));
		assertTrue(text(newest, R.id.action_time).endsWith(" 发表"));
		assertEquals(App.backend().users.values().iterator().next().role, text(newest, R.id.identify));
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) list.findViewById(R.id.scroll_dynamic_list);
		// Pulling up loads the next page, which holds the sixth and oldest post. Pulling again
		// with nothing left shows the all-loaded toast.
		App.pull(scroll, true);
		App.waitFor(() -> rows(list) == 6);
		assertEquals("第1条", text(row(list, 5), R.id.text_content));
		App.pull(scroll, true);
		assertEquals("已加载全部", App.toast());

		// a topic nobody wrote in
		DynamicListActivity empty = topic(main, 2);
		assertEquals(0, rows(empty));
		assertEquals("又是一个新的节日到来,赶紧发一个动态抢沙发吧", text(empty, R.id.loading_tips));

		// settings: only men, then only women
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_setting);
		SettingActivity setting = App.next(SettingActivity.class);
		// For each choice the list is opened again from the tab. Only-men shows none of her posts
		// and only-women all five of the first page; no result is handed back by hand.
		for (int sex : new int[] { R.id.sex_male, R.id.sex_female }) {
			App.click(setting, R.id.setting_sex);
			SettingSexActivity choice = App.open(SettingSexActivity.class, App.startedForResult(setting));
			App.click(choice, sex);
			App.click(choice, R.id.back);
			DynamicListActivity filtered = topic(main, 0);
			assertEquals(sex == R.id.sex_male ? 0 : 5, rows(filtered));
		}

		// later starts show the topics from the cache without asking again
		synchronized (App.backend()) {
			App.backend().categories.get(0).profile = "新的简介";
		}
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.click(again, R.id.dynamic);
		App.pass(1000);
		LinearLayout cached = (LinearLayout) again.findViewById(R.id.dynamic_list_layout);
		assertEquals("节日里说出你的心里话", text(cached.getChildAt(0), R.id.theme_count_text));
	}

	/** The texts of the dialog that shows now. */
	static String dialogText() {
		// Collects the texts of all TextViews under the latest dialog, depth first, each followed
		// by '|'. A dialog with one text "x" gives "x|".
		StringBuilder texts = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView)
			texts.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The pager of the picture browser that shows now. */
	static ViewPager browser() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The first ViewPager under the window of the dialog that shows now.
		return (ViewPager) find(dialog.getWindow().getDecorView(), ViewPager.class, null);
	}

	/** The first view of that type (and text, if given) under root. */
	static View find(View root, Class<?> type, String text) {
		// Depth first, starting with the root itself. When text is given, the type must be a
		// TextView class, and a match is a view whose text starts with it. Returns null when
		// nothing matches.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A finger swipe from right to left over the pager. */
	static void swipe(ViewPager pager) {
		// The finger moves from 90% to 10% of the width in eight 10 ms steps at mid-height, so the
		// pager turns one page forward. 1000 ms of looper time lets it settle.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, w = pager.getWidth();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		App.pass(1000);
	}

	@Test
	public void aNewPostWithPicturesGoesOnTopOfItsTopic() throws Exception {
		MainActivity main = App.register("小明", true);
		DynamicListActivity list = topic(main, 0);
		App.click(list, R.id.release_btn);
		Intent started = App.startedForResult(list);
		CreateNewDynamic create = App.open(CreateNewDynamic.class, started);
		assertEquals(TOPIC, text(create, R.id.theme_text));

		// nothing written yet
		App.click(create, R.id.right_text);
		assertEquals("嘿，宝贝，你还没填写内容，别急！", App.toast());
		App.type(create, R.id.editEmojicon, "今天的花");
		// Four characters typed leave 136 to go.
		assertEquals("可输入：136字", text(create, R.id.word_num));
		App.click(create, R.id.emoji_icon);
		assertEquals(View.VISIBLE, create.findViewById(R.id.emojicons_layout).getVisibility());
		// The grid's first emoji is appended. The text then counts five code points, so the emoji
		// counts as one whatever its length in chars.
		GridView emojis = (GridView) find(create.findViewById(R.id.emojicons_layout), GridView.class, null);
		emojis.performItemClick(emojis.getChildAt(0), 0, 0);
		String written = text(create, R.id.editEmojicon);
		assertEquals(5, written.codePointCount(0, written.length()));

		// two pictures from the gallery, two from the camera
		File a = App.picture("a.jpg", 0xFFCC3333), b = App.picture("b.jpg", 0xFF33CC33);
		App.click(create, R.id.add_pic_btn);
		App.pickItem(0);
		Intent pick = App.startedForResult(create);
		PhotoSelectorActivity selector = App.open(PhotoSelectorActivity.class, pick);
		// The selector tags each checkbox with the file's absolute path. Checking two makes the
		// done button read 2 of 6.
		View screen = selector.getWindow().getDecorView();
		((CheckBox) screen.findViewWithTag(a.getAbsolutePath())).setChecked(true);
		((CheckBox) screen.findViewWithTag(b.getAbsolutePath())).setChecked(true);
		assertTrue(find(screen, TextView.class, "完成(2/6)").performClick());
		App.result(create, selector, pick);
		// Mounted storage and the Media provider under MediaStore's authority are set up before
		// the camera is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(App.Media.class, MediaStore.AUTHORITY);
		// For each shot, the chooser's item 1 starts ACTION_IMAGE_CAPTURE. shot writes a picture
		// of a new color to the EXTRA_OUTPUT path, and RESULT_OK is delivered with no data. Each
		// round first passes 1000 ms of looper time.
		for (int color : new int[] { 0xFF3333CC, 0xFFCCCC33 }) {
			App.pass(1000);
			App.click(create, R.id.add_pic_btn);
			App.pickItem(1);
			Intent camera = App.startedForResult(create);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			shot((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), color);
			shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
		}
		ViewGroup pictures = (ViewGroup) create.findViewById(R.id.dynamic_pic_list);
		// Five children: the browser below counts four pictures, so one child is not a picture.
		assertEquals(5, pictures.getChildCount());

		// the second one previewed, then swiped on; the first shot deleted
		assertTrue(pictures.getChildAt(1).findViewById(R.id.pic_item).performClick());
		App.pickItem(0);
		ViewPager pager = browser();
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		swipe(pager);
		assertEquals(2, pager.getCurrentItem());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(pictures.getChildAt(2).findViewById(R.id.pic_item).performClick());
		App.pickItem(1);
		assertEquals(4, pictures.getChildCount());

		// the topic, and a place of one's own
		App.click(create, R.id.theme_layout);
		// The theme dialog's entries are found by their text. Switching to another topic and back
		// shows that both choices apply.
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "晒礼物").performClick());
		assertEquals("晒礼物", text(create, R.id.theme_text));
		App.click(create, R.id.theme_layout);
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, TOPIC).performClick());
		App.click(create, R.id.location_layout);
		Intent where = App.startedForResult(create);
		CustomAddressActivity address = App.open(CustomAddressActivity.class, where);
		// The typed place comes back from CustomAddressActivity as a result, handed back by hand.
		App.type(address, R.id.report_content, "人民公园");
		App.click(address, R.id.right_text);
		App.result(create, address, where);
		assertEquals("人民公园", text(create, R.id.location_text));

		// no network once the pictures are up: sent again, pictures and all, each field once
		assertTrue(create.findViewById(R.id.right_text).performClick());
		NetworkInfo online = App.network(null);
		App.waitFor(() -> "未能连接到服务器，请检查网络".equals(App.toast()));
		App.network(online);
		ShadowLog.clear();

		// sent: the pictures one by one, then the post
		App.click(create, R.id.right_text);
		App.waitFor(create::isFinishing);
		// The first CreateNewDynamic log line holds the request that was sent. pidList appearing
		// once shows the retry did not add the field twice.
		String sent = ShadowLog.getLogsForTag("CreateNewDynamic").get(0).msg;
		assertEquals(sent, sent.indexOf("pidList"), sent.lastIndexOf("pidList"));
		// The progress dialog's only text is the sending line for one of three pictures at 100%;
		// the pattern accepts a count of 0 to 2.
		assertTrue(dialogText(), dialogText().matches("正在发送\\([012]/3\\)100%\\.\\.\\.\\|"));
		App.result(list, create, started);
		assertEquals("已发布", App.toast());
		loaded(list);
		View mine = row(list, 0);
		assertEquals(written, text(mine, R.id.text_content));
		// The list shows the city, a dot, then the typed place.
		assertEquals("北京.人民公园", text(mine, R.id.location_address));
		// Three pictures fill image3_content and leave image4_content hidden.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.image3_content).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.image4_content).getVisibility());
		Store.Activity post = App.backend().activities.get(0);
		assertEquals(TOPIC, post.category);
		assertEquals("人民公园", post.signatureLocation);
		assertEquals(3, post.images.size());
		// The three stored pictures have three distinct byte arrays. Each shot had its own color,
		// so none was uploaded twice.
		Set<String> uploads = new HashSet<String>();
		for (String name : post.images)
			uploads.add(Arrays.toString(App.backend().pictures.get(name).bytes));
		assertEquals(3, uploads.size());

		// the list's and the detail's pictures open the browser too; the share shows the first
		assertTrue(mine.findViewById(R.id.image2_content).performClick());
		assertEquals(1, browser().getCurrentItem());
		ShadowDialog.getLatestDialog().dismiss();
		Intent[] opened = new Intent[1];
		DynamicDetailActivity detail = detail(list, 0, opened);
		assertTrue(detail.findViewById(R.id.image3_content).performClick());
		assertEquals(2, browser().getCurrentItem());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLog.clear();
		App.click(detail, R.id.share_layout);
		// The share log holds the text built from the post, the link and the post's first picture.
		String share = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
		assertTrue(share, share.contains("text=这个帖子不错 -" + written + "- 节日不再孤单 ")
				&& share.contains("url=http://www.home.example ")
				&& share.contains("image=https://www.server.example:8080/publicfile/picture/activity/" + post.images.get(0)));
		App.click(detail, R.id.back);
		App.result(list, detail, opened[0]);

		// leaving: asked first once something is written
		App.click(list, R.id.release_btn);
		create = App.open(CreateNewDynamic.class, App.startedForResult(list));
		App.click(create, R.id.back);
		assertTrue(create.isFinishing());
		App.click(list, R.id.release_btn);
		create = App.open(CreateNewDynamic.class, App.startedForResult(list));
		App.type(create, R.id.editEmojicon, "半句");
		App.click(create, R.id.back);
		assertTrue(dialogText().contains("确定放弃这次编辑吗？"));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.left_layout).performClick());
		assertFalse(create.isFinishing());
		App.click(create, R.id.back);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.right_layout).performClick());
		assertTrue(create.isFinishing());
		assertEquals(1, App.backend().activities.size());
	}

	/** Opens the detail of that post of the list; returns it with the intent that started it. */
	static DynamicDetailActivity detail(DynamicListActivity list, int index, Intent[] started) {
		// The row's click starts the detail for a result. The intent is kept in started[0] so the
		// caller can hand back the result later.
		assertTrue(row(list, index).performClick());
		started[0] = App.startedForResult(list);
		return loaded(App.open(DynamicDetailActivity.class, started[0]));
	}

	/** The detail once its first load has shown the comments or the no-comment tips. */
	static DynamicDetailActivity loaded(DynamicDetailActivity detail) {
		// Either a comment row or the visible no-comment view means the first load has finished.
		App.waitFor(() -> comments(detail).getChildCount() > 0
				|| detail.findViewById(R.id.no_commemt_view).getVisibility() == View.VISIBLE);
		return detail;
	}

	static ViewGroup comments(Activity detail) {
		return (ViewGroup) detail.findViewById(R.id.comment_List_layout);
	}

	/**
	 * Types and sends a comment, waits until the list has expected rows, then checks the success
	 * toast.
	 */
	static void send(DynamicDetailActivity detail, String text, int expected) {
		App.type(detail, R.id.editEmojicon, text);
		App.click(detail, R.id.send_btn);
		App.waitFor(() -> comments(detail).getChildCount() == expected);
		assertEquals("评论成功", App.toast());
	}

	static void deleteComment(DynamicDetailActivity detail, int index) {
		// Clicks the row's delete, checks the confirm text, and confirms with the right button.
		assertTrue(comments(detail).getChildAt(index).findViewById(R.id.delete_text).performClick());
		assertTrue(dialogText().contains("确定删除这条评论"));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.right_layout).performClick());
	}

	@Test
	public void theDetailTakesCommentsRepliesAndDeletesOwnOnes() throws Exception {
		String other = App.registerOther("小红", false);
		int otherId = App.backend().users.values().iterator().next().id;
		post(other, TOPIC, "花开了");
		// The backend's first post has id 1, so her comment goes on her post.
		App.request("inCommemt", "ssId", other, "id", "1", "pid", "0", "content", "好看");
		MainActivity main = App.register("小明", true);
		DynamicListActivity list = topic(main, 0);
		Intent[] started = new Intent[1];
		DynamicDetailActivity detail = detail(list, 0, started);
		assertEquals("小红", text(detail, R.id.nickname));
		assertEquals("花开了", text(detail, R.id.text_content));
		App.waitFor(() -> comments(detail).getChildCount() == 1);
		View theirs = comments(detail).getChildAt(0);
		assertEquals("1楼", text(theirs, R.id.step_num));
		assertEquals("好看", text(theirs, R.id.text_content));
		// Her comment shows no delete to this user.
		assertEquals(View.GONE, theirs.findViewById(R.id.delete_text).getVisibility());

		// An empty comment is refused on the screen.
		App.click(detail, R.id.send_btn);
		assertEquals("亲！写好内容再评论噢！", App.toast());
		send(detail, "沙发", 2);
		// New comments go on top: this user's comment, floor 2, is child 0, and one's own comments
		// have no reply button.
		View mine = comments(detail).getChildAt(0);
		assertEquals("2楼", text(mine, R.id.step_num));
		assertEquals("沙发", text(mine, R.id.text_content));
		assertEquals(View.GONE, mine.findViewById(R.id.reply_img).getVisibility());

		// a reply to her comment names her
		assertTrue(comments(detail).getChildAt(1).findViewById(R.id.reply_img).performClick());
		assertEquals("回复：小红", ((TextView) detail.findViewById(R.id.editEmojicon)).getHint().toString());
		send(detail, "谢谢", 3);
		assertEquals("回复：小红", text(comments(detail).getChildAt(0), R.id.comment_obj));
		assertEquals("", text(comments(detail).getChildAt(1), R.id.comment_obj));
		synchronized (App.backend()) {
			assertEquals(otherId, App.backend().comments.get(2).replyToUserId);
			assertEquals(2, App.backend().messages.size());
		}

		// she takes hers back; a refresh leaves my two, which I delete
		App.request("cancelCommemt", "ssId", other, "id", "1");
		App.pull((PullToRefreshScrollView) detail.findViewById(R.id.scroll_list), false);
		App.waitFor(() -> comments(detail).getChildCount() == 2);
		deleteComment(detail, 0);
		assertEquals(1, comments(detail).getChildCount());
		assertEquals("沙发", text(comments(detail).getChildAt(0), R.id.text_content));
		App.waitFor(() -> App.backend().comments.size() == 1);
		deleteComment(detail, 0);
		App.waitFor(() -> detail.findViewById(R.id.no_commemt_view).getVisibility() == View.VISIBLE);
		App.waitFor(() -> App.backend().comments.isEmpty());

		// back in the list: no comments, none of them mine
		App.click(detail, R.id.back);
		App.result(list, detail, started[0]);
		// Back in the list, the reply count reads 0 in the pi_item_line color.
		TextView reply = (TextView) row(list, 0).findViewById(R.id.reply);
		assertEquals("0", reply.getText().toString());
		assertEquals(list.getResources().getColor(R.color.pi_item_line), reply.getCurrentTextColor());
	}

	static boolean praised(int userId, int postId) {
		return App.marked(App.backend().praises, userId, postId);
	}

	@Test
	public void praiseFollowsBetweenTheListTheDetailAndTheBackend() throws Exception {
		// Six posts, so the newest has id 6 and post 1 is on page two; the six comments all go on
		// post 6.
		String other = App.registerOther("小红", false);
		int otherId = App.backend().users.values().iterator().next().id;
		for (int i = 1; i <= 6; i++)
			post(other, TOPIC, "第" + i + "条");
		for (int i = 1; i <= 6; i++)
			App.request("inCommemt", "ssId", other, "id", "6", "pid", "0", "content", "评" + i);
		MainActivity main = App.register("小明", true);
		int me = App.backend().sessions.get(App.ssId());
		DynamicListActivity list = topic(main, 0);
		View newest = row(list, 0);
		// Praising the row shows 1 and one head before the backend records it. The backend then
		// sends a system message of ctype 1 to the post's author.
		assertTrue(newest.findViewById(R.id.praise).performClick());
		assertEquals("1", text(newest, R.id.praise));
		assertEquals(1, heads(newest));
		App.waitFor(() -> praised(me, 6));
		synchronized (App.backend()) {
			Store.SystemMessage note = App.backend().messages.get(0);
			assertEquals(otherId, note.toUserId);
			assertEquals(1, note.ctype);
		}
		// praise_layout opens the praiser list, which shows this user's nickname in its role
		// field.
		assertTrue(newest.findViewById(R.id.praise_layout).performClick());
		PraiseListActivity praisers = App.next(PraiseListActivity.class);
		LinearLayout people = (LinearLayout) praisers.findViewById(R.id.praise_list_layout);
		App.waitFor(() -> people.getChildCount() == 1);
		assertEquals("小明", text(people.getChildAt(0), R.id.role));

		// a post of the second page, praised in its detail: only its own row follows
		App.pull((PullToRefreshScrollView) list.findViewById(R.id.scroll_dynamic_list), true);
		App.waitFor(() -> rows(list) == 6);
		Intent[] started = new Intent[1];
		DynamicDetailActivity detail = detail(list, 5, started);
		App.type(detail, R.id.editEmojicon, "顶");
		assertTrue(detail.findViewById(R.id.send_btn).performClick());
		assertTrue(detail.findViewById(R.id.praise_layout).performClick());
		ViewGroup mine = comments(detail);
		App.waitFor(() -> mine.getChildCount() == 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", text(detail, R.id.praise_num));
		assertEquals(1, heads(detail.getWindow().getDecorView()));
		App.click(detail, R.id.back);
		App.result(list, detail, started[0]);
		// After the result, row 5 shows 1 and row 0 keeps its own 1, and the backend marks post 1
		// as praised.
		assertEquals("1", text(row(list, 5), R.id.praise));
		assertEquals("1", text(newest, R.id.praise));
		App.waitFor(() -> praised(me, 1));

		// taken back in the detail: -1, the head row goes, the row follows
		detail = detail(list, 0, started);
		assertEquals(1, heads(detail.getWindow().getDecorView()));
		ViewGroup six = comments(detail);
		assertEquals(5, six.getChildCount());
		App.pull((PullToRefreshScrollView) detail.findViewById(R.id.scroll_list), true);
		App.waitFor(() -> six.getChildCount() == 6);
		assertEquals("6楼", text(six.getChildAt(0), R.id.step_num));
		assertEquals("1楼", text(six.getChildAt(5), R.id.step_num));
		App.click(detail, R.id.praise_layout);
		assertEquals("0", text(detail, R.id.praise_num));
		assertEquals(View.GONE, detail.findViewById(R.id.zan_head_layout).getVisibility());
		App.click(detail, R.id.back);
		App.result(list, detail, started[0]);
		assertEquals("0", text(newest, R.id.praise));
		assertEquals(0, heads(newest));
		App.waitFor(() -> !praised(me, 6));
	}

	/** The detail's menu (top right), showing now. */
	static View menu(DynamicDetailActivity detail) {
		// Clicks the top-right image and returns the content of the latest popup, which must be
		// showing.
		App.click(detail, R.id.right_image);
		PopupWindow menu = shadowOf(App.app()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	@Test
	public void theMenuCollectsReportsAndDeletesOwnPosts() throws Exception {
		String other = App.registerOther("小红", false);
		post(other, TOPIC, "花开了");
		MainActivity main = App.register("小明", true);
		int me = App.backend().sessions.get(App.ssId());
		DynamicListActivity list = topic(main, 0);
		App.click(list, R.id.release_btn);
		Intent started = App.startedForResult(list);
		CreateNewDynamic create = App.open(CreateNewDynamic.class, started);
		App.type(create, R.id.editEmojicon, "我的");
		App.click(create, R.id.right_text);
		App.waitFor(create::isFinishing);
		App.result(list, create, started);
		loaded(list);
		// Her post has id 1. This user's own post goes on top, so her post is row 1.
		assertEquals(2, rows(list));

		// her post: collect twice, report; no delete
		Intent[] opened = new Intent[1];
		DynamicDetailActivity detail = detail(list, 1, opened);
		View popup = menu(detail);
		// Another user's post has no delete. A second collect gets the already-collected toast and
		// stores no second record.
		assertEquals(View.GONE, popup.findViewById(R.id.delete_dynamic).getVisibility());
		assertTrue(popup.findViewById(R.id.collection).performClick());
		App.waitFor(() -> "已收藏".equals(App.toast()));
		assertEquals(1, App.backend().collections.size());
		assertTrue(menu(detail).findViewById(R.id.collection).performClick());
		App.waitFor(() -> "您已收藏过了".equals(App.toast()));
		assertEquals(1, App.backend().collections.size());

		assertTrue(menu(detail).findViewById(R.id.jubao).performClick());
		ReportActivity report = App.next(ReportActivity.class);
		// The chosen reason and the text from ReportContentEditorActivity are joined with no
		// separator into the stored report.
		report.findViewById(R.id.reason_porn).performClick();
		App.click(report, R.id.reason_layout);
		Intent more = App.startedForResult(report);
		ReportContentEditorActivity editor = App.open(ReportContentEditorActivity.class, more);
		App.type(editor, R.id.report_content, "冒充官方");
		App.click(editor, R.id.right_text);
		App.result(report, editor, more);
		assertEquals("冒充官方", text(report, R.id.add_reason));
		App.click(report, R.id.right_text);
		App.waitFor(report::isFinishing);
		assertEquals("感谢您的举报，您的支持是我们前进的动力！", App.toast());
		Store.Note note = App.backend().reports.get(0);
		assertEquals(me, note.userId);
		assertEquals(1, note.targetId);
		assertEquals("色情低俗冒充官方", note.content);
		App.click(detail, R.id.back);
		App.result(list, detail, opened[0]);

		// my own post: deleted, and gone from the list
		detail = detail(list, 0, opened);
		// Deleting one's own post finishes the detail, and the list drops the row. The backend
		// marks activity index 1 as deleted.
		assertTrue(menu(detail).findViewById(R.id.delete_dynamic).performClick());
		App.waitFor(detail::isFinishing);
		assertEquals("已删除！", App.toast());
		App.result(list, detail, opened[0]);
		assertEquals(1, rows(list));
		assertEquals("花开了", text(row(list, 0), R.id.text_content));
		assertTrue(App.backend().activities.get(1).deleted);

		// a post answered by a page that is no JSON (a gateway's): the dialog closes, the post stays
		App.click(list, R.id.release_btn);
		create = App.open(CreateNewDynamic.class, App.startedForResult(list));
		App.type(create, R.id.editEmojicon, "再来");
		BackendServer.stop();
		// After BackendServer stops, an HTTPS server on local port 8080 answers every path with 16
		// bytes of HTML. The post then shows the busy toast, its dialog closes and the text stays.
		// finally stops this server, and the next setUp starts the backend again.
		HttpsServer gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		gateway.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		gateway.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 16);
			ex.getResponseBody().write("<html>502</html>".getBytes());
			ex.close();
		});
		gateway.start();
		try {
			App.click(create, R.id.right_text);
			App.waitFor(() -> "网络繁忙".equals(App.toast()));
		} finally {
			gateway.stop(0);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("再来", text(create, R.id.editEmojicon));
	}

	/** What the camera writes where it was asked to. */
	static void shot(Uri output, int color) throws Exception {
		// Writes a 200×300 JPEG of one color to the output Uri's path, so the Uri must be a file
		// Uri.
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(output.getPath());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
