/*
 * Helpers for account-type lists held as newline-separated strings. One turns such a list into a
 * quoted, comma-separated SQL IN list, and the other finds a device account matching one of the
 * types.
 */
package com.renratro.android.contactsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class QueryUtil {
	private static final String TAG = QueryUtil.class.getSimpleName();

	// Note <Account Type> needs to be it's own row
	public static String generateExcludeAccountTypes(String excludeList) {
		StringBuilder exclude = new StringBuilder("");
		if (excludeList != null) {
			String[] excludeArray = excludeList.split("\n");
			int excludeLength = excludeArray.length;
			for (int i = 0; i < excludeLength; i++) {
            	exclude.append("'" + excludeArray[i] + "', ");
			}
			int length = exclude.length();
			exclude.delete(length - 2, length);
		}

		return exclude.toString();
	}

	/**
	 * Types are tried in listed order and the first type with a matching device account wins, so
	 * earlier types take priority; the method returns null when none match.
	 */
	public static Account findAccount(Context context, String accountTypes) {
		Account account = null;

		String[] accountArrays = accountTypes.split("\n");
		AccountManager am = AccountManager.get(context);
		Account[] accountsOnDevice = am.getAccounts();
		String accountType;
		int accountArrayLength = accountArrays.length;
		int numberOfAccountOnDevice = accountsOnDevice.length;
		for (int i = 0; i < accountArrayLength; i++) {
			accountType = accountArrays[i];
            Log.d(TAG, "Checking for account: " + accountType);
			for (int j = 0; j < numberOfAccountOnDevice; j++) {
				Account deviceAccount = accountsOnDevice[j];
				if (accountType.equals(deviceAccount.type)) {
					account = deviceAccount;
					break;
				}
			}

			if (account != null) {
				break;
			}
		}

		return account;
	}
}
