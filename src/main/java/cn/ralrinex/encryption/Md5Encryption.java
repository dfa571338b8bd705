/*
 * Provides hashing and code helpers: an MD5 hex digest, a random six-digit code, and DESede
 * encryption of a code into hex. Checked exceptions are wrapped in IllegalStateException, so
 * callers need no try block.
 */
package cn.ralrinex.encryption;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Md5Encryption {

	/** 短信验证码加密的密钥（24字节，服务器用它解密） */
	private static final String CAPTCHA_KEY = "ralrinex.sms.captcha.key";

	/**
	 * MD5（32位小写十六进制）
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(str.getBytes("UTF-8"))).toLowerCase(Locale.US);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 随机的6位数字验证码
	 */
	public static String getCode() {
		// nextInt(1000000) yields 0 to 999999, and %06d pads the result, e.g. 4217 becomes 004217.
		return String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
	}

	/**
	 * 验证码的传输形式：3DES（DESede/ECB/PKCS5Padding）加密，大写十六进制
	 */
	public static String EncryptPwd3(String code) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(CAPTCHA_KEY.getBytes("US-ASCII"), "DESede"));
			// A six-digit code is 6 bytes, padded to one 8-byte block, so the output is 16 hex
			// characters.
			return toHex(cipher.doFinal(code.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending, e.g. byte -1 becomes FF.
			hex.append(String.format(Locale.US, "%02X", b & 0xff));
		}
		return hex.toString();
	}
}
