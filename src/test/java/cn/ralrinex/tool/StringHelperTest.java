package cn.ralrinex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

	@Test
	public void nullEmptyAndTheWordNullAreEmpty() {
		assertTrue(StringHelper.isEmptyString(null));
		assertTrue(StringHelper.isEmptyString(""));
		assertTrue(StringHelper.isEmptyString("null"));
		assertTrue(StringHelper.isEmptyString("NuLl"));
		assertFalse(StringHelper.isEmptyString(" "));
		assertFalse(StringHelper.isEmptyString("nulls"));
		assertTrue(StringHelper.notEmptyString("0"));
		assertFalse(StringHelper.notEmptyString(null));
	}

	@Test
	public void onlyTheKnownErrorMessagesFailARequest() {
		String[] errors = { "网络数据流传输出错，903错误，IO异常", "网络传输协议出错，900错误", "连接超时，901错误",
				"网络中断，902错误", "服务器端程序出错，500错误", "请求链接无效，404错误", "未知错误" };
		for (String error : errors) {
			assertEquals(error, "no", StringHelper.returnRequestResult(error));
		}
		assertEquals("no", StringHelper.returnRequestResult(null));
		assertEquals("ok", StringHelper.returnRequestResult("{\"code\":200}"));
		assertEquals("ok", StringHelper.returnRequestResult(""));
		assertEquals("ok", StringHelper.returnRequestResult("连接超时，901错误 "));
	}

	@Test
	public void removeBOMDropsOneLeadingMarkOnly() {
		assertEquals("{\"code\":200}", StringHelper.removeBOM("\ufeff{\"code\":200}"));
		assertEquals("\ufeffx", StringHelper.removeBOM("\ufeff\ufeffx"));
		assertEquals("a\ufeff", StringHelper.removeBOM("a\ufeff"));
		assertNull(StringHelper.removeBOM(null));
		assertEquals("null", StringHelper.removeBOM("null"));
	}

	@Test
	public void jsonResultAndTotalPageFallBackOnBadInput() throws Exception {
		String page = "{\"code\":200,\"totalPage\":3,\"jsons\":[{\"id\":1},{\"id\":2}]}";
		JSONArray jsons = StringHelper.jsonResult(page, "jsons");
		assertEquals(2, jsons.length());
		assertEquals(2, jsons.getJSONObject(1).getInt("id"));
		assertNull(StringHelper.jsonResult(page, "list"));
		assertNull(StringHelper.jsonResult(page, "code"));
		assertNull(StringHelper.jsonResult("请求链接无效，404错误", "jsons"));
		assertNull(StringHelper.jsonResult(null, "jsons"));

		assertEquals(3, StringHelper.getTotalPage(page));
		assertEquals(4, StringHelper.getTotalPage("{\"totalPage\":\"4\"}"));
		assertEquals(0, StringHelper.getTotalPage("{\"code\":204}"));
		assertEquals(0, StringHelper.getTotalPage("<html>"));
		assertEquals(0, StringHelper.getTotalPage(null));
	}

	@Test
	public void jsonArrayToStringArrayPrefixesByKind() {
		JSONArray names = new JSONArray().put("a.jpg").put("b.jpg");
		String[] activity = StringHelper.jsonArrayToStringArray(names, 0);
		assertEquals("https://www.app.example:8080/publicfile/picture/activity/a.jpg", activity[0]);
		assertEquals("https://www.app.example:8080/publicfile/picture/activity/b.jpg", activity[1]);
		assertEquals("https://www.app.example:8080/publicfile/picture/head/b.jpg",
				StringHelper.jsonArrayToStringArray(names, 1)[1]);
		String[] other = StringHelper.jsonArrayToStringArray(names, 2);
		assertEquals(2, other.length);
		assertNull(other[0]);
		assertEquals(0, StringHelper.jsonArrayToStringArray(new JSONArray(), 0).length);
	}

	@Test
	public void generatedCodesAndNamesKeepTheirShapeAndChineseIsDetected() {
		String md5 = "900150983cd24fb0d6963f7d28e17f72"; // md5("abc")
		assertEquals(md5.substring(0, 3) + md5.substring(19), StringHelper.shortMD5("abc"));
		for (int i = 0; i < 20; i++) {
			assertTrue(StringHelper.getRandomCode().matches("[0-9a-f]{16}"));
		}
		assertTrue(StringHelper.createNickname().matches("节日约_\\d{13}"));
		assertTrue(StringHelper.hasChinese("abc约1"));
		assertFalse(StringHelper.hasChinese("abc，1"));
	}
}
