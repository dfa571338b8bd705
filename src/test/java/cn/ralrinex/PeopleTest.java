/*
 * Drives the app's people and profile screens under Robolectric against a local backend that is
 * rebuilt before every test. The helpers `upload` and `post` send the same multipart and form
 * requests a device would send, so each test can seed users, heads, posts, follows and collections
 * before the UI opens. The navigation helpers (`topicList`, `profileOf`, `ownProfile`, `page`)
 * click through the screens and wait until each one has loaded. The tests then check what the
 * views show and what the backend stores. Tests that hold the backend's lock on purpose keep a
 * server call waiting while the UI goes on, to cover races between loads and taps.
 */
package cn.ralrinex;

import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import backend.Store;

import cn.ralrinex.tool.SharedPreferencesHelper;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * People: another user's profile, following, their posts, chat, the own profile and its editing,
 * head pictures, my posts and collections, the following and fans lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Text shown for a user who has no signature, both on a profile's signature line and on a
	 * following row's info line.
	 */
	private static final String LAZY = "这个人很懒，什么也没留下";

	@Before
	public void setUp() {
		// Every test starts from an empty store, so indexes such as `follows.get(0)` and
		// `activities.get(1)` and the post ids "1" and "7" used with inCollection depend on the
		// posts and follows each test creates itself.
		App.freshBackend();
	}

	/** What a device sends to upload a picture (uploadheadPicture or uploadActivityPicture). */
	static JSONObject upload(String request, String ssId, int color) throws Exception {
		// Returns the server's JSON reply; callers read "path" for a head picture or "pid" for a
		// post picture.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.api-host.example:8080/JIERIYUE/" + request)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"ssId\"\r\n\r\n" + ssId
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n\r\n")
				.getBytes("UTF-8"));
		// The picture is made in the given colour, so pictures uploaded with different colours
		// have different bytes.
		body.write(Files.readAllBytes(App.picture("up.jpg", color).toPath()));
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		// The `\A` delimiter makes the Scanner return the whole response stream as one token.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** What a device sends to post in a topic, its pictures uploaded first. */
	static void post(String ssId, String topic, String content, int pictures) throws Exception {
		// Builds a JSON array of picture ids. For pictures = 2 it uploads colours 0xFF00AA00 and
		// 0xFF00AA01 and gives "[pid1,pid2]"; for 0 it gives "[]" and uploads nothing.
		StringBuilder pids = new StringBuilder("[");
		for (int i = 0; i < pictures; i++)
			pids.append(i == 0 ? "" : ",").append(upload("uploadActivityPicture", ssId, 0xFF00AA00 + i).getInt("pid"));
		// Fails at once if the server refuses the post, so a later UI assertion does not fail for
		// an unrelated reason.
		assertEquals(200, App.request("releaseActivity", "ssId", ssId, "category", topic, "content", content,
				"signatureLocation", "", "pidList", pids.append("]").toString()).getInt("code"));
	}

	static ViewGroup group(View root, int id) {
		return (ViewGroup) root.findViewById(id);
	}

	/**
	 * Gives the resource id the ImageView's drawable was created from, as Robolectric records it,
	 * so the test can compare it with an `R.drawable` constant.
	 */
	static int drawable(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * `performClick` returns true only when a click listener ran, so this assertion also checks
	 * that the view is wired. The short pass then lets the work that the click queued run.
	 */
	static void tap(View row, int id) {
		assertTrue(row.findViewById(id).performClick());
		App.pass(10);
	}

	/**
	 * Counts whole years up to today the same way `Period.between` does: a birthday not yet
	 * reached this year counts one year less. The result does not depend on the day the test runs.
	 */
	static String age(String birthday) {
		return String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
	}

	/**
	 * Searches Robolectric's captured log for an exact message. The log builds up across calls, so
	 * a caller that checks twice clears it in between.
	 */
	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.equals(message))
				return true;
		return false;
	}

	/** Tab 动态, the topic 节日表白: its list of posts, loaded. */
	static DynamicListActivity topicList(MainActivity main, int posts) {
		// Waits until five topic entries are shown and opens the first one. The topic's layout
		// holds one more child than there are posts, so the wait is for posts + 1 children.
		App.click(main, R.id.dynamic);
		ViewGroup topics = group(main.findViewById(R.id.vPager), R.id.dynamic_list_layout);
		App.waitFor(() -> topics.getChildCount() == 5);
		tap(topics.getChildAt(0), R.id.theme_layout);
		DynamicListActivity list = App.next(DynamicListActivity.class);
		App.waitFor(() -> group(list.getWindow().getDecorView(), R.id.dynamic_list_layout).getChildCount() == posts + 1);
		return list;
	}

	/** The profile that a row's (or a detail's) head opens, loaded. */
	static PersonalInformation profileOf(View row) {
		tap(row, R.id.headimg);
		PersonalInformation profile = App.next(PersonalInformation.class);
		// A non-empty title is the sign that the profile data has arrived.
		App.waitFor(() -> !text(profile, R.id.title).isEmpty());
		return profile;
	}

	/** Pulls the list up at its end, for the next page. */
	static void pullUp(View view) {
		// Scrolls the inner ScrollView to the bottom of its content, then drags upward from y =
		// 300 to y = 0 in 10-pixel steps. That is one DOWN event, 30 MOVE events and a final UP
		// event, which the pull-to-refresh view reads as a pull from the end.
		PullToRefreshScrollView list = (PullToRefreshScrollView) view;
		ScrollView inner = list.getRefreshableView();
		inner.scrollTo(0, inner.getChildAt(0).getHeight());
		// All events share one timestamp, so the gesture is one stroke with no time between the
		// events.
		long t = SystemClock.uptimeMillis();
		for (int y = 300; y >= 0; y -= 10)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 300 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
		App.pass(100);
	}

	/** Left menu → 个人资料, loaded. */
	static PersonalInfomationSelfActivity ownProfile(MainActivity main) {
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_profile);
		PersonalInfomationSelfActivity self = App.next(PersonalInfomationSelfActivity.class);
		// Age is filled in only after the profile loads, so waiting on it is enough.
		App.waitFor(() -> !text(self, R.id.age).isEmpty());
		return self;
	}

	/** The views of the host's two pages (0 left, 1 right). */
	static View page(DynamicPageActivity host, int index) {
		// Relies on the fragment manager listing the left page's fragment before the right one.
		return host.getSupportFragmentManager().getFragments().get(index).getView();
	}

	/** The profile of the author of the list's first post, from its head. */
	static PersonalInformation firstAuthor(DynamicListActivity list) {
		// Child 1 is the first post, because the list layout's child 0 is not a post (see
		// `topicList`).
		return profileOf(group(list.getWindow().getDecorView(), R.id.dynamic_list_layout).getChildAt(1));
	}

	@Test
	public void anotherUsersProfileShowsTheirPicturesAndData() throws Exception {
		App.register("阿华", true);
		String hua = App.ssId();
		App.request("updateHead", "ssId", hua, "pname", upload("uploadheadPicture", hua, 0xFF884422).getString("path"));
		App.request("updateMemberSomething", "ssId", hua, "height", "178");
		App.request("updateMemberSomething", "ssId", hua, "signatureName", "喜欢旅行");
		post(hua, "节日表白", "第一条", 2);
		post(hua, "节日表白", "第二条", 1);
		MainActivity main = App.register("小丽", false);

		PersonalInformation profile = firstAuthor(topicList(main, 2));
		assertEquals("阿华", text(profile, R.id.title));
		assertEquals(App.user("阿华").role, text(profile, R.id.identify));
		assertEquals(R.drawable.sex_boy_bg, background(profile.findViewById(R.id.identify)));
		assertEquals(age("1990-01-01"), text(profile, R.id.age));
		assertEquals("北京", text(profile, R.id.location_address));
		assertEquals("178", text(profile, R.id.height_text));
		assertEquals("喜欢旅行", text(profile, R.id.sign_text));
		assertEquals(View.GONE, profile.findViewById(R.id.ratingBar_charm).getVisibility());
		assertEquals("加关注", text(profile, R.id.attention_text));
		assertEquals(3, group(profile.getWindow().getDecorView(), R.id.activity_img_list).getChildCount());
		ViewPager heads = (ViewPager) profile.findViewById(R.id.image_viewpager);
		ViewGroup dots = group(profile.getWindow().getDecorView(), R.id.scroll_point);
		// Two heads: the one from registration and the one added by `updateHead`. The dot strip
		// has one dot per head.
		assertEquals(2, heads.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// Moving the pager to the second head moves the focused dot with it.
		heads.setCurrentItem(1);
		assertEquals(R.drawable.page_indicator_unfocused, background(dots.getChildAt(0)));
		assertEquals(R.drawable.page_indicator_focused, background(dots.getChildAt(1)));
		// Tapping a head opens the picture browser at that index, with every head in it.
		assertTrue(heads.getChildAt(1).performClick());
		assertEquals(2, browser(1).getAdapter().getCount());
	}

	@Test
	public void followAndUnfollowFromAProfile() throws Exception {
		App.register("阿华", true);
		post(App.ssId(), "节日表白", "第一条", 0);
		MainActivity main = App.register("小丽", false);
		DynamicListActivity list = topicList(main, 1);
		tap(group(list.getWindow().getDecorView(), R.id.dynamic_list_layout).getChildAt(1), R.id.item_layout);
		// The detail was started for a result, so the test builds it from the intent that was
		// recorded.
		DynamicDetailActivity detail = App.open(DynamicDetailActivity.class, App.startedForResult(list));
		PersonalInformation profile = profileOf(detail.getWindow().getDecorView());

		App.click(profile, R.id.green_button_layout);
		App.waitFor(() -> text(profile, R.id.attention_text).equals("已关注"));
		assertEquals("已关注", App.toast());
		assertEquals(R.drawable.friends_del, drawable(profile.findViewById(R.id.attention_img)));
		// Following stores a Mark from the viewer to the target and sends the target one system
		// message of ctype 4.
		Store.Mark follow = App.backend().follows.get(0);
		assertEquals(App.user("小丽").id, follow.userId);
		assertEquals(App.user("阿华").id, follow.targetId);
		Store.SystemMessage message = App.backend().messages.get(0);
		assertEquals(App.user("阿华").id, message.toUserId);
		assertEquals(4, message.ctype);

		App.click(profile, R.id.green_button_layout);
		App.waitFor(() -> text(profile, R.id.attention_text).equals("加关注"));
		assertEquals("已取消关注", App.toast());
		assertEquals(R.drawable.add_pic, drawable(profile.findViewById(R.id.attention_img)));
		assertTrue(App.backend().follows.isEmpty());
		// Unfollowing deletes the Mark but sends no message, so the count stays at one.
		assertEquals(1, App.backend().messages.size());
	}

	@Test
	public void theirPostStripOpensTheirPosts() throws Exception {
		App.register("阿华", true);
		post(App.ssId(), "节日表白", "第一条", 1);
		// The second post is in another topic, so the topic list shows one post while the author's
		// own post list shows both.
		post(App.ssId(), "晒礼物", "第二条", 0);
		MainActivity main = App.register("小丽", false);
		PersonalInformation profile = firstAuthor(topicList(main, 1));

		App.click(profile, R.id.dynamic_layout);
		DynamicListActivity posts = App.next(DynamicListActivity.class);
		// On another user's posts the title carries their nickname and the release button is
		// hidden. Rows come newest first.
		assertEquals("阿华的动态", text(posts, R.id.title));
		assertEquals(View.GONE, posts.findViewById(R.id.release_btn).getVisibility());
		ViewGroup rows = group(posts.getWindow().getDecorView(), R.id.dynamic_list_layout);
		App.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("第二条", text(rows.getChildAt(0), R.id.text_content));
		assertEquals("第一条", text(rows.getChildAt(1), R.id.text_content));
	}

	@Test
	public void chatFromAProfileAndFromAPost() throws Exception {
		App.register("阿华", true);
		post(App.ssId(), "节日表白", "第一条", 0);
		// The log line holds the numeric user id, not the ssId, followed by the nickname.
		String hua = String.valueOf(App.user("阿华").id);
		MainActivity main = App.register("小丽", false);
		DynamicListActivity list = topicList(main, 1);
		tap(group(list.getWindow().getDecorView(), R.id.dynamic_list_layout).getChildAt(1), R.id.item_layout);
		DynamicDetailActivity detail = App.open(DynamicDetailActivity.class, App.startedForResult(list));

		// The detail's chat entry and the profile's blue button must both log the same
		// `startPrivateChat` call.
		App.click(detail, R.id.chat_layout);
		assertTrue(logged("startPrivateChat " + hua + " 阿华"));
		ShadowLog.clear();
		PersonalInformation profile = profileOf(detail.getWindow().getDecorView());
		App.click(profile, R.id.blue_button_layout);
		assertTrue(logged("startPrivateChat " + hua + " 阿华"));
	}

	@Test
	public void followingAndFansListsOpenProfilesAndDropAnUnfollowedRow() throws Exception {
		App.register("阿华", true);
		String hua = App.ssId();
		App.request("updateMemberSomething", "ssId", hua, "signatureName", "喜欢旅行");
		App.register("阿强", true);
		String qiang = App.ssId();
		MainActivity main = App.register("小丽", false);
		String li = App.ssId();
		// After these requests the second user follows 小丽, and 小丽 follows 阿华 and then 阿强, so only
		// 阿强 follows back.
		App.request("inAttention", "ssId", qiang, "id", String.valueOf(App.user("小丽").id));
		App.request("inAttention", "ssId", li, "id", String.valueOf(App.user("阿华").id));
		App.request("inAttention", "ssId", li, "id", String.valueOf(App.user("阿强").id));

		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_fans);
		DynamicPageActivity host = App.next(DynamicPageActivity.class);
		ViewGroup following = group(page(host, 0), R.id.fans_list_layout);
		ViewGroup fans = group(page(host, 1), R.id.fans_list_layout);
		// The following page lists the newest follow first, so 阿强, followed last, comes first. The
		// fans page shows 阿强 with the mutual icon `friends_each`.
		App.waitFor(() -> following.getChildCount() == 2 && fans.getChildCount() == 1);
		assertEquals("阿强", text(following.getChildAt(0), R.id.nikname));
		assertEquals(LAZY, text(following.getChildAt(0), R.id.info));
		assertEquals("阿华", text(following.getChildAt(1), R.id.nikname));
		assertEquals("喜欢旅行", text(following.getChildAt(1), R.id.info));
		assertEquals("阿强", text(fans.getChildAt(0), R.id.nikname));
		assertEquals(R.drawable.friends_each, drawable(fans.getChildAt(0).findViewById(R.id.fans_status)));

		// the row of 阿华, who doesn't follow back: its profile unfollows, and the row leaves the list on return
		tap(following.getChildAt(1), R.id.item_layout);
		// The following page opens the profile for a result; when that result comes back, the page
		// drops the row of a user who is no longer followed.
		Intent started = App.startedForResult(host);
		PersonalInformation profile = App.open(PersonalInformation.class, started);
		assertEquals("已关注", text(profile, R.id.attention_text));
		App.click(profile, R.id.green_button_layout);
		App.waitFor(() -> text(profile, R.id.attention_text).equals("加关注"));
		App.click(profile, R.id.back);
		App.result(host, profile, started);
		assertEquals(1, following.getChildCount());
		assertEquals("阿强", text(following.getChildAt(0), R.id.nikname));
		// Only the follow of 阿强 is left in the store for this user.
		assertEquals(1, App.backend().follows.stream().filter(m -> m.userId == App.user("小丽").id).count());

		// 小丽 drops 阿强 too (from another device): a fan not followed back; a fan's row opens the profile, which has no posts
		App.request("cancelAttention", "ssId", li, "id", String.valueOf(App.user("阿强").id));
		// A pull-to-refresh reloads the following page from the server, which now returns nothing,
		// so the empty tip takes the place of the rows.
		App.pull((PullToRefreshScrollView) page(host, 0).findViewById(R.id.scroll_list), false);
		App.waitFor(() -> following.getChildCount() == 0);
		assertEquals(View.VISIBLE, page(host, 0).findViewById(R.id.loading_tips).getVisibility());
		assertEquals("你还没有关注帅哥美女喔！", text(page(host, 0), R.id.loading_tips));
		App.click(host, R.id.back);
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_fans);
		DynamicPageActivity again = App.next(DynamicPageActivity.class);
		// A newly opened host shows no rows before its own load, so no rows are carried over from
		// the previous screen.
		assertEquals(0, group(page(again, 0), R.id.fans_list_layout).getChildCount()); // no stale cached rows
		ViewGroup fansAgain = group(page(again, 1), R.id.fans_list_layout);
		// 阿强 still follows 小丽 but is no longer followed back, so the fans icon changes to
		// `friends_add` once the reload lands.
		App.waitFor(() -> fansAgain.getChildCount() == 1
				&& drawable(fansAgain.getChildAt(0).findViewById(R.id.fans_status)) == R.drawable.friends_add);
		tap(fansAgain.getChildAt(0), R.id.item_layout);
		PersonalInformation fan = App.open(PersonalInformation.class, App.startedForResult(again));
		assertEquals("阿强", text(fan, R.id.title));
		assertEquals("加关注", text(fan, R.id.attention_text));
		App.click(fan, R.id.dynamic_layout);
		DynamicListActivity posts = App.next(DynamicListActivity.class);
		// A user with no posts gets this tip in place of a list.
		App.waitFor(() -> text(posts, R.id.loading_tips).equals("对方暂无动态"));
	}

	@Test
	public void ownProfileFromTheLeftMenu() throws Exception {
		MainActivity main = App.register("小丽", false);
		App.request("updateMemberSomething", "ssId", App.ssId(), "height", "165");
		post(App.ssId(), "节日表白", "我的", 2);

		PersonalInfomationSelfActivity self = ownProfile(main);
		assertEquals("小丽", text(self, R.id.title));
		assertEquals("编辑", text(self, R.id.right_text));
		assertEquals(View.GONE, self.findViewById(R.id.button_layout).getVisibility());
		assertEquals(App.user("小丽").role, text(self, R.id.identify));
		assertEquals(R.drawable.sex_girl_bg, background(self.findViewById(R.id.identify)));
		assertEquals(age("1990-01-01"), text(self, R.id.age));
		assertEquals("165", text(self, R.id.height_text));
		assertEquals(LAZY, text(self, R.id.sign_text));
		assertEquals(2, group(self.getWindow().getDecorView(), R.id.activity_img_list).getChildCount());
		assertEquals(1, group(self.getWindow().getDecorView(), R.id.scroll_point).getChildCount());
		// Loading the own profile writes the fields to shared preferences; the phone is stored as
		// an empty string.
		assertEquals("1990-01-01", SharedPreferencesHelper.getString(App.app(), 0, "birthday"));
		assertEquals("165", SharedPreferencesHelper.getString(App.app(), 0, "height"));
		assertEquals("", SharedPreferencesHelper.getString(App.app(), 0, "phone"));

		// a birthday stored empty: the editor opens, its date picker at the registration's default
		SharedPreferencesHelper.setString(App.app(), 0, "birthday", "");
		App.click(self, R.id.right_text);
		App.click(App.next(PersonalInfomationSelfEditorActivity.class), R.id.birthday_layout);
		assertEquals(1990, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
	}

	/** The editor's text dialog: types the text and confirms. */
	static void edit(PersonalInfomationSelfEditorActivity editor, int row, String input) {
		// Opens the row's text dialog, fills its message field and presses the right-hand
		// (confirm) button. It asserts that a listener handled the press.
		App.click(editor, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(input);
		assertTrue(dialog.findViewById(R.id.right_layout).performClick());
	}

	static void toastIs(String toast) {
		// Waits because the toast appears only after the server answers.
		App.waitFor(() -> toast.equals(App.toast()));
	}

	@Test
	public void editOwnFieldsAndSeeThemOnTheProfile() throws Exception {
		MainActivity main = App.register("小丽", false);
		PersonalInfomationSelfActivity self = ownProfile(main);
		App.click(self, R.id.right_text);
		PersonalInfomationSelfEditorActivity editor = App.next(PersonalInfomationSelfEditorActivity.class);
		assertEquals("小丽", text(editor, R.id.nickname));
		assertEquals("1990-01-01", text(editor, R.id.birthday_text));
		Store.User me = App.user("小丽");

		// A nickname of only a space is refused with a toast and leaves the stored nickname as it
		// was.
		edit(editor, R.id.nickname_layout, " ");
		assertEquals("昵称不能空哦！亲", App.toast());
		assertEquals("小丽", me.nickname);
		// A ten-character nickname is cut to its first eight characters, both in the store and in
		// preferences.
		edit(editor, R.id.nickname_layout, "一二三四五六七八九十");
		toastIs("昵称已修改");
		assertEquals("一二三四五六七八", me.nickname);
		assertEquals("一二三四五六七八", SharedPreferencesHelper.getString(App.app(), 0, "nickname"));

		App.click(editor, R.id.identify_layout);
		Intent started = App.startedForResult(editor);
		ChoiseIdentifyActivity identities = App.open(ChoiseIdentifyActivity.class, started);
		// Takes the text of the first identity row, so the test does not depend on the role names.
		TextView second = (TextView) group(identities.getWindow().getDecorView(), R.id.identify_list_layout)
				.getChildAt(0).findViewById(R.id.right_item);
		String role = second.getText().toString();
		assertTrue(second.performClick());
		App.result(editor, identities, started);
		toastIs("身份已修改");
		assertEquals(role, me.role);
		assertEquals(role, SharedPreferencesHelper.getString(App.app(), 0, "role"));

		App.click(editor, R.id.birthday_layout);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 4 is May. The stored birthday is "1995-5-20", with no zero
		// padding.
		date.updateDate(1995, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toastIs("生日已修改");
		assertEquals("1995-5-20", me.birthday);
		assertEquals("1995-5-20", SharedPreferencesHelper.getString(App.app(), 0, "birthday"));

		// A 201-character signature of digits 0–9 repeated. The store keeps the first 200
		// characters.
		StringBuilder long201 = new StringBuilder();
		for (int i = 0; i < 201; i++)
			long201.append(i % 10);
		edit(editor, R.id.sign_layout, long201.toString());
		toastIs("个性签名已修改");
		assertEquals(long201.substring(0, 200), me.signatureName);

		App.click(editor, R.id.height_layout);
		Dialog height = ShadowDialog.getLatestDialog();
		ScrollView wheel = (ScrollView) height.findViewById(R.id.wheel_height);
		App.pass(10);
		// Scrolls the wheel down by five row heights from its start. The ACTION_UP event and the
		// pass let the wheel settle on a row before the confirm button is pressed.
		wheel.scrollTo(0, wheel.getScrollY() + 5 * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight()); // 170 → 175
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		App.pass(200);
		assertTrue(height.findViewById(R.id.sure_layout).performClick());
		toastIs("身高已修改");
		assertEquals("175", me.height);
		assertEquals("175", SharedPreferencesHelper.getString(App.app(), 0, "height"));

		App.click(editor, R.id.back);
		// Leaving the editor finishes the old profile and opens a new one, which shows the cached
		// data first; waiting on the new height shows that the reload has arrived.
		assertTrue(self.isFinishing());
		PersonalInfomationSelfActivity shown = App.next(PersonalInfomationSelfActivity.class);
		App.waitFor(() -> text(shown, R.id.height_text).equals("175")); // the cached profile first, then the new one
		assertEquals("一二三四五六七八", text(shown, R.id.title));
		assertEquals(role, text(shown, R.id.identify));
		// `LocalDate.parse` needs the padded form, so the age is computed from "1995-05-20" and
		// not from the stored "1995-5-20".
		assertEquals(age("1995-05-20"), text(shown, R.id.age));
		assertEquals("175", text(shown, R.id.height_text));
		assertEquals(long201.substring(0, 200), text(shown, R.id.sign_text));
	}


	/** The picture browser that shows now, at the given picture; closed after the look. */
	static ViewPager browser(int at) {
		// Expects the browser to be the most recent dialog, with the pager as the first child of
		// its content. It asserts the starting picture and dismisses the dialog, so the next
		// dialog shown becomes the latest.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewPager pager = (ViewPager) group(dialog.getWindow().getDecorView(), android.R.id.content).getChildAt(0);
		assertEquals(at, pager.getCurrentItem());
		dialog.dismiss();
		return pager;
	}

	static String[] items() {
		// Lists the entries of the most recent AlertDialog in adapter order, for comparing menus
		// as a joined string.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String[] items = new String[dialog.getListView().getAdapter().getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = dialog.getListView().getAdapter().getItem(i).toString();
		return items;
	}

	@Test
	public void headPicturesAddedFromGalleryAndCameraPreviewedAndDeleted() throws Exception {
		MainActivity main = App.register("小丽", false);
		PersonalInfomationSelfActivity self = ownProfile(main);
		App.click(self, R.id.right_text);
		PersonalInfomationSelfEditorActivity editor = App.next(PersonalInfomationSelfEditorActivity.class);
		Store.User me = App.user("小丽");
		String first = me.heads.get(0);
		assertEquals(first, editor.findViewById(R.id.head_one).getTag());

		// the only head can be seen but not deleted
		App.click(editor, R.id.head_one);
		assertEquals("[预览]", java.util.Arrays.toString(items()));
		App.pickItem(0);
		assertEquals(1, browser(0).getAdapter().getCount());

		// Holding the backend's lock keeps the upload waiting at the server while the nickname
		// edit is made. Afterwards both must be saved.
		synchronized (App.backend()) { // the upload waits at the server while the nickname changes
			// The fourth slot was tapped, but the new head lands in the second slot: heads fill
			// the slots in order.
			App.headFromGallery(editor, R.id.head_four, "second.jpg");
			edit(editor, R.id.nickname_layout, "丽丽");
		}
		App.waitFor(() -> me.heads.size() == 2);
		assertEquals("丽丽", me.nickname);
		assertEquals(me.heads.get(1), editor.findViewById(R.id.head_two).getTag());

		// The camera path needs mounted external storage and a media provider before it writes its
		// output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(App.Media.class, MediaStore.AUTHORITY);
		App.click(editor, R.id.head_three);
		assertEquals("[选择本地图片, 拍照]", java.util.Arrays.toString(items()));
		App.pickItem(1);
		Intent camera = App.startedForResult(editor);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFFCC3366);
		// Stands in for the camera app by writing a 200×300 JPEG to the URI the editor passed in
		// EXTRA_OUTPUT. The result then carries no data, only RESULT_OK.
		FileOutputStream out = new FileOutputStream(new File(output.getPath()));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		// A camera result is followed by the crop screen, started for its own result; its OK
		// button uploads the cropped head.
		Intent crop = App.startedForResult(editor);
		ShotsImageActivity shots = App.open(ShotsImageActivity.class, crop);
		App.pass(100);
		App.click(shots, R.id.shots_ok);
		App.result(editor, shots, crop);
		App.waitFor(() -> me.heads.size() == 3);
		String third = me.heads.get(2);
		assertEquals(third, editor.findViewById(R.id.head_three).getTag());
		assertTrue(App.backend().pictureBytes("head", third).length > 0);

		App.click(editor, R.id.head_two);
		// Once there is more than one head, the menu also offers deletion. Preview opens the
		// browser at the tapped head's index.
		assertEquals("[预览, 删除]", java.util.Arrays.toString(items()));
		App.pickItem(0);
		assertEquals(3, browser(1).getAdapter().getCount());
		App.click(editor, R.id.head_two);
		App.pickItem(1);
		App.waitFor(() -> me.heads.size() == 2);
		// Deleting the middle head shifts the later heads left. The freed slot's tag becomes
		// "NO_IMAGE".
		assertEquals(first, me.heads.get(0));
		assertEquals(third, me.heads.get(1));
		assertEquals(third, editor.findViewById(R.id.head_two).getTag());
		assertEquals("NO_IMAGE", editor.findViewById(R.id.head_three).getTag());

		App.click(editor, R.id.back);
		PersonalInfomationSelfActivity shown = App.next(PersonalInfomationSelfActivity.class);
		App.waitFor(() -> group(shown.getWindow().getDecorView(), R.id.scroll_point).getChildCount() == 2);
	}

	static String contents(ViewGroup rows) {
		// Joins the rows' contents with commas, in row order, so a whole list can be checked with
		// one string.
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			all.append(i == 0 ? "" : ",").append(text(rows.getChildAt(i), R.id.text_content));
		return all.toString();
	}

	/** Opens a row's detail from the host, taps the detail's menu entry and returns to the host. */
	static void fromDetail(DynamicPageActivity host, View row, int menuEntry) {
		tap(row, R.id.item_layout);
		Intent started = App.startedForResult(host);
		// `DynamicTest.loaded` waits until the detail has its data, so the menu acts on a loaded
		// post.
		DynamicDetailActivity detail = DynamicTest.loaded(App.open(DynamicDetailActivity.class, started));
		App.click(detail, R.id.right_image);
		PopupWindow menu = shadowOf(App.app()).getLatestPopupWindow();
		assertTrue(menu.getContentView().findViewById(menuEntry).performClick());
		// The menu action finishes the detail once the server answers. The host gets the result
		// only after that, through `App.result`.
		App.waitFor(detail::isFinishing);
		App.result(host, detail, started);
	}

	@Test
	public void myPostsAndCollectionsLoseADeletedOrUncollectedPostAndFollowPraise() throws Exception {
		App.register("阿华", true);
		// This post has id 1. The six posts below get ids 2–7, with 1, 0, 1, 0, 1, 0 pictures.
		post(App.ssId(), "晒礼物", "阿华的帖子", 1);
		MainActivity main = App.register("小丽", false);
		String li = App.ssId();
		for (int k = 1; k <= 6; k++)
			post(li, "节日表白", "帖子" + k, k % 2);
		// Collects post 1 (阿华's post) and post 7 (帖子6).
		App.request("inCollection", "ssId", li, "id", "1");
		App.request("inCollection", "ssId", li, "id", "7");

		App.click(ownProfile(main), R.id.dynamic_layout);
		DynamicPageActivity host = App.next(DynamicPageActivity.class);
		ViewGroup mine = group(page(host, 0), R.id.my_list_layout);
		App.waitFor(() -> mine.getChildCount() == 5);
		// With the network off, the pull toasts, stops refreshing and loads nothing. After the
		// network is back, the same pull brings the sixth post on the second page.
		NetworkInfo on = App.network(null); // no network: the pull ends, and page 2 is still to load
		pullUp(page(host, 0).findViewById(R.id.scroll_list));
		assertEquals("未能连接到服务器，请检查网络", App.toast());
		assertFalse(((PullToRefreshScrollView) page(host, 0).findViewById(R.id.scroll_list)).isRefreshing());
		App.network(on);
		pullUp(page(host, 0).findViewById(R.id.scroll_list));
		App.waitFor(() -> mine.getChildCount() == 6);
		assertEquals("帖子6,帖子5,帖子4,帖子3,帖子2,帖子1", contents(mine));

		// a post of the second page deleted in its detail
		fromDetail(host, mine.getChildAt(5), R.id.delete_dynamic);
		assertEquals("已删除！", App.toast());
		assertEquals("帖子6,帖子5,帖子4,帖子3,帖子2", contents(mine));
		assertTrue(App.backend().activities.get(1).deleted);

		App.click(host, R.id.tab_right);
		ViewGroup collected = group(page(host, 1), R.id.my_list_layout);
		App.waitFor(() -> collected.getChildCount() == 2);
		// Collections list 帖子6 before 阿华's post, although it was collected second.
		assertEquals("帖子6,阿华的帖子", contents(collected));
		fromDetail(host, collected.getChildAt(0), R.id.collection);
		assertEquals("已取消收藏", App.toast());
		assertEquals("阿华的帖子", contents(collected));
		assertEquals(1, App.backend().collections.size());

		// praise and a comment given in the detail show on the row on return
		tap(collected.getChildAt(0), R.id.item_layout);
		Intent started = App.startedForResult(host);
		DynamicDetailActivity detail = DynamicTest.loaded(App.open(DynamicDetailActivity.class, started));
		App.click(detail, R.id.praise_layout);
		App.waitFor(() -> App.backend().praises.size() == 1);
		App.type(detail, R.id.editEmojicon, "好看");
		App.click(detail, R.id.send_btn);
		toastIs("评论成功");
		App.waitFor(() -> group(detail.getWindow().getDecorView(), R.id.comment_List_layout).getChildCount() == 1);
		App.click(detail, R.id.back);
		App.result(host, detail, started);
		View row = collected.getChildAt(0);
		assertEquals("1", text(row, R.id.praise));
		assertEquals(1, group(row, R.id.zan_headimg).getChildCount());
		assertEquals("1", text(row, R.id.reply));
		assertEquals(R.drawable.num_reply_press, background(row.findViewById(R.id.reply)));
		App.waitFor(() -> App.backend().praises.size() == 1);
		assertEquals(App.user("小丽").id, App.backend().praises.get(0).userId);

		// Uncollecting the last post empties the page and shows the empty-collections tip.
		fromDetail(host, row, R.id.collection);
		assertEquals(0, collected.getChildCount());
		assertEquals("你还没收藏有帖子喔~", text(page(host, 1), R.id.loading_tips));
	}

	@Test
	public void praiseTappedWhileTheCollectionsReloadKeepsTheReloadedList() throws Exception {
		MainActivity main = App.register("小丽", false);
		String li = App.ssId();
		post(li, "节日表白", "一", 0);
		post(li, "节日表白", "二", 0);
		App.request("inCollection", "ssId", li, "id", "1");
		App.click(ownProfile(main), R.id.dynamic_layout);
		DynamicPageActivity host = App.next(DynamicPageActivity.class);
		App.click(host, R.id.tab_right);
		ViewGroup collected = group(page(host, 1), R.id.my_list_layout);
		App.waitFor(() -> collected.getChildCount() == 1);
		// A second collection added on the server, to be picked up by the next reload.
		App.request("inCollection", "ssId", li, "id", "2");
		// With the server lock held, the reload is waiting while the praise on the old row is
		// tapped. After release, the list must show both posts and the praise must be stored once.
		synchronized (App.backend()) { // the reload waits at the server while the praise is tapped
			App.pull((PullToRefreshScrollView) page(host, 1).findViewById(R.id.scroll_list), false);
			tap(collected.getChildAt(0), R.id.praise);
		}
		App.waitFor(() -> collected.getChildCount() == 2 && App.backend().praises.size() == 1);
		assertEquals("二,一", contents(collected));
	}

	@Test
	public void emptyPostAndCollectionListsSaySo() throws Exception {
		MainActivity main = App.register("小丽", false);
		App.click(ownProfile(main), R.id.dynamic_layout);
		DynamicPageActivity host = App.next(DynamicPageActivity.class);
		// Both pages load when the host opens, so each shows its own empty tip without a tab
		// switch.
		App.waitFor(() -> text(page(host, 0), R.id.loading_tips).startsWith("暂无动态,赶紧发一个吧")
				&& text(page(host, 1), R.id.loading_tips).equals("你还没收藏有帖子喔~"));
	}

	@Test
	public void withdrawingAPraiseWhoseHeadIsNotShownKeepsTheShownHeads() throws Exception {
		MainActivity main = App.register("小丽", false);
		String li = App.ssId();
		post(li, "节日表白", "人气帖", 0);
		// The author praises first, then seven other users: eight praises in all. The row shows
		// the count 8 but seven heads.
		App.request("inPraise", "ssId", li, "id", "1");
		App.request("inCollection", "ssId", li, "id", "1");
		for (int k = 0; k < 7; k++) {
			App.request("inPraise", "ssId", App.fan(k), "id", "1");
		}

		App.click(ownProfile(main), R.id.dynamic_layout);
		DynamicPageActivity host = App.next(DynamicPageActivity.class);
		// Each page has its own row for the same post. Withdrawing on the second page leaves the
		// store at seven praises, as the first withdrawal did.
		for (int page = 0; page < 2; page++) { // both lists were loaded on opening
			ViewGroup rows = group(page(host, page), R.id.my_list_layout);
			App.waitFor(() -> rows.getChildCount() == 1);
			View row = rows.getChildAt(0);
			assertEquals("8", text(row, R.id.praise));
			assertEquals(7, group(row, R.id.zan_headimg).getChildCount());
			// Withdrawing a praise whose head is not among those shown lowers the count to 7 and
			// keeps all seven heads.
			tap(row, R.id.praise);
			assertEquals("7", text(row, R.id.praise));
			assertEquals(7, group(row, R.id.zan_headimg).getChildCount());
			App.waitFor(() -> App.backend().praises.size() == 7);
		}
	}
}
