package cn.ralrinex.tool;

import android.database.Cursor;

import cn.ralrinex.dao.NickNameDao;

import java.util.Random;

public class RandomNickName {
	/**
	 * Type 2 reads column 1 and type 3 reads column 2 of the row with _id rowId, each with a fixed
	 * fallback when no row matches; any other type returns "0".
	 */
	public static Object getSomeThing(int type, Object rowId) {
		Object result = "0";
		NickNameDao ndb = new NickNameDao();
		String sql;
		switch (type) {
		case 2: // 形容词
			sql = "select * from nicknamelib where _id = " + rowId; // 取出来形容词
			Cursor adjective = ndb.getNickName(sql);
			result = "帅帅的";
			if (adjective.moveToNext()) {
				result = adjective.getString(1);
			}
			adjective.close();

			break;
		case 3: // 名词
			sql = "select * from nicknamelib where _id = " + rowId; // 取出来名词
			Cursor noun = ndb.getNickName(sql);
			result = "路飞";
			if (noun.moveToNext()) {
				result = noun.getString(2);
			}
			noun.close();

			break;
		default:
			break;
		}
		ndb.close();

		return result;
	}

	/**
	 * 随机创建一个昵称
	 */
	public static String createRandomNickName() {
		Random random = new Random();
		int maxid = 107;
		int adjectiveRandom, nounRandom;
		// nextInt(107) already lies in 0..106, so the modulo changes nothing and ids span 1..107.
		adjectiveRandom = (random.nextInt(maxid) % maxid) + 1;
		nounRandom = (random.nextInt(maxid) % maxid) + 1;

		String adjectiveString = (String) getSomeThing(2, adjectiveRandom); // 形容词
		String nounString = (String) getSomeThing(3, nounRandom); // 名词
		return adjectiveString + nounString;
	}

	/***
	 * 获取随机的昵称
	 */
	public static String getRandomNickName() {

		return createRandomNickName();
	}
}
