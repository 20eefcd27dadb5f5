// Stand-in for Firebase Auth's TwitterAuthProvider: makes the credential of a Twitter token. The
// stand-in can't check the secret against Twitter, so the token alone names the account.
package com.google.firebase.auth;

public class TwitterAuthProvider {
	public static AuthCredential getCredential(String token, String secret) {
		return new AuthCredential("twitter.com", token);
	}
}
