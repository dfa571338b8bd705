/*
 * Checks the nearby-people feature: which registered users appear as swipe cards and in what
 * order, and what liking, skipping, range and sex filters do to them. It also checks how location
 * fixes reach shared preferences and the backend, and when they stop. device places each user at a
 * latitude offset from a base point before registering, so the distances between users follow from
 * KM. cards and swipe read and drive the SwipeFlingAdapterView, and sent reads the IM outbox to
 * check greetings. The work is asynchronous, so App.pass and App.waitFor are needed before each
 * check.
 */
package cn.ralrinex;

import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import cn.ralrinex.adapter.ItemAdapter;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.app.AppUrlConfig;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Nearby people and the location that it, the dates and registration send. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	// about 1 km of latitude
	static final double KM = 1 / 111.2;

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from a freshly reset backend.
		App.freshBackend();
	}

	/**
	 * Reads a string setting as the app stored it; used to see what a location fix wrote.
	 */
	static String pref(String key) {
		return SharedPreferencesHelper.getString(App.app(), 0, key);
	}

	/**
	 * Registers a user on a new device at (39.9 + km north, 116.4): the app's settings are those of
	 * a fresh install, and the location stand-in has reported the position before the user starts.
	 */
	static MainActivity device(String nickname, boolean boy, double km) throws Exception {
		// km 3 gives latitude 39.9 + 3/111.2 ≈ 39.927, about 3 km north of the base. It is set
		// before registering so that registration sends this position.
		App.at(39.9 + km * KM, 116.4);
		return App.register(nickname, boy);
	}


	/** The sex filter chosen in the settings (R.id.sex_all, sex_male or sex_female). */
	static void sexFilter(MainActivity main, int choice) {
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_setting);
		SettingActivity setting = App.next(SettingActivity.class);
		App.click(setting, R.id.setting_sex);
		// The sex screen is opened for a result from the settings screen, and the click on the
		// choice returns it.
		App.click(App.open(SettingSexActivity.class, App.startedForResult(setting)), choice);
	}

	/** The names on the cards of a swipe screen, top first, once its first answer is shown. */
	static List<String> cards(Activity page) {
		SwipeFlingAdapterView frame = (SwipeFlingAdapterView) page.findViewById(R.id.frame);
		TextView loading = (TextView) page.findViewById(R.id.loading_text);
		// Waits for either visible cards or the no-more text, which covers both a list of people
		// and an empty answer.
		App.waitFor(() -> frame.getVisibility() == View.VISIBLE || loading.getText().toString().contains("没有更多"));
		App.pass(1000);
		List<String> names = new ArrayList<String>();
		// A missing adapter yields an empty list.
		for (int i = 0; frame.getAdapter() != null && i < frame.getAdapter().getCount(); i++) {
			// Key 7 of each item holds the user id, which is parsed and looked up in the backend
			// to get the nickname.
			String id = ((SparseArray<String>) frame.getAdapter().getItem(i)).get(7);
			names.add(App.backend().users.get(Integer.parseInt(id)).nickname);
		}
		return names;
	}

	/** A finger on the top card: down, a move of dx, up (dx 0 is a tap). */
	static void swipe(Activity page, float dx) {
		View card = ((SwipeFlingAdapterView) page.findViewById(R.id.frame)).getSelectedView();
		long t = SystemClock.uptimeMillis();
		// Down at (100,100), a move of dx within 20 ms, then up at the same point. In the test,
		// -600 likes, 600 skips and 0 opens the profile.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
		App.pass(500);
	}

	/** The IM texts sent so far, as "target id:text". */
	static List<String> sent() {
		List<String> list = new ArrayList<String>();
		// The outbox is copied before iterating because greetings may still be added while the
		// page sends them.
		for (RongIM.Sent s : new ArrayList<RongIM.Sent>(RongIM.getInstance().outbox))
			list.add(s.targetId + ":" + ((TextMessage) s.content).getContent());
		return list;
	}

	/**
	 * Lands directly on the cards, so the range must already have been chosen.
	 */
	static NearlyPageActivity nearby(MainActivity main) {
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		return App.next(NearlyPageActivity.class);
	}

	@Test
	public void nearbyPeopleAreLikedOrSkippedNearestFirst() throws Exception {
		// she hides within 5 km, chosen on her first visit
		MainActivity her = device("三公里", false, 3);
		App.click(her, R.id.top_head);
		App.click(her, R.id.drawer_nearby);
		App.click(App.next(NearlySettingActivity.class), R.id.five_km_layout);
		App.next(NearlyPageActivity.class);
		// Waits until the backend has stored her 5 km hiding range.
		App.waitFor(() -> App.user("三公里").hideAway == 5);
		device("一公里", true, 1);
		device("六公里", false, 6);
		device("七公里", true, 7);
		// From this last user at the base point, the others are 1, 3, 6 and 7 km away.
		MainActivity main = device("我", true, 0);

		// leaving the range screen without a choice keeps it the first visit
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		App.click(App.next(NearlySettingActivity.class), R.id.back);
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		NearlySettingActivity setting = App.next(NearlySettingActivity.class);
		// Choosing 10 km finishes the range screen and stores the range both in the backend and in
		// the hideArea setting.
		App.click(setting, R.id.ten_km_layout);
		assertTrue(setting.isFinishing());
		App.waitFor(() -> App.user("我").hideAway == 10);
		assertEquals(10, SharedPreferencesHelper.getInt(App.app(), 0, "hideArea"));
		NearlyPageActivity page = App.next(NearlyPageActivity.class);
		// She is 3 km away, inside his 10 km but also inside her 5 km hiding range, so she is left
		// out; the rest come nearest first.
		assertEquals(Arrays.asList("一公里", "六公里", "七公里"), cards(page));
		View card = ((SwipeFlingAdapterView) page.findViewById(R.id.frame)).getSelectedView();
		assertEquals(App.user("一公里").role, text(card, R.id.identify));
		assertEquals("36", text(card, R.id.age));
		assertEquals("1", text(card, R.id.img_num));
		assertEquals(View.GONE, card.findViewById(R.id.theme_text_layout).getVisibility());
		swipe(page, 0);
		assertEquals("一公里", text(App.next(PersonalInformation.class), R.id.title));

		// The leftward fling likes the 1 km card, right_button skips the 6 km one and left_button
		// likes the 7 km one.
		swipe(page, -600);
		App.click(page, R.id.right_button);
		App.click(page, R.id.left_button);
		App.pass(500);
		assertEquals("附近没有更多的人了！", text(page, R.id.loading_text));
		// leaving while the greetings go out sends each once
		App.click(page, R.id.back);
		// Waiting for exactly two texts and then comparing the list shows that no greeting went
		// out twice.
		App.waitFor(() -> sent().size() == 2);
		String hi = ":Hi,我在附近的人看到了你，喜欢你!";
		assertEquals(Arrays.asList(App.user("一公里").id + hi, App.user("七公里").id + hi), sent());
		App.waitFor(() -> !App.user("我").hidden.isEmpty());
		assertEquals(Arrays.asList(App.user("六公里").id), new ArrayList<Integer>(App.user("我").hidden));

		// later visits go straight to the cards; a skip is kept when leaving too
		page = nearby(main);
		// The 6 km user is now hidden and is no longer offered.
		assertEquals(Arrays.asList("一公里", "七公里"), cards(page));
		swipe(page, 600);
		App.click(page, R.id.back);
		App.waitFor(() -> App.user("我").hidden.contains(App.user("一公里").id));
		// With only women shown, the 1 km and 6 km users are hidden, the 7 km user is a boy and
		// she still hides, so no one is left.
		sexFilter(main, R.id.sex_female);
		page = nearby(main);
		assertEquals(Arrays.asList(), cards(page));
		assertEquals("附近没有更多的人了！", text(page, R.id.loading_text));

		// 8 km from her, out of her hidden range, she shows
		App.at(39.9 - 5 * KM, 116.4);
		// The open page asks for a fix while it runs, and 5 s lets the new position arrive.
		App.pass(5000);
		App.click(page, R.id.back);
		assertEquals(Arrays.asList("三公里"), cards(nearby(main)));
	}

	@Test
	public void theLocationGetterTellsAHandlerOncePerFix() {
		List<Integer> fixes = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				fixes.add(msg.what);
			}
		};
		AppApplication.getLocationClientInstance(handler);
		// Asking for the client twice with the same handler must still give one message per fix.
		AppApplication.getLocationClientInstance(handler).start();
		App.pass(100);
		assertEquals(Arrays.asList(1), fixes);
		// Stops the shared static client once the check is done.
		AppApplication.mLocationClient.stop();
	}

	@Test
	public void aCardViewUsedAgainShowsItsOwnPersonsHead() throws Exception {
		// System.nanoTime makes both URLs unique, so neither is already cached from earlier runs.
		String late = AppUrlConfig.HEAD_IMAGE + "late" + System.nanoTime() + ".png";
		String cached = AppUrlConfig.HEAD_IMAGE + "cached" + System.nanoTime() + ".png";
		ImageLoader.getInstance().loadImageSync(cached, Options.getListOptions());
		ArrayList<SparseArray<String>> people = new ArrayList<SparseArray<String>>();
		for (String head : Arrays.asList(late, cached)) {
			SparseArray<String> person = new SparseArray<String>();
			person.put(0, "学生");
			person.put(1, "20");
			person.put(2, "1");
			// Key 3 holds the head path relative to HEAD_IMAGE.
			person.put(3, head.substring(AppUrlConfig.HEAD_IMAGE.length()));
			person.put(6, "boy");
			people.add(person);
		}
		ItemAdapter adapter = new ItemAdapter(App.app(), people, true);
		FrameLayout parent = new FrameLayout(App.app());
		// One view is bound first to the uncached person and then reused for the cached one.
		View card = adapter.getView(1, adapter.getView(0, null, parent), parent);
		// The real-time sleep lets the slow load finish on the loader's threads, and App.pass
		// delivers its callbacks. The head must still be the cached one.
		Thread.sleep(1000);
		App.pass(100);
		assertTrue(DateTest.loaded(cached, (ImageView) card.findViewById(R.id.img_head)));
	}

	/** Whether the registration screen was told of a fix with that longitude. */
	static boolean logged(String longitude) {
		// Searches the Register log tag for a line that starts with "X :" and then the given
		// value.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Register"))
			if (item.msg.startsWith("X :" + longitude))
				return true;
		return false;
	}

	@Test
	public void theLocationReachesTheAppWhileAScreenAsksForIt() throws Exception {
		App.at(31.23, 121.47);
		System.setProperty("location.city", "上海");
		App.click(App.firstStart(), R.id.guide_register);
		App.click(App.next(RegisterInfoActivity.class), R.id.girl_text);
		ViewGroup rows = (ViewGroup) App.next(RegisterIdentifyActivity.class).findViewById(R.id.identify_list_layout);
		// performClick returns true only if a click listener ran on the first row's left item.
		assertTrue(rows.getChildAt(0).findViewById(R.id.left_item).performClick());
		// It is built from the last started intent so that it receives the extras sent by the
		// identity screen.
		ActivityController<RegisterPersonalInfoActivity> register = Robolectric
				.buildActivity(RegisterPersonalInfoActivity.class, App.nextIntent()).setup();
		App.pass(100);
		assertEquals("31.23", pref("location_X"));
		assertEquals("121.47", pref("location_Y"));
		assertEquals("上海", pref("citys"));
		// After 100 ms the fix, its city and its address are all stored in the settings.
		assertEquals("省·上海·区·街", pref("address"));
		App.type(register.get(), R.id.nikmane, "小芳");
		App.headFromGallery(register.get(), R.id.add_Text, "fang.jpg");
		App.click(register.get(), R.id.complete_btn);
		MainActivity main = App.next(MainActivity.class);
		// Registration sends the stored position to the backend.
		assertEquals(31.23, App.user("小芳").lat, 1e-9);
		assertEquals(121.47, App.user("小芳").lon, 1e-9);

		// once the screen stops, no fix reaches the app
		register.pause().stop();
		App.at(39.9, 116.4);
		// Six seconds after the move, the stored latitude is unchanged because no running screen
		// is asking for a fix.
		App.pass(6000);
		assertEquals("31.23", pref("location_X"));

		// the nearby page asks for it while it runs
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_nearby);
		App.click(App.next(NearlySettingActivity.class), R.id.null_km_layout);
		ActivityController<NearlyPageActivity> nearby = Robolectric
				.buildActivity(NearlyPageActivity.class, App.nextIntent()).setup();
		App.pass(5000);
		assertEquals("39.9", pref("location_X"));
		assertEquals("116.4", pref("location_Y"));
		assertEquals("城", pref("citys"));
		// the stopped registration screen no longer hears of it
		assertTrue(logged("121.47"));
		assertFalse(logged("116.4"));
		nearby.pause().stop();
		App.at(22.54, 114.06);
		App.pass(6000);
		assertEquals("39.9", pref("location_X"));

		// its next request sends the position
		nearby(main);
		App.waitFor(() -> App.user("小芳").lat == 39.9);
		assertEquals(116.4, App.user("小芳").lon, 1e-9);
	}
}
