/*
 * Computes MD5 hex digests: the string's default-charset bytes are hashed, shown as lowercase hex
 * and left-padded with zeros to 32 characters; null is returned if MD5 is unavailable.
 */
package com.zalralix.softphone.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtilities {

    private StringUtilities() {}

	public static String md5Sum(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			BigInteger number = new BigInteger(1, digest.digest(str.getBytes()));
			String md5Sum = number.toString(16);
			while (md5Sum.length() < 32) md5Sum = "0" + md5Sum;
			return md5Sum;
		} catch(NoSuchAlgorithmException e) {
			return null;
		}
	}
}
