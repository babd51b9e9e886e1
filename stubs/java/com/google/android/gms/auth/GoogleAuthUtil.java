// Stand-in for Play services' GoogleAuthUtil (Google sign-in): no Google here, so a token names the
// account it was given for ("gtoken:" + account name), which the server stand-in reads back.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/**
	 * Refuses an account the device doesn't hold.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "gtoken:" + accountName;
			}
		}
		throw new GoogleAuthException("unknown account " + accountName);
	}
}
