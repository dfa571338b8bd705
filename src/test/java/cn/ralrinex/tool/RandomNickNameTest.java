package cn.ralrinex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.ralrinex.dao.IdentifyDao;
import cn.ralrinex.dao.NickNameDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Over the shipped weike_school.db, copied where Welcome copies it (the DAOs' fixed path). */
@RunWith(RobolectricTestRunner.class)
public class RandomNickNameTest {

	private static final String DB_PATH = "/data/data/cn.ralrinex/databases/";
	private static final String DB_NAME = "weike_school.db";

	@Before
	public void importDb() {
		new File(DB_PATH, DB_NAME).delete();
		ABIOUtil.importSQLitDB(RuntimeEnvironment.getApplication(), DB_PATH, DB_NAME);
	}

	/** Removes the copy and the folders the import made, as far up as they are empty. */
	@After
	public void removeDb() {
		new File(DB_PATH, DB_NAME).delete();
		for (File dir = new File(DB_PATH); dir != null && dir.delete(); dir = dir.getParentFile()) {
		}
	}

	@Test
	public void adjectiveIsColumnOneAndNounColumnTwoOfTheRow() {
		Cursor row = new NickNameDao().getNickName("select adjective, noun from nicknamelib where _id = 107");
		row.moveToFirst();
		assertEquals(row.getString(0), RandomNickName.getSomeThing(2, 107));
		assertEquals(row.getString(1), RandomNickName.getSomeThing(3, 107));
		row.close();
		assertEquals("0", RandomNickName.getSomeThing(1, 1));
		assertEquals("0", RandomNickName.getSomeThing(4, 1));
	}

	@Test
	public void randomNamesJoinAnAdjectiveAndANounOfTheLibrary() {
		Cursor all = new NickNameDao().getNickName("select adjective, noun from nicknamelib");
		List<String> adjectives = new ArrayList<String>();
		Set<String> nouns = new HashSet<String>();
		while (all.moveToNext()) {
			adjectives.add(all.getString(0));
			nouns.add(all.getString(1));
		}
		all.close();
		assertEquals(107, adjectives.size());
		for (int i = 0; i < 100; i++) {
			String name = RandomNickName.getRandomNickName();
			boolean found = false;
			for (String adjective : adjectives) {
				found |= name.startsWith(adjective) && nouns.contains(name.substring(adjective.length()));
			}
			assertTrue(name, found);
		}
	}

	@Test
	public void identitiesAreListedPerSex() {
		IdentifyDao dao = new IdentifyDao();
		List<String> men = dao.getIdentify(1);
		List<String> women = dao.getIdentify(0);
		assertTrue(men.size() > 1 && women.size() > 1);
		assertFalse(men.contains(null) || women.contains(null));
		assertFalse(men.equals(women));
		assertNull(dao.getIdentify(2));
	}
}
