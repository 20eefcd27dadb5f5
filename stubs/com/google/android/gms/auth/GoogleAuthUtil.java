// Stand-in for Play services' GoogleAuthUtil: hands out access tokens for the device's accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/** An access token made from the account's name and the scope. */
	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		// Play services fetch this token from Google; here it is only encoded locally.
		return Base64.getUrlEncoder().withoutPadding().encodeToString((account.name + " " + scope).getBytes(StandardCharsets.UTF_8));
	}
}
