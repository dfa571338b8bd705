/*
 * Robolectric tests of the festival date tab. They cover the countdown until the entry opens three
 * days before the festival, publishing a date in a category, the swipe deck of other users' dates,
 * editing one's own date, and failures while publishing. Each test first sets a single festival a
 * given time ahead. It then registers users through the app or through NearbyTest.device, and
 * publishes their dates with backend requests under the session registered last. Checks read the
 * backend store, toasts, dialogs and the image loader's memory cache.
 */
package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Store;

import cn.ralrinex.tool.SharedPreferencesHelper;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The date tab and the knock-door cards of a category. */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

	/**
	 * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	@Before
	public void setUp() {
		App.freshBackend();
	}

	/** The backend's only festival, that far from now. */
	static void festivalIn(long millis) {
		// Clearing first leaves exactly one festival, id 100, timed at now plus millis, so every
		// countdown is measured from the start of the test.
		App.backend().festivals.clear();
		App.backend().festivals.add(new Store.Festival(100, "测试节", System.currentTimeMillis() + millis, "ceshi.png"));
	}

	/** A date published by the user registered last, as that user's device sends it. */
	static void publish(String classid, String payStatus, String title) throws Exception {
		// The session is App.ssId(), so the date belongs to whoever registered last on this
		// device. A code of 200 means the backend accepted it.
		assertEquals(200, App.request("insertAppointment", "ssId", App.ssId(), "classid", classid, "payStatus",
				payStatus, "title", title).getInt("code"));
	}

	static Dialog publishDialog(MainActivity main, int category) {
		// Clicking a category that has nothing published opens a dialog, and the latest dialog
		// shown is taken to be that one.
		App.click(main, category);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void begin(Dialog dialog, String theme, int payment) {
		((EditText) dialog.findViewById(R.id.theme_text)).setText(theme);
		assertTrue(dialog.findViewById(payment).performClick());
		assertTrue(dialog.findViewById(R.id.begindate).performClick());
	}

	/** Whether the view shows the picture loaded from that address. */
	static boolean loaded(String url, ImageView view) {
		// True only if the view's bitmap is one of those the ImageLoader memory cache holds for
		// that address. The view must hold a BitmapDrawable, or the cast fails.
		return MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void theTabCountsDownToThreeDaysBeforeTheFestival() throws Exception {
		// The entry opens three days before the festival. With the festival 5 days 2 hours ahead,
		// that leaves 2 days 2 hours less the time the test has taken, so the text reads 2 days, 1
		// hour, 59 minutes and some seconds, and the entry is not clickable.
		festivalIn(5 * DAY + 2 * HOUR);
		MainActivity main = App.register("小明", true);
		App.click(main, R.id.yuejie);
		TextView entry = (TextView) main.findViewById(R.id.yuejie_entry);
		App.waitFor(() -> entry.getText().length() > 0);
		assertTrue(entry.getText().toString(), entry.getText().toString().matches("距离开放还有 2 天 1时 59分 \\d+秒"));
		assertFalse(entry.isClickable());
		ImageView picture = (ImageView) main.findViewById(R.id.festival_pic);
		App.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertTrue(loaded("https://www.festival-server.example:8080/publicfile/picture/holiday/ceshi.png", picture));
	}

	@Test
	public void withinThreeDaysTheEntryOpensAndADateIsPublished() throws Exception {
		// Two days ahead falls inside the three-day window, so the entry becomes clickable and
		// shows the start text.
		festivalIn(2 * DAY);
		MainActivity main = App.register("小明", true);
		App.click(main, R.id.yuejie);
		TextView entry = (TextView) main.findViewById(R.id.yuejie_entry);
		App.waitFor(() -> entry.isClickable());
		assertEquals("开始约节", entry.getText().toString());
		App.click(main, R.id.yuejie_entry);
		// After 1100 ms of looper time the timer view is gone, and the hideyue flag is stored
		// true.
		App.pass(1100);
		assertEquals(View.GONE, main.findViewById(R.id.timeView).getVisibility());
		assertTrue(SharedPreferencesHelper.getBoolean(App.app(), 0, "hideyue"));

		Dialog dialog = publishDialog(main, R.id.eat_layout);
		assertEquals("吃饭", App.text(dialog.getWindow().getDecorView(), R.id.mydate_type));
		// A theme of blanks only is refused and nothing is stored. The next theme's surrounding
		// blanks are trimmed before it is stored.
		begin(dialog, "  ", R.id.aapay_text);
		assertEquals("亲，你还没输入约节主题内容噢！", App.toast());
		assertTrue(App.backend().appointments.isEmpty());
		begin(dialog, " 一起吃火锅 ", R.id.aapay_text);
		MyDatePageActivity page = App.next(MyDatePageActivity.class);
		assertEquals(1, page.getIntent().getIntExtra("classid", 0));
		assertFalse(dialog.isShowing());
		Store.Appointment appointment = App.backend().appointments.get(0);
		// eat_layout publishes classid 1, and aapay_text gives payStatus "3".
		assertEquals(Arrays.asList(1, "3", "一起吃火锅"),
				Arrays.asList(appointment.classid, appointment.payStatus, appointment.title));
		assertEquals(main.getResources().getColor(R.color.title_bar),
				((TextView) main.findViewById(R.id.eat_layout)).getCurrentTextColor());
		// nobody else has published: an empty deck
		assertEquals(Arrays.asList(), NearbyTest.cards(page));
		assertEquals("没有更多的人可约了！", App.text(page, R.id.loading_text));

		// a published category opens its page at once
		int dialogs = ShadowDialog.getShownDialogs().size();
		App.click(main, R.id.eat_layout);
		App.next(MyDatePageActivity.class);
		// Reopening shows no new dialog and stores no second appointment.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(1, App.backend().appointments.size());
	}

	@Test
	public void theCardsOfACategoryAreInvitedOrSkipped() throws Exception {
		festivalIn(2 * DAY);
		// Four other users publish at distances 1, 2, 9 and 0.5, in NearbyTest.device's units.
		// Three publish meals (classid 1) and one a film (classid 2), each under the session of
		// the device registered just before.
		NearbyTest.device("近女", false, 1);
		publish("1", "2", "吃火锅");
		NearbyTest.device("男甲", true, 2);
		publish("1", "3", "吃面");
		NearbyTest.device("远女", false, 9);
		publish("1", "1", "吃烤鸭");
		NearbyTest.device("影迷", false, 0.5);
		publish("2", "3", "看电影");
		MainActivity main = NearbyTest.device("我", true, 0);
		App.click(main, R.id.yuejie);
		App.waitFor(() -> main.findViewById(R.id.yuejie_entry).isClickable());
		App.click(main, R.id.yuejie_entry);
		begin(publishDialog(main, R.id.eat_layout), "约饭", R.id.mypay_text);
		MyDatePageActivity page = App.next(MyDatePageActivity.class);
		// Only classid 1 cards appear, nearest first (1, 2, 9). The film and this user's own date
		// are left out.
		assertEquals(Arrays.asList("近女", "男甲", "远女"), NearbyTest.cards(page));
		// the radar showed one's own head
		String head = "https://www.festival-server.example:8080/publicfile/picture/head/"
				+ SharedPreferencesHelper.getString(App.app(), 0, "head");
		ImageView radar = (ImageView) page.findViewById(R.id.headimg);
		App.waitFor(() -> loaded(head, radar));
		View card = ((SwipeFlingAdapterView) page.findViewById(R.id.frame)).getSelectedView();
		// The top card shows its theme, the text for payStatus 2, its owner's role, an age and a
		// picture count.
		assertEquals(Arrays.asList("吃火锅", "求请客", App.user("近女").role, "36", "1"),
				Arrays.asList(App.text(card, R.id.theme_text), App.text(card, R.id.payment_type),
						App.text(card, R.id.identify), App.text(card, R.id.age),
						App.text(card, R.id.img_num)));
		// Swiping the top card by 0 opens that user's profile screen.
		NearbyTest.swipe(page, 0);
		assertEquals("近女", App.text(App.next(PersonalInformation.class), R.id.title));

		// the edit panel holds the published theme; it saves a new theme and payment
		App.click(page, R.id.right_image);
		App.pass(500);
		assertEquals(View.VISIBLE, page.findViewById(R.id.update_mydate).getVisibility());
		assertEquals("约饭", App.text(page, R.id.content));
		App.type(page, R.id.content, "改吃烤肉");
		App.click(page, R.id.qiupay_text);
		App.click(page, R.id.save);
		// Index 4 is the fifth appointment, this user's own, after the four published above.
		Store.Appointment mine = App.backend().appointments.get(4);
		App.waitFor(() -> "改吃烤肉".equals(mine.title));
		assertEquals("2", mine.payStatus);
		App.pass(500);
		assertEquals(View.GONE, page.findViewById(R.id.update_mydate).getVisibility());

		// These three actions use up the three cards. Two of them invite and one skips, so the
		// deck then shows that no one is left.
		NearbyTest.swipe(page, -600);
		App.click(page, R.id.right_button);
		App.click(page, R.id.left_button);
		App.pass(500);
		assertEquals("没有更多的人可约了！", App.text(page, R.id.loading_text));
		// leaving while the invites go out sends each once
		App.click(page, R.id.back);
		// The invites go to the first and third cards' users, each exactly once, in order.
		App.waitFor(() -> NearbyTest.sent().size() == 2);
		String invite = ":我在约节邀约了你！";
		assertEquals(Arrays.asList(App.user("近女").id + invite, App.user("远女").id + invite),
				NearbyTest.sent());

		// only women, nearest to where the device now is, and the saved theme stays
		NearbyTest.sexFilter(main, R.id.sex_female);
		App.at(39.9 + 8 * NearbyTest.KM, 116.4);
		App.pass(5000);
		App.click(main, R.id.eat_layout);
		page = App.next(MyDatePageActivity.class);
		assertEquals(Arrays.asList("远女", "近女"), NearbyTest.cards(page));
		App.click(page, R.id.right_image);
		assertEquals("改吃烤肉", App.text(page, R.id.content));

		// a save made before the cards have come: each answer is taken as its own
		App.click(main, R.id.eat_layout);
		// Holding the Store's monitor keeps the backend from answering while the page opens and
		// the save is clicked, so the save is sent before the cards arrive.
		synchronized (App.backend()) {
			page = App.next(MyDatePageActivity.class);
			App.click(page, R.id.right_image);
			App.type(page, R.id.content, "改吃火锅");
			App.click(page, R.id.save);
		}
		assertEquals(Arrays.asList("远女", "近女"), NearbyTest.cards(page));
		App.waitFor(() -> "改吃火锅".equals(mine.title));
	}

	@Test
	public void aPublishThatFailsClosesItsLoadingDialog() throws Exception {
		festivalIn(2 * DAY);
		MainActivity main = App.register("小明", true);
		App.click(main, R.id.yuejie);
		App.waitFor(() -> main.findViewById(R.id.yuejie_entry).isClickable());
		Dialog dialog = publishDialog(main, R.id.eat_layout);
		// With no network, the publish fails at once with the no-server toast, and the loading
		// dialog is closed.
		NetworkInfo connected = App.network(null);
		begin(dialog, "约饭", R.id.mypay_text);
		assertEquals("未能连接到服务器，请检查网络", App.toast());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertFalse(loading.isShowing());

		// the server refuses an expired session
		App.network(connected);
		// With an ssId the backend does not know, the loading dialog shows during the request and
		// closes with the retry toast. The publish dialog stays open for another try.
		SharedPreferencesHelper.setString(App.app(), 0, "ssId", "expired");
		begin(dialog, "约饭", R.id.mypay_text);
		assertTrue(loading.isShowing());
		App.waitFor(() -> "网络繁忙! 可重新发布".equals(App.toast()));
		assertFalse(loading.isShowing());
		assertTrue(dialog.isShowing());
	}
}
