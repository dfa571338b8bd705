/*
 * Robolectric tests drive the settings hub, reached from the main screen's drawer, and its
 * sub-screens. Every test registers a user on this device against a fresh backend. Each test then
 * checks three places: what the hub rows show, what lands in shared preferences, and what the
 * backend's Store holds. Sub-screens are started for result, so a test builds the started activity
 * from the captured intent and hands its result back to the hub with App.result. The static
 * helpers hub, other and swipeBack are also called from other test classes.
 */
package cn.ralrinex;

import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import backend.Store;

import cn.ralrinex.app.AppApplication;
import cn.ralrinex.tool.SharedPreferencesHelper;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings hub and its rows: sex filter, hide range, cache, about, feedback, share; the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test's registrations and requests start against a fresh
		// backend.
		App.freshBackend();
	}

	/**
	 * The cast is unchecked: the id must name a RadioButton in that activity, otherwise a
	 * ClassCastException or NullPointerException ends the test.
	 */
	static boolean checked(Activity activity, int id) {
		return ((RadioButton) activity.findViewById(id)).isChecked();
	}

	/** Another user registers on another device (this one then starts as if new). */
	static String other(String nickname, boolean boy, double lat) throws Exception {
		// The other user registers at latitude lat, longitude 116.4. The location is then put back
		// to 39.9, 116.4, so a later App.register on this device lands there. For lat 39.91 the
		// other user sits 0.01 degrees north.
		App.at(lat, 116.4);
		String ssId = App.registerOther(nickname, boy);
		App.at(39.9, 116.4);
		return ssId;
	}


	/** The left menu's 设置 entry. */
	static SettingActivity hub(MainActivity main) {
		// The head tap opens the drawer first; the settings entry inside it is clicked next, and
		// App.next returns the activity that click started.
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_setting);
		return App.next(SettingActivity.class);
	}

	/** A swipe from the left edge to the right, as the user closes a screen. */
	static void swipeBack(Activity activity) {
		// All three events share the down time t. The pointer starts 5 px from the left edge at y
		// 200 and ends at x 300, y 210, so the gesture is almost purely a rightward move.
		// App.pass(10) then lets the screen's handlers run.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 205, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 210, 0));
		App.pass(10);
	}

	/** Opens the hide range from the hub, picks a row and closes the screen by back or by a swipe. */
	static void hideRange(SettingActivity hub, int row, boolean swipe, int checkedBefore) {
		// Order matters. The hub click records a start-for-result intent, and the hide screen is
		// built from that same intent. The result is handed back after the close so the hub can
		// update its label. checkedBefore must be the row the previous call saved, e.g.
		// hiding_10km after a first pick of 10 km.
		App.click(hub, R.id.setting_hide_layout);
		Intent started = App.startedForResult(hub);
		SettingHideActivity hide = App.open(SettingHideActivity.class, started);
		assertTrue(checked(hide, checkedBefore));
		App.click(hide, row);
		if (swipe)
			swipeBack(hide);
		else
			App.click(hide, R.id.back);
		App.result(hub, hide, started);
	}

	@Test
	public void theHubShowsTheSettingsAndTheHideRangeIsSavedOnBackAndOnSwipe() throws Exception {
		MainActivity main = App.register("小红", false);
		// Registering runs an update check whose first log line under that tag reports
		// onlyWifi=false.
		assertTrue(ShadowLog.getLogsForTag("UmengUpdateAgent").get(0).msg.startsWith("update check (onlyWifi=false)"));
		SettingActivity hub = hub(main);
		assertEquals("设置", text(hub, R.id.title));
		assertEquals("全部", text(hub, R.id.setting_sex_look_up));
		assertEquals("不设置隐身", text(hub, R.id.setting_hiding_area));
		Store.User me = App.user("小红");

		// First pick, closed with the back button. The hub label changes at once, while the
		// backend user's hideAway reaches 10 later, hence the wait.
		hideRange(hub, R.id.hiding_10km, false, R.id.hiding_none);
		assertEquals("10公里内隐身", text(hub, R.id.setting_hiding_area));
		App.waitFor(() -> me.hideAway == 10);

		// Second pick, closed by the swipe. The screen must open with the 10 km row still checked.
		// The local preference "hideArea" holds 5 right away, and the backend catches up after.
		hideRange(hub, R.id.hiding_5km, true, R.id.hiding_10km);
		assertEquals("5公里内隐身", text(hub, R.id.setting_hiding_area));
		assertEquals(5, SharedPreferencesHelper.getInt(App.app(), 0, "hideArea"));
		App.waitFor(() -> me.hideAway == 5);
	}

	@Test
	public void theSexFilterDecidesWhomNearbyShows() throws Exception {
		// Two other users register before this device's user: a boy 0.01 degrees north and a girl
		// 0.02 degrees north. Both are about 1 to 2 km away, well inside the 10 km range picked
		// below.
		other("小刚", true, 39.91);
		other("小美", false, 39.92);
		MainActivity main = App.register("小红", false);
		SettingActivity hub = hub(main);
		App.click(hub, R.id.setting_sex);
		Intent started = App.startedForResult(hub);
		SettingSexActivity sex = App.open(SettingSexActivity.class, started);
		assertTrue(checked(sex, R.id.sex_all));
		// Choosing male stores 1 under "setting_sex", and the nearby page then shows only the
		// boy's card.
		App.click(sex, R.id.sex_male);
		App.click(sex, R.id.back);
		App.result(hub, sex, started);
		assertEquals("只看男性", text(hub, R.id.setting_sex_look_up));
		assertEquals(1, SharedPreferencesHelper.getInt(App.app(), 0, "setting_sex"));

		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		// The first nearby visit passes through NearlySettingActivity to pick the 10 km range. The
		// second visit below goes straight to NearlyPageActivity.
		App.click(App.next(NearlySettingActivity.class), R.id.ten_km_layout);
		assertEquals("boy", cards(App.next(NearlyPageActivity.class)));

		// The hub activity is still alive and is reused here; this time female is picked and the
		// screen is closed with a swipe.
		App.click(hub, R.id.setting_sex);
		started = App.startedForResult(hub);
		sex = App.open(SettingSexActivity.class, started);
		App.click(sex, R.id.sex_female);
		swipeBack(sex);
		App.result(hub, sex, started);
		assertEquals("只看女性", text(hub, R.id.setting_sex_look_up));
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		assertEquals("girl", cards(App.next(NearlyPageActivity.class)));
	}

	/** The sexes of the nearby cards, in order. */
	static String cards(NearlyPageActivity page) {
		SwipeFlingAdapterView frame = (SwipeFlingAdapterView) page.findViewById(R.id.frame);
		// The wait ends only once the adapter holds at least one card, so an empty result would
		// make the test wait instead of returning "".
		App.waitFor(() -> frame.getAdapter() != null && frame.getAdapter().getCount() > 0);
		Adapter adapter = frame.getAdapter();
		StringBuilder sexes = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sexes.append(i == 0 ? "" : ",").append(((SparseArray<?>) adapter.getItem(i)).get(6));
		return sexes.toString();
	}

	@Test
	public void theCacheIsClearedAfterAskingAndAboutFeedbackAndShareWork() throws Exception {
		// the image loader is a static singleton: in a run of several tests it still caches in the
		// directory of the first one
		ImageLoader.getInstance().destroy();
		// Re-initialising with this test's application makes the disk cache directory read below
		// belong to this run.
		AppApplication.initImageLoader(App.app());
		MainActivity main = App.register("小红", false);
		// the festival picture of the date tab is in the image loader's cache once it shows
		ImageView festival = (ImageView) main.findViewById(R.id.festival_pic);
		// Once the festival picture shows as a bitmap, its file is in the disk cache, which is why
		// the directory listing below is non-empty.
		App.waitFor(() -> festival.getDrawable() instanceof BitmapDrawable);
		SettingActivity hub = hub(main);
		File pictures = ImageLoader.getInstance().getDiskCache().getDirectory();
		assertTrue(pictures.list().length > 0);
		String size = text(hub, R.id.setting_cache_clear);
		// The label must be a number with a unit, such as "12.5KB"; "0Byte" is ruled out because
		// the cache holds at least one file.
		assertTrue(size, size.matches("[0-9.]+(Byte|KB|MB)") && !size.equals("0Byte"));
		App.click(hub, R.id.setting_clean);
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// right_layout is the dialog's confirm side; clearing only starts after this click.
		ask.findViewById(R.id.right_layout).performClick();
		App.waitFor(() -> "清除完毕".equals(App.toast()));
		// After clearing, the label reads "0" rather than "0Byte" and the directory is empty, so
		// the second clean click finds nothing to remove and only toasts.
		assertEquals("0", text(hub, R.id.setting_cache_clear));
		assertEquals(0, pictures.list().length);
		App.click(hub, R.id.setting_clean);
		assertEquals("无缓存可清除", App.toast());

		App.click(hub, R.id.setting_about);
		AboutUsActivity about = App.next(AboutUsActivity.class);
		// The app name has no id of its own, so it is found as the sibling placed just before the
		// version text in the same parent.
		ViewGroup page = (ViewGroup) about.findViewById(R.id.version).getParent();
		assertEquals("约节", ((TextView) page.getChildAt(page.indexOfChild(about.findViewById(R.id.version)) - 1))
				.getText().toString());
		assertEquals("版本 1.0", text(about, R.id.version));

		App.click(hub, R.id.setting_freeback);
		FeedbackActivity feedback = App.next(FeedbackActivity.class);
		// The typed text carries leading and trailing spaces; the backend receives it trimmed.
		App.type(feedback, R.id.feedback_content, "  希望能加个夜间模式  ");
		App.click(feedback, R.id.right_text);
		// Sending finishes the feedback screen by itself; the toast and backend checks are only
		// meaningful after that.
		App.waitFor(feedback::isFinishing);
		assertEquals("感谢您的反馈！", App.toast());
		assertEquals("希望能加个夜间模式", App.backend().feedback.get(0).content);
		assertEquals(App.user("小红").id, App.backend().feedback.get(0).userId);

		App.click(hub, R.id.setting_share);
		// Sharing writes one log line under that tag holding the text, image, link, title and site
		// fields checked below.
		String share = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
		assertTrue(share, share.contains("text=我在节日约等你，节日不再孤单，节日约会玩，约起来！"
				+ " image=https://www.app-server.example:8080/jry.png url=http://www.share-site.example"));
		assertTrue(share, share.contains("title=分享") && share.contains("site=约节"));
		// Sharing starts no activity, so nothing is left in the started-activity queue.
		assertNull(shadowOf(App.app()).getNextStartedActivity());
	}
}
