/*
 * Drives the app under Robolectric to check how users move between screens: the first-start splash
 * and guide, each entry of the sliding drawer, tab changes by click and by swipe, and the
 * two-press exit. Each test either starts from App.firstStart or the Welcome activity, or
 * registers a user with App.register to get a MainActivity. The usual cycle is App.click on a
 * view, App.pass to advance the clock, then App.next to pick up the activity that was started. The
 * exit and destroy tests also require the thread held in msgThread to end.
 */
package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import cn.ralrinex.tool.SharedPreferencesHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ways in that the guide and the drawer open. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one begins from a freshly reset backend.
		App.freshBackend();
	}

	@Test
	public void theFirstStartShowsTheSplashImportsTheDatabaseAndLeadsOn() {
		// Deleting the database first makes the import observable: the length check afterwards can
		// only pass if the splash wrote the file during setup.
		File db = new File("/data/data/cn.ralrinex/databases/weike_school.db");
		db.delete();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertNotNull(((ImageView) welcome.findViewById(R.id.imageview)).getDrawable());
		assertTrue(db.length() > 0);
		// Advancing 600 ms lets the splash's delayed step run; only after it is the welcome screen
		// finishing and a sex setting stored.
		App.pass(600);
		assertTrue(welcome.isFinishing());
		assertTrue(App.app().getSharedPreferences("ralrinex_setting", 0).contains("setting_sex"));
		WelcomeGuideActivity guide = App.next(WelcomeGuideActivity.class);
		App.click(guide, R.id.guide_login);
		assertTrue(guide.isFinishing());
		App.next(LoginActivity.class);
		// A second guide from App.firstStart is needed because the first one is already finishing
		// after its login click.
		App.click(App.firstStart(), R.id.guide_register);
		App.next(RegisterInfoActivity.class);
	}

	@Test
	public void eachDrawerEntryOpensItsScreen() throws Exception {
		MainActivity main = App.register("小红", false);
		// The primary menu is opened by top_head and the secondary one by index_message.
		SlidingMenu drawer = main.side_drawer;
		App.click(main, R.id.top_head);
		assertTrue(drawer.isMenuShowing());
		App.click(main, R.id.drawer_profile);
		assertFalse(drawer.isMenuShowing());
		App.next(PersonalInfomationSelfActivity.class);

		App.click(main, R.id.drawer_fans);
		DynamicPageActivity fans = App.next(DynamicPageActivity.class);
		assertEquals("我的粉丝", ((TextView) fans.findViewById(R.id.tab_right)).getText().toString());

		App.click(main, R.id.drawer_nearby);
		App.next(NearlySettingActivity.class);
		// With nSetting true, the nearby entry skips the range screen and opens the nearby page
		// itself.
		SharedPreferencesHelper.setBoolean(App.app(), 0, "nSetting", true);
		App.click(main, R.id.drawer_nearby);
		App.next(NearlyPageActivity.class);

		App.click(main, R.id.drawer_setting);
		App.next(SettingActivity.class);

		App.click(main, R.id.index_message);
		assertTrue(drawer.isSecondaryMenuShowing());
		App.click(main, R.id.drawer_message);
		App.next(SystemMessageListActivity.class);
	}

	/** A finger dragged across the main screen's pages. */
	private static void swipe(ViewPager pager, boolean toLeft) {
		// A leftward drag starts at 90% of the width and moves 8% of it in each of 10 steps, 10 ms
		// apart; at width 480 it runs from x 432 to 48.
		long t = SystemClock.uptimeMillis();
		float from = pager.getWidth() * (toLeft ? 0.9f : 0.1f), y = pager.getHeight() / 2f;
		float step = pager.getWidth() * (toLeft ? -0.08f : 0.08f);
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from + 10 * step, y, 0));
		// One second lets the pager settle and any drawer animation finish before the caller
		// checks state.
		App.pass(1000);
	}

	private static int color(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void theMainScreenMovesBetweenTabsAndLeavesOnTwoBacks() throws Exception {
		MainActivity main = App.register("小兰", false);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		// The selected tab's text takes the location_tab color, and the other tabs differ from it.
		int selected = main.getResources().getColor(R.color.location_tab);
		App.click(main, R.id.dynamic);
		App.pass(500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(selected, color(main, R.id.dynamic));
		assertFalse(selected == color(main, R.id.stratrgy_text));
		swipe(pager, true);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(selected, color(main, R.id.yuejie));
		assertFalse(selected == color(main, R.id.dynamic));
		// On the last page, a further leftward swipe opens the secondary menu instead of changing
		// page.
		swipe(pager, true);
		assertTrue(main.side_drawer.isSecondaryMenuShowing());
		// Back with a menu open only closes that menu and does not count toward exiting.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.side_drawer.isSecondaryMenuShowing());
		// Going to page 0 first is needed, because only there does a rightward swipe open the
		// primary menu.
		App.click(main, R.id.stratrgy_text);
		App.pass(500);
		swipe(pager, false);
		assertTrue(main.side_drawer.isMenuShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.side_drawer.isMenuShowing());

		// With no menu open, the first Back only shows the toast and the second finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", App.toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// Finishing also stops the message service through an intent whose action and package are
		// checked here.
		Intent stop = shadowOf(App.app()).getNextStoppedService();
		assertEquals(MainActivity.ACTION_SYSTEM_MESSAGE_SERVICE, stop.getAction());
		assertEquals("cn.ralrinex", stop.getPackage());
		// The join waits at most 10 s, so a thread that never ends fails the next assertion
		// instead of hanging the test.
		main.msgThread.join(10000);
		assertFalse(main.msgThread.isAlive());
	}

	@Test
	public void theUnreadCountThreadEndsWhenTheSystemDestroysTheMainScreen() throws Exception {
		App.register("小紫", false);
		// Here the activity is ended through its lifecycle, as the system would end it, rather
		// than through Back.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(main.get().msgThread.isAlive());
		main.pause().stop().destroy();
		main.get().msgThread.join(10000);
		assertFalse(main.get().msgThread.isAlive());
	}
}
