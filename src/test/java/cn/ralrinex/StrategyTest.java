/*
 * Tests for the 攻略 tab. The party list shows a cached first page of five, refreshes it, and loads
 * a sixth item on pull-up. The tests also open the party detail screen and follow praise counts
 * and praiser heads as they stay in step between list, detail and backend. parties waits for the
 * refresh after the cached page, and praised reads the backend's partyPraises directly. Some tests
 * hold the backend's lock to change its data, or to keep it from answering while the app acts.
 * Detail screens are started for result, and App.result carries their changes back to the list
 * item that opened them.
 */
package cn.ralrinex;

import static cn.ralrinex.App.heads;
import static cn.ralrinex.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;


import cn.ralrinex.tool.SharedPreferencesHelper;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The 攻略 tab: the parties, their detail, praise and the praisers. */
@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

	@Before
	public void setUp() {
		App.freshBackend();
	}

	/** The list once the refresh that follows the cache is done. */
	static LinearLayout parties(MainActivity main) {
		LinearLayout list = (LinearLayout) main.findViewById(R.id.activity_list_layout);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.scroll_activity_list);
		// The pause lets the refresh that follows the cached page begin, so the wait ends when
		// that refresh is done rather than on the cached five alone.
		App.pass(300);
		App.waitFor(() -> !scroll.isRefreshing() && list.getChildCount() == 5);
		return list;
	}

	/** Whether the user praised the party, as the backend holds it. */
	static boolean praised(int userId, int partyId) {
		// App.marked checks whether the (user, party) pair is among the backend's recorded
		// praises.
		return App.marked(App.backend().partyPraises, userId, partyId);
	}

	@Test
	public void thePartiesShowCachedThenPageAndOpenTheirDetail() throws Exception {
		MainActivity main = App.register("小明", true);
		LinearLayout list = parties(main);
		View first = list.getChildAt(0);
		assertEquals("派对", text(first, R.id.type_text));
		assertEquals("平安夜单身交友派对", text(first, R.id.title));
		assertEquals("36", text(first, R.id.manCount));
		assertEquals("12月24日 19:00 至 12月24日 23:00", text(first, R.id.time_content));
		assertEquals("市中心星光广场三楼", text(first, R.id.address_content));
		assertTrue(text(first, R.id.content).contains("圣诞树下交换礼物"));

		PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.scroll_activity_list);
		// Pulling with true loads the next page: the list grows from 5 to 6, and the next pull
		// finds nothing left and only toasts.
		App.pull(scroll, true);
		App.waitFor(() -> list.getChildCount() == 6);
		assertEquals("中秋赏月游园会", text(list.getChildAt(5), R.id.title));
		App.pull(scroll, true);
		assertEquals("已加载全部", App.toast());

		// a later start shows the cached first page, then the refreshed one
		synchronized (App.backend()) {
			// The title is changed under the backend's lock because the app's requests are
			// answered on other threads.
			App.backend().parties.get(0).title = "平安夜交友派对";
		}
		// A second MainActivity shows the cached five at once, with the old title, and the refresh
		// then swaps in the new one.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout cached = (LinearLayout) again.findViewById(R.id.activity_list_layout);
		assertEquals(5, cached.getChildCount());
		assertEquals("平安夜单身交友派对", text(cached.getChildAt(0), R.id.title));
		App.waitFor(() -> text(cached.getChildAt(0), R.id.title).equals("平安夜交友派对"));

		// with no praise yet, the head row opens the detail too
		assertTrue(list.getChildAt(0).findViewById(R.id.zan_layout).performClick());
		StrategyDetailActivity detail = App.open(StrategyDetailActivity.class, App.startedForResult(main));
		assertEquals("平安夜单身交友派对", text(detail.getWindow().getDecorView(), R.id.title_text));
		// The party has three pictures, so the first three thumbnails are visible and the fourth
		// is not.
		int[] thumbs = { R.id.image1_content, R.id.image2_content, R.id.image3_content, R.id.image4_content };
		for (int i = 0; i < thumbs.length; i++)
			assertEquals(i < 3, detail.findViewById(thumbs[i]).getVisibility() == View.VISIBLE);
		WebView content = (WebView) detail.findViewById(R.id.content);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("名额有限，先到先得"));
		App.click(detail, R.id.a_image);
		assertEquals(3, DynamicTest.browser().getAdapter().getCount());
		// Closing the picture browser keeps it from being taken as the latest dialog later on.
		ShadowDialog.getLatestDialog().dismiss();
		// The detail button toggles between the expanded and collapsed states, and its label
		// follows on every click.
		App.click(detail, R.id.detail_btn);
		assertEquals("收起", text(detail.getWindow().getDecorView(), R.id.detail_btn));
		App.click(detail, R.id.detail_btn);
		assertEquals("查看更多", text(detail.getWindow().getDecorView(), R.id.detail_btn));

		// share: the ShareSDK stand-in gets the title, link and main picture
		ShadowLog.clear();
		// The log was cleared just before, so entry 0 under this tag is this share.
		App.click(detail, R.id.share_layout);
		String share = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
		assertTrue(share, share.contains("title=分享 ") && share.contains("text=平安夜单身交友派对 ")
				&& share.contains("url=http://www.share-site.example/party/1 ")
				&& share.contains("image=https://www.partyserver.example:8080/publicfile/picture/party/pinganye_1.png"));
	}

	@Test
	public void praiseFollowsBetweenListDetailAndBackend() throws Exception {
		// The other user praises party 1 before this user registers, so the first item starts at a
		// count of 1 with one head. otherId is read while that user is the backend's only user.
		String other = App.registerOther("小红", false);
		int otherId = App.backend().users.values().iterator().next().id;
		App.request("inPraiseParty", "ssId", other, "id", "1");
		MainActivity main = App.register("小明", true);
		// The own user id is read from the app's preferences, where it is kept as a string.
		int me = Integer.parseInt(SharedPreferencesHelper.getString(App.app(), 0, "id"));
		LinearLayout list = parties(main);
		View first = list.getChildAt(0);
		assertEquals("1", text(first, R.id.praise));
		assertEquals(1, heads(first));

		// praise in the list: +1 and the own head in front
		assertTrue(first.findViewById(R.id.praise).performClick());
		assertEquals("2", text(first, R.id.praise));
		assertEquals(2, heads(first));
		App.waitFor(() -> praised(me, 1));

		// the head row lists the praisers, newest first; a row opens that user's profile
		assertTrue(first.findViewById(R.id.zan_layout).performClick());
		PraiseListActivity praisers = App.next(PraiseListActivity.class);
		LinearLayout rows = (LinearLayout) praisers.findViewById(R.id.praise_list_layout);
		App.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("小明", text(rows.getChildAt(0), R.id.role));
		assertEquals("小红", text(rows.getChildAt(1), R.id.role));
		// Row 1 is the older praiser, the other user; its profile opens with that user's id as a
		// string extra.
		assertTrue(rows.getChildAt(1).performClick());
		Intent profile = App.startedForResult(praisers);
		assertEquals(PersonalInformation.class.getName(), profile.getComponent().getClassName());
		assertEquals(String.valueOf(otherId), profile.getStringExtra("id"));

		// the detail of an item of the second page: its praise comes back to that item only
		App.pull((PullToRefreshScrollView) main.findViewById(R.id.scroll_activity_list), true);
		App.waitFor(() -> list.getChildCount() == 6);
		View last = list.getChildAt(5);
		assertTrue(last.performClick());
		Intent started = App.startedForResult(main);
		StrategyDetailActivity detail = App.open(StrategyDetailActivity.class, started);
		App.click(detail, R.id.praise_layout);
		// Inside the detail, the count becomes 1 and the own head is the only one.
		assertEquals("1", text(detail.getWindow().getDecorView(), R.id.praise));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.zan_headimg)).getChildCount());
		App.click(detail, R.id.back);
		App.result(main, detail, started);
		// After the result comes back, only the item that opened the detail shows the new praise,
		// and the first item keeps its count of 2.
		assertEquals("1", text(last, R.id.praise));
		assertEquals(1, heads(last));
		assertEquals("2", text(first, R.id.praise));
		App.waitFor(() -> praised(me, 6));

		// un-praise in the detail: -1, the own head leaves, the list item follows
		assertTrue(first.performClick());
		started = App.startedForResult(main);
		detail = App.open(StrategyDetailActivity.class, started);
		// Clicking praise on an item the user already praised withdraws it: 2 goes back to 1.
		App.click(detail, R.id.praise_layout);
		assertEquals("1", text(detail.getWindow().getDecorView(), R.id.praise));
		App.click(detail, R.id.back);
		App.result(main, detail, started);
		assertEquals("1", text(first, R.id.praise));
		assertEquals(1, heads(first));
		App.waitFor(() -> !praised(me, 1));
		// Only this user's praise is removed; the other user's praise on party 1 stays.
		assertTrue(praised(otherId, 1));
	}

	@Test
	public void repliesGoToTheirRequestsAndThePraisersComeByPages() throws Exception {
		for (int k = 0; k < 6; k++) {
			// Six fan users praise party 1 in advance, so with this user's praise below it has
			// seven praisers.
			App.request("inPraiseParty", "ssId", App.fan(k), "id", "1");
		}
		synchronized (App.backend()) {
			// The second party loses its share link, for the last section of the test.
			App.backend().parties.get(1).url = null;
		}
		MainActivity main = App.register("小明", true);
		int me = Integer.parseInt(SharedPreferencesHelper.getString(App.app(), 0, "id"));
		LinearLayout list = parties(main);
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.scroll_activity_list);

		// a praise sent while a refresh is on its way (the backend answers once the test lets go of it)
		synchronized (App.backend()) {
			App.backend().parties.get(0).title = "平安夜交友派对";
			// Holding the lock stalls the backend's answer. The refresh is sent and left pending
			// for a second, and the praise is clicked while it waits. After the lock is released,
			// both the new title and the praise must arrive.
			App.pull(scroll, false);
			App.pass(1000);
			assertTrue(list.getChildAt(0).findViewById(R.id.praise).performClick());
		}
		App.waitFor(() -> text(list.getChildAt(0), R.id.title).equals("平安夜交友派对") && praised(me, 1));

		// no network: the refresh stops
		NetworkInfo online = App.network(null);
		App.pull(scroll, false);
		assertEquals("未能连接到服务器，请检查网络", App.toast());
		assertFalse(scroll.isRefreshing());
		App.network(online);

		// seven praisers: five, then two more
		assertTrue(list.getChildAt(0).findViewById(R.id.zan_layout).performClick());
		PraiseListActivity praisers = App.next(PraiseListActivity.class);
		LinearLayout rows = (LinearLayout) praisers.findViewById(R.id.praise_list_layout);
		// The praiser list loads five rows first; pulling up brings the remaining two, for seven
		// in all.
		App.waitFor(() -> rows.getChildCount() == 5);
		App.pull((PullToRefreshScrollView) praisers.findViewById(R.id.scroll_praise_list), true);
		App.waitFor(() -> rows.getChildCount() == 7);

		// a party with no share link: its detail takes a praise all the same
		assertTrue(list.getChildAt(1).performClick());
		StrategyDetailActivity detail = App.open(StrategyDetailActivity.class, App.startedForResult(main));
		App.click(detail, R.id.praise_layout);
		// Nobody else praised that party, so one praise gives a count of 1.
		assertEquals("1", text(detail, R.id.praise));
		App.waitFor(() -> praised(me, 2));
	}
}
