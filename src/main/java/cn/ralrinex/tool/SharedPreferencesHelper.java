/*
 * Typed getters and setters over one preferences file. Each call opens the file with the caller's
 * mode and commits writes synchronously. Strings can also be stored encrypted. The value is UTF-8
 * encoded, encrypted with DES in ECB mode with PKCS5 padding under a fixed key, and saved as
 * unwrapped Base64. Reading reverses these steps.
 */
package cn.ralrinex.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 全应用共用一个SP文件；取值的默认值为 "" / false / 0
 */
public class SharedPreferencesHelper {

	private static final String SP_NAME = "ralrinex_setting";
	private static final String DES_KEY = "ralrinex";

	private static SharedPreferences getSP(Context context, int mode) {
		return context.getSharedPreferences(SP_NAME, mode);
	}

	public static String getString(Context context, int mode, String key) {
		return getSP(context, mode).getString(key, "");
	}

	public static boolean getBoolean(Context context, int mode, String key) {
		return getBoolean(context, mode, key, false);
	}

	public static boolean getBoolean(Context context, int mode, String key, boolean defValue) {
		return getSP(context, mode).getBoolean(key, defValue);
	}

	public static int getInt(Context context, int mode, String key) {
		return getSP(context, mode).getInt(key, 0);
	}

	public static void setString(Context context, int mode, String key, String value) {
		// Unlike apply, commit writes to disk before it returns, so the value is persisted when
		// the call ends.
		getSP(context, mode).edit().putString(key, value).commit();
	}

	public static void setBoolean(Context context, int mode, String key, boolean value) {
		getSP(context, mode).edit().putBoolean(key, value).commit();
	}

	public static void setInt(Context context, int mode, String key, int value) {
		getSP(context, mode).edit().putInt(key, value).commit();
	}

	/**
	 * DES加密后保存
	 */
	public static void setDesEncryptionString(Context context, int mode, String key, String value) {
		try {
			byte[] data = des(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8"));
			setString(context, mode, key, Base64.encodeToString(data, Base64.NO_WRAP));
		} catch (Exception e) {
			// Any encryption failure is rethrown unchecked, so callers need no try block, but the
			// failure still reaches them.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 取出DES加密保存的值并解密（没有保存过时为 ""）
	 */
	public static String getDesEncryptionString(Context context, int mode, String key)
			throws Exception {
		// Only values written by setDesEncryptionString are meant to be read here. Any other
		// stored string goes through the same Base64 and DES steps, and any error from them is
		// thrown to the caller.
		byte[] data = Base64.decode(getString(context, mode, key), Base64.NO_WRAP);
		return new String(des(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
	}

	private static Cipher des(int mode) throws GeneralSecurityException {
		// A new Cipher is built on every call because Cipher objects keep state and cannot be
		// shared between threads.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DES_KEY.getBytes())));
		return cipher;
	}
}
