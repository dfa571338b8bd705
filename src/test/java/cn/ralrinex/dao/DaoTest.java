package cn.ralrinex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Test
	public void dynamicCachesKeepTheLastRowPerTypeAndSayZeroWhenEmpty() {
		DynamicDao dao = new DynamicDao(RuntimeEnvironment.getApplication());
		assertEquals("0", dao.getDynamicType());
		dao.insertDynamicType("[1]");
		dao.insertDynamicType("[2]");
		assertEquals("[2]", dao.getDynamicType());
		dao.clearRecord(0);
		assertEquals("0", dao.getDynamicType());

		dao.insertDynamicTypeList("[\"all\"]", "全部");
		dao.insertDynamicTypeList("[\"sing\"]", "唱歌");
		assertEquals("[\"all\"]", dao.getDynamicTypeList("全部"));
		assertEquals("0", dao.getDynamicTypeList("游玩"));
		dao.deleteListBytype("全部");
		assertEquals("0", dao.getDynamicTypeList("全部"));
		assertEquals("[\"sing\"]", dao.getDynamicTypeList("唱歌"));
		dao.clearRecord(1);
		assertEquals("0", dao.getDynamicTypeList("唱歌"));
	}

	@Test
	public void fansCacheSeparatesFansFromFollowed() {
		FansDao dao = new FansDao(RuntimeEnvironment.getApplication());
		dao.insertFansList("[\"fan\"]", 1);
		dao.insertFansList("[\"followed\"]", 0);
		assertEquals("[\"fan\"]", dao.getFansList(1));
		dao.deleteFans(1);
		assertEquals("0", dao.getFansList(1));
		assertEquals("[\"followed\"]", dao.getFansList(0));
	}

	@Test
	public void yuejieContentIsUpdatedForEveryRowOfItsType() {
		YuejieDao dao = new YuejieDao(RuntimeEnvironment.getApplication());
		dao.insertYuejieContent(1, "唱歌", 1, 7);
		dao.insertYuejieContent(2, "看电影", 2, 7);
		dao.insertYuejieContent(3, "吃饭", 3, 8);
		dao.updateYJContent("爬山", 7, 3);
		Cursor seven = dao.getYJContent(7);
		assertEquals(2, seven.getCount());
		while (seven.moveToNext()) {
			assertEquals("爬山", seven.getString(seven.getColumnIndex("content")));
			assertEquals(3, seven.getInt(seven.getColumnIndex("payment")));
		}
		seven.close();
		Cursor eight = dao.getYJContent(8);
		eight.moveToFirst();
		assertEquals("吃饭", eight.getString(eight.getColumnIndex("content")));
		eight.close();
	}

	@Test
	public void unreadCountFollowsInsertsReadsAndDeletes() throws Exception {
		SystemMessageDao dao = new SystemMessageDao(RuntimeEnvironment.getApplication());
		assertEquals(0, dao.getNotReadCount());
		assertNull(dao.getSystemMessage());

		JSONArray batch = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			batch.put(new JSONObject().put("content", "m" + i));
		}
		dao.insertSystemMessage(batch);
		assertEquals(3, dao.getNotReadCount());
		// a raised database version keeps the tables and their rows
		dao.onUpgrade(dao.getWritableDatabase(), 1, 2);
		assertEquals(3, dao.getNotReadCount());

		// a batch with a non-object element is rolled back whole
		dao.insertSystemMessage(new JSONArray().put(new JSONObject().put("content", "m4")).put("bad"));
		assertEquals(3, dao.getNotReadCount());

		Cursor list = dao.getSystemMessage();
		assertEquals(3, list.getCount());
		list.moveToFirst();
		assertEquals("m3", new JSONObject(list.getString(1)).getString("content"));
		int newest = list.getInt(0);
		list.moveToLast();
		int oldest = list.getInt(0);
		list.close();

		dao.setSystemMessageRead(newest);
		dao.setSystemMessageRead(newest);
		dao.setSystemMessageRead(999);
		assertEquals(2, dao.getNotReadCount());
		dao.deleteOneSystemMessage(oldest);
		assertEquals(1, dao.getNotReadCount());
		dao.cleanSystemMessage();
		assertEquals(0, dao.getNotReadCount());
		assertNull(dao.getSystemMessage());
	}
}
