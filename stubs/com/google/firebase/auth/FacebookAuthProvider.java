// Stand-in for Firebase Auth's FacebookAuthProvider: makes the credential of a Facebook access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
	public static AuthCredential getCredential(String token) {
		return new AuthCredential("facebook.com", token);
	}
}
