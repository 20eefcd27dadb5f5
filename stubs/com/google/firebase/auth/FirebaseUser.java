// Stand-in for Firebase Auth's FirebaseUser: an account of the stand-in service.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
	private final String uid;
	/** The provider that signs in to this account with key, such as "google.com", or null. */
	final String provider;
	final String key;
	String email;
	String password;
	String phoneNumber;
	boolean anonymous;
	private String displayName;
	private Uri photoUrl;
	private int tokens;

	FirebaseUser(String uid, String provider, String key) {
		this.uid = uid;
		this.provider = provider;
		this.key = key;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	/** No mail is opened here, so no address is ever verified. */
	public boolean isEmailVerified() {
		return false;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	List<String> providers() {
		List<String> providers = new ArrayList<>();
		if (provider != null) {
			providers.add(provider);
		}
		if (password != null) {
			providers.add("password");
		}
		return providers;
	}

	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		if (request.setsDisplayName) {
			displayName = request.displayName;
		}
		if (request.setsPhotoUri) {
			photoUrl = request.photoUri;
		}
		return FirebaseAuth.task(null, null);
	}

	public Task<Void> updateEmail(String email) {
		String problem = FirebaseAuth.getInstance().emailProblem(email);
		if (problem == null) {
			this.email = email;
		}
		return FirebaseAuth.task(problem, null);
	}

	public Task<Void> updatePassword(String password) {
		String problem = FirebaseAuth.passwordProblem(password);
		if (problem == null) {
			this.password = password;
		}
		return FirebaseAuth.task(problem, null);
	}

	public Task<Void> delete() {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		auth.accounts.remove(this);
		if (auth.getCurrentUser() == this) {
			auth.signOut();
		}
		return FirebaseAuth.task(null, null);
	}

	/** An ID token made from the uid; forceRefresh makes a new one. */
	public Task<GetTokenResult> getToken(boolean forceRefresh) {
		if (forceRefresh) {
			tokens++;
		}
		// The token is the uid and a count, not a signed JWT as Firebase gives.
		return FirebaseAuth.task(null, new GetTokenResult(uid + "." + tokens));
	}

	public Task<Void> sendEmailVerification() {
		// No mail is ever sent here, unlike Firebase, which emails a verification link.
		return FirebaseAuth.task(email == null ? "this account has no email address" : null, null);
	}
}
