/*
 * Static helpers for empty-string checks, screening network result strings, BOM removal, pulling
 * arrays and page counts out of JSON, MD5-based short random codes, and turning image file names
 * into full picture URLs.
 */
package cn.ralrinex.tool;

import cn.ralrinex.encryption.Md5Encryption;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringHelper {

	private static String TAG = StringHelper.class.getSimpleName();

	/**
	 * 是否为空字符串
	 *
	 * @param string
	 * @return
	 */
	public static boolean isEmptyString(String string) {
		// The literal text "null" counts as empty in any case, so "NULL" gives true, while " "
		// gives false.
		return string == null || string.equals("") || string.toLowerCase().equals("null");
	}

	/**
	 * 是否非空字符串
	 *
	 * @param string
	 * @return
	 */
	public static boolean notEmptyString(String string) {
		return !isEmptyString(string);
	}


	/**
	 * 判断是否包含中文
	 *
	 * @param str
	 * @return
	 */
	public static boolean hasChinese(String str) {
		int count = 0;
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		while (m.find()) {
			// This pattern has no groups, so groupCount() is 0 and count rises once per matched
			// character.
			for (int i = 0; i <= m.groupCount(); i++) {
				count = count + 1;
			}
		}
		return count > 0;
	}

	/**
	 * 网络请求结果是否有效，返回 "ok" 或 "no"
	 *
	 * @param result
	 * @return
	 */
	public static String returnRequestResult(String result) {
		// Gives "no" for null or for any of the fixed error messages below, and "ok" for any other
		// string, including "".
		String toast = "no";
		if (result == null) {
			toast = "no";
		} else if (result.equals("网络数据流传输出错，903错误，IO异常")) {

			toast = "no";
		} else if (result.equals("网络传输协议出错，900错误")) {

			toast = "no";
		} else if (result.equals("连接超时，901错误")) {

			toast = "no";
		} else if (result.equals("网络中断，902错误")) {
			toast = "no";
		} else if (result.equals("服务器端程序出错，500错误")) {
			toast = "no";
		} else if (result.equals("请求链接无效，404错误")) {
			toast = "no";
		} else if (result.equals("未知错误")) {
			toast = "no";
		} else if (result != null) {

			toast = "ok";
		}
		return toast;
	}

	public static String removeBOM(String data) {


		if (isEmptyString(data))
			return data;
		// Strips only one leading U+FEFF; null, "" and "null" come back unchanged.
		if (data.startsWith("\ufeff")) {
			return data.substring(1);


		}

		return data;


	}

	public static String createNickname() {
		String nameString = "节日约_" + TimeUtil.getCurrentTimeMillisString();

		LogHelper.e("createNickname", nameString);
		return nameString;


	}

	public static boolean isIncludeStr(String str, String searchStr) {

		return str.contains(searchStr);
	}


	/**
	 * Returns null if result is not a JSON object or jsonName is missing or not an array, so
	 * callers must check for null.
	 */
	public static JSONArray jsonResult(String result, String jsonName) {
		JSONArray missionArray = null;
		try {

			JSONObject missionObj = new JSONObject(result);
			missionArray = missionObj.getJSONArray(jsonName);
		} catch (JSONException e) {
			LogHelper.e(TAG, "Jsonarray--Error----" + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			LogHelper.e(TAG, "Jsonarray--Error----" + e.getMessage());
			e.printStackTrace();
		}
		return missionArray;
	}

	/**
	 * Returns 0 when parsing fails or "totalPage" is absent.
	 */
	public static int getTotalPage(String result) {

		int totalpage = 0;
		try {
			JSONObject missionObj = new JSONObject(result);
			totalpage = missionObj.getInt("totalPage");

		} catch (JSONException e) {
			LogHelper.e(TAG + "getTotalPage", "Jsonarray--Error--" + result + "--" + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			LogHelper.e(TAG + "getTotalPage", "Jsonarray--Error----" + e.getMessage());
			e.printStackTrace();
		}
		return totalpage;
	}

	public static String shortMD5(String str) {
		int len = str.length();
		final String md5 = Md5Encryption.getMD5(str);

		// Joins the first len chars of the digest with the chars from len+16 to 32, always 16
		// chars. For example, len 5 takes 5 chars plus 11. str must be at most 16 chars, or
		// substring throws.
		String s1 = md5.substring(0, len);
		String s2 = md5.substring(len + 16, 32);

		return s1 + s2;
	}

	public static String getRandomCode() {
		// nextInt(9) gives a digit from 0 to 8.
		int digit = new SecureRandom().nextInt(9);
		String randomCode = "j" + TimeUtil.getCurrentTimeMillisString() + digit;

		return shortMD5(randomCode);

    }



	/*
       * Json 转 String[] 加载图片时使用
       *
       * isHead 为 0 时在前面加活动图片地址，为 1 时加头像图片地址
       * */

	public static String[] jsonArrayToStringArray(JSONArray jsonArray, int isHead) {
		String[] str = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// isHead 0 uses the activity picture base and 1 the head picture base; any other
			// value, or a failing getString, leaves that entry null.
			switch (isHead) {
				case 0:
					try {
						str[i] = "https://www.app.example:8080/publicfile/picture/activity/" + jsonArray.getString(i);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					break;
				case 1:
					try {
						str[i] = "https://www.app.example:8080/publicfile/picture/head/" + jsonArray.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

			}
		}

		return str;
	}



}
