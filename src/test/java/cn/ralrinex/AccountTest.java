/*
 * Robolectric tests of the account flows: registering through the guide screens, binding a phone
 * from the profile editor, logging in with an SMS code, the countdown before a code can be asked
 * for again, and the automatic login when the app starts later. Each test starts from an emptied,
 * running backend set up in setUp. Screens are driven through App's click, type and next helpers.
 * The tests then check what the screens show and what the backend Store and the shared preferences
 * hold. SMS codes are never guessed: smsCode reads the last code the backend recorded for the
 * phone. Tests that stop the server restart it in a finally block, so later steps and tests find
 * it running.
 */
package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import cn.ralrinex.encryption.Md5Encryption;

import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.tool.SharedPreferencesHelper;


import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before every test, so no test sees the users, sessions or SMS codes of another.
	 */
	@Before
	public void setUp() {
		App.freshBackend();
	}

	/**
	 * Reads a value the app keeps in shared preferences (mode 0), such as the id, ssId or head
	 * stored by a registration or login.
	 */
	private static String pref(String key) {
		return SharedPreferencesHelper.getString(App.app(), 0, key);
	}

	/** The own profile's editor, reached from the drawer as the user does. */
	private static PersonalInfomationSelfEditorActivity editor(MainActivity main) {
		App.click(main, R.id.top_head);
		App.click(main, R.id.drawer_profile);
		PersonalInfomationSelfActivity self = App.next(PersonalInfomationSelfActivity.class);
		// The right_text button only gets its listener once the own profile has loaded, so a click
		// before that would do nothing; waitFor polls until the listener is set.
		App.waitFor(() -> self.findViewById(R.id.right_text).hasOnClickListeners());
		App.click(self, R.id.right_text);
		return App.next(PersonalInfomationSelfEditorActivity.class);
	}

	/**
	 * Types the phone into its field, has a code sent, and once the screen says so, types the code
	 * that the SMS brought; returns it.
	 */
	private static String smsCode(Activity screen, int phoneField, String phone, String sent) {
		App.type(screen, phoneField, phone);
		App.click(screen, R.id.verify_btn);
		// Waiting for the success toast means the backend has handled the request and stored the
		// code before the code is read.
		App.waitFor(() -> sent.equals(App.toast()));
		// The backend keeps every code sent to a phone, in order. The last entry is the one this
		// request produced, even when the same phone was asked for a code before.
		List<String> codes = App.backend().sms.get(phone);
		App.type(screen, R.id.verify, codes.get(codes.size() - 1));
		return codes.get(codes.size() - 1);
	}

	/**
	 * The binding screen's variant of smsCode: its own phone field and its own success toast.
	 */
	private static void bindCode(BindPhoneActivity bind, String phone) {
		smsCode(bind, R.id.phone_account, phone, "验证码发送成功,请留意您的短信");
	}

	@Test
	public void bindingAPhoneThroughTheProfileEditor() throws Exception {
		// The first user gets the phone bound directly through the backend, so the second user's
		// attempt to bind the same number must later be refused.
		App.register("甲", true);
		String other = App.ssId();
		// sendCaptcha carries the code hashed by EncryptPwd3, while modifyPhone takes the plain
		// code. A different code gets 401 and the matching one gets 200.
		App.request("sendCaptcha", "phone", "13900000001", "code", Md5Encryption.EncryptPwd3("123456"));
		assertEquals(401, App.request("modifyPhone", "ssId", other, "phone", "13900000001", "code", "654321")
				.getInt("code"));
		assertEquals(200, App.request("modifyPhone", "ssId", other, "phone", "13900000001", "code", "123456")
				.getInt("code"));

		PersonalInfomationSelfEditorActivity editor = editor(App.register("乙", false));
		App.click(editor, R.id.bind_phone_layout);
		Intent started = App.startedForResult(editor);
		BindPhoneActivity bind = App.open(BindPhoneActivity.class, started);
		// Seven digits are rejected on the screen, with the toast that asks for eleven, before any
		// request is sent.
		App.type(bind, R.id.phone_account, "1380000");
		App.click(bind, R.id.verify_btn);
		assertEquals("请输入正确的11位手机号码", App.toast());

		bindCode(bind, "13900000001");
		// The code that bindCode typed is kept, so a wrong code can be tried first and the right
		// one afterwards.
		String code = ((TextView) bind.findViewById(R.id.verify)).getText().toString();
		App.type(bind, R.id.verify, "000000");
		App.click(bind, R.id.submit_btn);
		assertEquals("验证码错误", App.toast());
		App.type(bind, R.id.verify, code);
		App.click(bind, R.id.submit_btn);
		// The right code for a number already bound to the first user is refused by the server.
		// The screen stays open, so back has to close it.
		App.waitFor(() -> "该手机号已绑定一个账号，请更换手机号码！".equals(App.toast()));
		App.click(bind, R.id.back);

		// A second attempt with an unbound number succeeds. The screen finishes, its result is
		// handed to the editor by hand, and the editor shows the bound state. The backend user
		// found through the stored id now carries that number.
		App.click(editor, R.id.bind_phone_layout);
		started = App.startedForResult(editor);
		bind = App.open(BindPhoneActivity.class, started);
		bindCode(bind, "13800000002");
		App.click(bind, R.id.submit_btn);
		BindPhoneActivity bound = bind;
		App.waitFor(bound::isFinishing);
		App.result(editor, bind, started);
		assertEquals("已绑定", ((TextView) editor.findViewById(R.id.phone_text)).getText().toString());
		assertEquals("13800000002", App.backend().users.get(Integer.parseInt(pref("id"))).phone);
		// Receiving the result leads the editor to start BindPhoneOkActivity for a result, and
		// that screen shows the bound number.
		BindPhoneOkActivity ok = App.open(BindPhoneOkActivity.class, App.startedForResult(editor));
		assertEquals("已绑定手机：13800000002", ((TextView) ok.findViewById(R.id.phone_number)).getText().toString());
	}

	@Test
	public void registrationCreatesTheUserAndOpensTheMainScreen() throws Exception {
		// The position is set before registering, so the stored lat/lon can be compared with it
		// within 0.001.
		App.at(31.23, 121.47);
		App.register("小明", true);
		// The store holds only this user, so the first value is that user.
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
		// Registration leaves a session, an id and a head in preferences. isfirstStart is read
		// with default true, so the assertion fails if the key is missing as well as if it is
		// still true.
		assertFalse(pref("ssId").isEmpty());
		assertFalse(pref("currentFestivalImage").isEmpty());
		assertFalse(SharedPreferencesHelper.getBoolean(App.app(), 0, "isfirstStart", true));
		assertEquals(SystemMessageService.class.getName(),
				shadowOf(App.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void registrationAsksForANicknameAndAHead() throws Exception {
		// Registers by hand instead of through App.register. This covers the identity row's
		// right_item, completing without a nickname or a head, the generated nickname and a failed
		// request.
		App.click(App.firstStart(), R.id.guide_register);
		App.click(App.next(RegisterInfoActivity.class), R.id.girl_text);
		RegisterIdentifyActivity identify = App.next(RegisterIdentifyActivity.class);
		ViewGroup rows = (ViewGroup) identify.findViewById(R.id.identify_list_layout);
		assertTrue(rows.getChildAt(0).findViewById(R.id.right_item).performClick());
		RegisterPersonalInfoActivity personal = App.next(RegisterPersonalInfoActivity.class);
		App.click(personal, R.id.complete_btn);
		assertEquals("完善信息在注册，会好点吧。", App.toast());
		App.click(personal, R.id.create_nikmane_btn);
		String nickname = ((TextView) personal.findViewById(R.id.nikmane)).getText().toString();
		assertTrue(nickname.length() > 1);
		// A generated nickname alone is not enough: without a head picture nothing reaches the
		// backend.
		App.click(personal, R.id.complete_btn);
		assertTrue(App.backend().users.isEmpty());
		App.headFromGallery(personal, R.id.add_Text, "girl.jpg");
		// With the server stopped, completing shows the busy-network toast and closes the progress
		// dialog. The finally block restarts the server even if an assertion fails.
		BackendServer.stop();
		try {
			App.click(personal, R.id.complete_btn);
			App.waitFor(() -> "网络繁忙！请重试".equals(App.toast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			BackendServer.start();
		}
		// The same screen completes once the server is back. The stored role is the text of the
		// right item that was tapped, and the stored sex is female.
		App.click(personal, R.id.complete_btn);
		App.next(MainActivity.class);
		Store.User user = App.user(nickname);
		assertFalse(user.sex);
		assertEquals(((TextView) rows.getChildAt(0).findViewById(R.id.right_item)).getText().toString(), user.role);
	}

	@Test
	public void loginWithTheCodeTheSmsBrought() throws Exception {
		App.register("丙", true);
		// This user gets a phone bound through the backend, so that phone can later log in by SMS.
		App.request("sendCaptcha", "phone", "13700000003", "code", Md5Encryption.EncryptPwd3("654321"));
		App.request("modifyPhone", "ssId", App.ssId(), "phone", "13700000003", "code", "654321");
		int id = App.user("丙").id;

		App.click(App.firstStart(), R.id.guide_login);
		LoginActivity login = App.next(LoginActivity.class);
		// A six-digit phone is rejected on the screen with the login screen's own toast.
		App.type(login, R.id.phone, "137000");
		App.click(login, R.id.verify_btn);
		assertEquals("请输入正确的手机号码", App.toast());
		// A valid number bound to no account still gets a code, but logging in with it shows the
		// not-bound toast.
		loginCode(login, "13600000009");
		App.click(login, R.id.login_btn);
		App.waitFor(() -> "此手机还没绑定任何帐号！".equals(App.toast()));

		App.click(App.firstStart(), R.id.guide_login);
		LoginActivity again = App.next(LoginActivity.class);
		String code = loginCode(again, "13700000003");
		App.type(again, R.id.verify, "111111");
		App.click(again, R.id.login_btn);
		// The wrong-code toast is checked right after the click, with no waiting.
		assertEquals("验证码错误", App.toast());
		App.type(again, R.id.verify, code);
		App.click(again, R.id.login_btn);
		App.next(MainActivity.class);
		// Logging in stores the user's id and a session that the backend maps to that same id.
		assertEquals(String.valueOf(id), pref("id"));
		assertEquals(Integer.valueOf(id), App.backend().sessions.get(pref("ssId")));
		assertFalse(SharedPreferencesHelper.getBoolean(App.app(), 0, "isfirstStart", true));
		// getDesEncryptionString decrypts the passCode value, which equals the backend's password.
		// The raw preference differs from it, so the password is not stored in plain form.
		String password = SharedPreferencesHelper.getDesEncryptionString(App.app(), 0, "passCode");
		assertEquals(App.backend().users.get(id).password, password);
		assertFalse(password.equals(pref("passCode")));
	}

	/**
	 * The login screen's variant of smsCode: field R.id.phone and the login success toast.
	 */
	private static String loginCode(LoginActivity login, String phone) {
		return smsCode(login, R.id.phone, phone, "验证码发送成功！");
	}

	@Test
	public void aCodeAskedForAgainWaitsOutItsCountdown() throws Exception {
		App.click(App.firstStart(), R.id.guide_login);
		LoginActivity login = App.next(LoginActivity.class);
		loginCode(login, "13600000009");
		// the countdown thread ticks a minute of real time
		long end = System.currentTimeMillis() + 75000;
		// The countdown runs on a thread in real time, so each round sleeps 200 ms of real time
		// and also advances the looper by 200 ms. The loop ends when the button shows the retry
		// text; 75 s leaves margin over the minute.
		while (!"重新获取".equals(App.text(login, R.id.verify_btn))) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
			App.pass(200);
		}
		// Asking again starts a new countdown, which makes the button unclickable at once.
		App.click(login, R.id.verify_btn);
		assertFalse(login.findViewById(R.id.verify_btn).isClickable());
	}

	@Test
	public void aLaterStartLogsInAgainOrClosesWithoutTheServer() throws Exception {
		App.register("丁", false);
		// A new Welcome after a registration logs in again by itself. After 600 ms of looper time
		// the main screen opens, the stored ssId maps to the user, and the message service starts.
		Robolectric.buildActivity(Welcome.class).setup();
		App.pass(600);
		App.next(MainActivity.class);
		assertEquals(App.user("丁").id, (int) App.backend().sessions.get(pref("ssId")));
		assertEquals(SystemMessageService.class.getName(),
				shadowOf(App.app()).getNextStartedService().getComponent().getClassName());

		BackendServer.stop();
		try {
			// With the server down, Welcome finishes instead of opening a screen, after the
			// connection-error toast.
			Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
			App.pass(600);
			App.waitFor(welcome::isFinishing);
			// (the main screen of the first start may toast its own failed requests too)
			assertTrue(ShadowToast.showedToast("网络错误！连接服务器失败"));
			// The main screen of the first start was already taken from the queue by App.next, so
			// any activity left here would have been started by this Welcome.
			assertEquals(null, shadowOf(App.app()).getNextStartedActivity());
		} finally {
			BackendServer.start();
		}
	}
}
