package com.renratro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * SHA-256 hashing and salt utility.
 */
public class SHA256Util
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Makes a random salt for a password digest.
	 * 
	 * @return 12 random bytes in Base64: 16 characters, which the lock screen takes back off the
	 *         front of the stored password
	 */
	public static String generateRandomSalt()
	{
		byte[] salt = new byte[12];
		new SecureRandom().nextBytes(salt);
		return Base64Util.encode(salt);
	}

	/**
	 * Hashes bytes with SHA-256.
	 * 
	 * @param input
	 *            the bytes to hash
	 * @return the 64-character hash in lowercase hex, with no separators
	 */
	public static String generateSHA256HashString(byte[] input)
	{
		return toHex(getDigest().digest(input));
	}

	/**
	 * Hashes everything left in a stream with SHA-256, then closes the stream.
	 * 
	 * @param is
	 *            the stream to hash
	 * @param buf
	 *            the read buffer
	 * @return the 64-character hash in lowercase hex, with no separators
	 */
	public static String generateSHA256HashString(InputStream is, byte[] buf) throws IOException
	{
		MessageDigest digest = getDigest();
		try
		{
			int n;
			while ((n = is.read(buf)) != -1)
			{
				digest.update(buf, 0, n);
			}
		}
		finally
		{
			is.close();
		}
		return toHex(digest.digest());
	}

	private static MessageDigest getDigest()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java and Android platform is required to provide SHA-256.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	private static String toHex(byte[] hash)
	{
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash)
		{
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			hex.append(HEX_DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}
}
