package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.ralrinex.tool.SharedPreferencesHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ways in that the guide and the drawer open. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() {
		App.freshBackend();
	}

	@Test
	public void theGuideLeadsToLoginAndToRegistration() {
		WelcomeGuideActivity guide = App.firstStart();
		App.click(guide, R.id.guide_login);
		assertTrue(guide.isFinishing());
		App.next(LoginActivity.class);
		App.click(App.firstStart(), R.id.guide_register);
		App.next(RegisterInfoActivity.class);
	}

	@Test
	public void eachDrawerEntryOpensItsScreen() throws Exception {
		MainActivity main = App.register("小红", false);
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
}
