package com.renratro.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing utility.
 */
public class Md5Util
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Hashes bytes with MD5.
	 * 
	 * @param input
	 *            the bytes to hash
	 * @return the 32-character hash in lowercase hex, with no separators. For example, the
	 *         empty input gives d41d8cd98f00b204e9800998ecf8427e.
	 */
	public static String generateMd5HashString(byte[] input)
	{
		final MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java and Android platform is required to provide MD5.
			throw new IllegalStateException("MD5 is not available", e);
		}

		final byte[] hash = digest.digest(input);
		final StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash)
		{
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			hex.append(HEX_DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}
}
