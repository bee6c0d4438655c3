package com.renratro.android.util;

import java.util.regex.Pattern;

/**
 * String checks.
 */
public class StringUtil
{
	/**
	 * A local part of letters, digits and !#$%&'*+/=?^_`{|}~- in dot-separated runs, an @, then
	 * two or more dot-separated domain labels of letters, digits and inner hyphens, the last of
	 * them (the top-level domain) at least two letters.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	/**
	 * Checks the syntax of an e-mail address, such as name@example.com. Surrounding blanks are
	 * not accepted.
	 * 
	 * @param email
	 *            the address to check
	 * @return <code>true</code> if it looks like an e-mail address, <code>false</code> otherwise,
	 *         including for <code>null</code>
	 */
	public static boolean isEmailValid(String email)
	{
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
