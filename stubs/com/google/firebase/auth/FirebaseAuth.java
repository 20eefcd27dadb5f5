// Stand-in for Firebase Auth and its sign-in service: the accounts live in this process's memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();

	final List<FirebaseUser> accounts = new ArrayList<>();
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	/** SMS texts are not written in a language here. */
	public void useAppLanguage() {
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		String problem = emailProblem(email);
		if (problem == null) {
			problem = passwordProblem(password);
		}
		if (problem != null) {
			return task(problem, null);
		}
		FirebaseUser user = newAccount(null, null);
		user.email = email;
		user.password = password;
		return signInAs(user);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = withEmail(email);
		if (user == null) {
			return task("there is no account with this email address", null);
		}
		if (user.password == null || !user.password.equals(password)) {
			return task("the password is wrong", null);
		}
		return signInAs(user);
	}

	public Task<AuthResult> signInAnonymously() {
		FirebaseUser user = newAccount(null, null);
		user.anonymous = true;
		return signInAs(user);
	}

	public Task<AuthResult> signInWithCustomToken(String token) {
		// Any non-empty string is taken here as the account key, unlike Firebase, which accepts
		// only a signed custom token.
		return signInWith("custom", token);
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (!(credential instanceof PhoneAuthCredential)) {
			// The token is never checked with its provider here; it only names the account, unlike
			// Firebase, which verifies it.
			return signInWith(credential.provider, credential.token);
		}
		String[] sent = PhoneAuthProvider.sent.get(((PhoneAuthCredential) credential).verificationId);
		if (sent == null || !sent[1].equals(credential.token)) {
			return task("the SMS code is wrong for this verification", null);
		}
		return signInWith("phone", sent[0]);
	}

	public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
		if (!isEmail(email)) {
			return task("the email address is badly formatted", null);
		}
		FirebaseUser user = withEmail(email);
		return task(null, new ProviderQueryResult(user == null ? new ArrayList<String>() : user.providers()));
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		// No mail is sent here, unlike Firebase, which emails a reset link; only a missing account
		// fails.
		return task(withEmail(email) == null ? "there is no account with this email address" : null, null);
	}

	/** The account made at first use of the provider's key, signed in. */
	private Task<AuthResult> signInWith(String provider, String key) {
		if (key == null || key.isEmpty()) {
			return task("the token is empty", null);
		}
		FirebaseUser user = find(provider, key);
		if (user == null) {
			user = newAccount(provider, key);
			if (provider.equals("phone")) {
				user.phoneNumber = key;
			}
		}
		return signInAs(user);
	}

	private Task<AuthResult> signInAs(FirebaseUser user) {
		currentUser = user;
		return task(null, new AuthResult() {
		});
	}

	private FirebaseUser newAccount(String provider, String key) {
		FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), provider, key);
		accounts.add(user);
		return user;
	}

	FirebaseUser find(String provider, String key) {
		for (FirebaseUser user : accounts) {
			if (provider.equals(user.provider) && key.equals(user.key)) {
				return user;
			}
		}
		return null;
	}

	private FirebaseUser withEmail(String email) {
		for (FirebaseUser user : accounts) {
			if (user.email != null && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** Why email can't be given to an account, or null when it can. */
	String emailProblem(String email) {
		if (!isEmail(email)) {
			return "the email address is badly formatted";
		}
		return withEmail(email) == null ? null : "the email address is already in use by another account";
	}

	static String passwordProblem(String password) {
		return password == null || password.length() < 6 ? "the password must be 6 characters long or more" : null;
	}

	private static boolean isEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** A finished task: failed with problem where that is not null, else succeeded with result. */
	static <T> Task<T> task(String problem, T result) {
		// The task is already finished when returned, unlike Firebase, whose auth calls finish
		// later in the background.
		return new Task<>(result, problem == null ? null : new FirebaseException(problem));
	}
}
