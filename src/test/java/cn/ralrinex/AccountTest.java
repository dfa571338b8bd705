package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import backend.Store;

import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.tool.SharedPreferencesHelper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		App.freshBackend();
	}

	private static String pref(String key) {
		return SharedPreferencesHelper.getString(App.app(), 0, key);
	}

	@Test
	public void registrationCreatesTheUserAndOpensTheMainScreen() throws Exception {
		App.at(31.23, 121.47);
		App.register("小明", true);
		Store.User user = App.backend().users.values().iterator().next();
		assertEquals("小明", user.nickname);
		assertTrue(user.sex);
		assertEquals("1990-01-01", user.birthday);
		assertFalse(user.role.isEmpty());
		assertEquals(1, user.heads.size());
		assertEquals(31.23, user.lat, 0.001);
		assertEquals(121.47, user.lon, 0.001);
		assertEquals(user.heads.get(0), pref("head"));
		assertEquals(String.valueOf(user.id), pref("id"));
		assertFalse(pref("ssId").isEmpty());
		assertFalse(pref("currentFestivalImage").isEmpty());
		assertFalse(SharedPreferencesHelper.getBoolean(App.app(), 0, "isfirstStart", true));
		assertEquals(SystemMessageService.class.getName(),
				shadowOf(App.app()).getNextStartedService().getComponent().getClassName());
	}
}
