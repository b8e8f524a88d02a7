/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the digest as 32 lowercase hex digits;
 * any exception yields an empty result.
 */
package com.dradatra.SelfMobileCheck;

import java.security.MessageDigest;

/**
 * 密码MD5加密，返回32位小写十六进制
 */
public class MD5 {
	public String toMd5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// The & 0xff maps the signed byte to 0..255, so a byte of -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
