// Stand-in for Play services' Google sign-in API. Its sign-in screen is Android's account chooser;
// the account last signed in here stays signed in until signOut.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	/** The client whose sign-in screen was opened last. */
	private GoogleApiClient screenClient;
	private String signedIn;

	public Intent getSignInIntent(GoogleApiClient client) {
		screenClient = client;
		return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
	}

	/** The sign-in screen's result: the chosen account, or none when the user cancelled. */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (email == null) {
			return new GoogleSignInResult(new Status(12501, "the user cancelled the sign-in"), null);
		}
		return signIn(email, (GoogleSignInOptions) screenClient.getOptions());
	}

	public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		// Play services can also sign in silently when the user granted access earlier; here only
		// a sign-in made through this object counts.
		if (signedIn == null) {
			return new PendingResult<>(new GoogleSignInResult(new Status(4, "nobody is signed in"), null));
		}
		return new PendingResult<>(signIn(signedIn, (GoogleSignInOptions) client.getOptions()));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		signedIn = null;
		return new PendingResult<>(new Status(0, null));
	}

	private GoogleSignInResult signIn(String email, GoogleSignInOptions options) {
		if (options.hostedDomain != null && !email.endsWith("@" + options.hostedDomain)) {
			return new GoogleSignInResult(new Status(12500, email + " is not an account of " + options.hostedDomain), null);
		}
		signedIn = email;
		return new GoogleSignInResult(new Status(0, null), new GoogleSignInAccount(email, options));
	}
}
