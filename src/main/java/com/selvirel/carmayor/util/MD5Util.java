/*
 * Hashes a string to its MD5 digest in lower-case hex.
 */
package com.selvirel.carmayor.util;

import java.security.MessageDigest;

/**
 * MD5 digest of a string, as lower-case hex.
 */
public class MD5Util {

	/**
	 * Returns the MD5 of the UTF-8 bytes of s as 32 hex digits.
	 */
	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives a value in 0..255, so each byte becomes exactly two digits; e.g.
				// byte -1 gives "ff" and 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}
}
