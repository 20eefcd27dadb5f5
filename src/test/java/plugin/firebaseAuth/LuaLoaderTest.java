/*
 * Runs plugin.firebaseAuth from Lua, one Corona activity per test. Each test's Lua starts with the
 * AUTH prelude, which loads and inits the plug-in and defines two checks on the last recorded
 * event. ok asserts that event is no error and returns it; fails asserts it is an error whose
 * message holds the given text. Every check follows its call directly, so the tests rely on each
 * call having recorded its event by the time it returns. A failed Lua assert throws out of start
 * and fails the test.
 */
package plugin.firebaseAuth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import plugin.CoronaApp;

/** plugin.firebaseAuth called from Lua; each test uses accounts of its own. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest extends CoronaApp {
	/**
	 * ok and fails only look at the last event, so a call that records nothing is judged by the
	 * event before it. fails uses a plain find (the fourth argument true), so its text is matched
	 * literally, dots and all.
	 */
	private static final String AUTH = """
			auth = require "plugin.firebaseAuth"
			auth.init()
			function ok() local e = events[#events] assert(e.isError == false, e.error) return e end
			function fails(text) local e = events[#events] assert(e.isError and e.error:find(text, 1, true), e.error) end
			""";

	@Test
	public void createAccountSignOutAndSignIn() throws Exception {
		// One account is made and checked, then used to try each failure in turn: a taken email, a
		// too-short password and an email with no at sign, and, after sign-out, a wrong password
		// and an unknown email. The last sign-in must return the uid that was first created.
		start(AUTH + """
				auth.createAccount("ada@example.com", "secret1", record) ok()
				local uid = auth.getUID()
				assert(auth.isSignedIn() and uid and auth.getEmail() == "ada@example.com")
				auth.createAccount("ada@example.com", "secret2", record) fails("already in use")
				auth.createAccount("bob@example.com", "short", record) fails("6 characters")
				auth.createAccount("bob.example.com", "secret1", record) fails("badly formatted")
				auth.signOut(record) ok()
				assert(not auth.isSignedIn() and auth.getUID() == nil and auth.getEmail() == nil)
				auth.signIn("ada@example.com", "secret2", record) fails("password is wrong")
				auth.signIn("bob@example.com", "secret1", record) fails("no account")
				auth.signIn("ada@example.com", "secret1", record) ok()
				assert(auth.getUID() == uid)
				""");
	}

	@Test
	public void profileEmailAndPasswordChanges() throws Exception {
		// Two accounts are made so that the second, signed in last, can try to take the first
		// one's email. Signing in again with the new email and password shows the changes were
		// stored on the account, display name included, and not just on the session.
		start(AUTH + """
				auth.createAccount("dee@example.com", "secret1", record)
				auth.createAccount("cy@example.com", "secret1", record)
				assert(auth.isEmailVerified() == false and auth.getDisplayName() == nil and auth.getPhotoUrl() == nil)
				auth.setDisplayName("Cy", record) ok()
				auth.setPhotoUrl("https://example.com/cy.png", record) ok()
				assert(auth.getDisplayName() == "Cy" and auth.getPhotoUrl() == "https://example.com/cy.png")
				auth.setEmail("dee@example.com", record) fails("already in use")
				auth.setEmail("cy@", record) fails("badly formatted")
				auth.setEmail("cy2@example.com", record) ok()
				assert(auth.getEmail() == "cy2@example.com")
				auth.sendVerification(record) ok()
				auth.updatePassword("short", record) fails("6 characters")
				auth.updatePassword("secret2", record) ok()
				auth.signOut()
				auth.signIn("cy2@example.com", "secret2", record) ok()
				assert(auth.getDisplayName() == "Cy")
				""");
	}

	@Test
	public void doesEmailExistResetPasswordAndDeleteAccount() throws Exception {
		// doesEmailExist takes the listener first and the email second, unlike every other call
		// here. Once the account is deleted, its email must be reported missing, and reset and
		// sign-in must both fail with no account.
		start(AUTH + """
				auth.createAccount("eve@example.com", "secret1", record)
				auth.doesEmailExist(record, "eve@example.com") assert(ok().doesEmailExist == true)
				auth.resetPassword("eve@example.com", record) ok()
				auth.deleteAccount(record) ok()
				assert(not auth.isSignedIn())
				auth.doesEmailExist(record, "eve@example.com") assert(ok().doesEmailExist == false)
				auth.doesEmailExist(record, "eve") fails("badly formatted")
				auth.resetPassword("eve@example.com", record) fails("no account")
				auth.signIn("eve@example.com", "secret1", record) fails("no account")
				""");
	}

	@Test
	public void anonymousAccountsAndRefreshToken() throws Exception {
		// Two refresh-token calls must give different tokens, and a second anonymous sign-in must
		// give a new uid. After signOut, isAnonymous must be nil rather than false, which sets
		// nobody signed in apart from a signed-in account that isn't anonymous.
		start(AUTH + """
				auth.signInAnonymously(record) ok()
				local first = auth.getUID()
				assert(auth.isAnonymous() == true and auth.getEmail() == nil)
				auth.sendVerification(record) fails("no email")
				auth.getRefreshToken(record) local token = ok().token
				auth.getRefreshToken(record) assert(token and ok().token ~= token)
				auth.signInAnonymously(record)
				assert(auth.getUID() ~= first)
				auth.signOut()
				assert(auth.isAnonymous() == nil)
				""");
	}

	@Test
	public void providerTokensReachTheirOwnAccounts() throws Exception {
		// Each provider is tried three times. A first token must make an account whose uid no
		// earlier provider has, an empty token must fail, and the same token again must land on
		// the same account. uids maps each uid to its provider's index: if Facebook gave the uid
		// Google got, uids[uid] would be 1 and the nil check would fail.
		start(AUTH + """
				local uids = {}
				for i, signIn in ipairs{
					function(token) auth.signInWithGoogle(token, record) end,
					function(token) auth.signInWithFacebook(token, record) end,
					function(token) auth.signInWithTwitter(token, "secret", record) end,
					function(token) auth.signInWithGithub(token, record) end,
					function(token) auth.signInWithCustomToken(token, record) end,
				} do
					signIn("provider-token") ok()
					assert(auth.isAnonymous() == false and uids[auth.getUID()] == nil)
					uids[auth.getUID()] = i
					signIn("") fails("empty")
					signIn("provider-token")
					assert(uids[auth.getUID()] == i)
				end
				""");
	}

	@Test
	public void phoneNumberSignIn() throws Exception {
		// Set before start, since start runs the whole of this test's Lua in one go. The number
		// and code in it are the ones the Lua below sends and enters.
		System.setProperty("firebase.testPhoneNumbers", "+16505550101=123456");
		// A number without a leading plus must fail the digit check. A wrong code must fail and
		// leave nobody signed in, and the right code signs in. After sign-out, asking again for
		// the same number must report instantSignIn and bring back the same uid.
		start(AUTH + """
				auth.signOut()
				auth.sendVerificationCode("6505550101", record) fails("8 to 15 digits")
				auth.sendVerificationCode("+16505550101", record) assert(ok().instantSignIn == false)
				auth.signInWithPhoneNumber("654321", record)
				assert(events[#events].isError == true and not auth.isSignedIn())
				auth.signInWithPhoneNumber("123456", record) ok()
				local uid = auth.getUID()
				assert(auth.getPhoneNumber() == "+16505550101")
				auth.signOut()
				auth.sendVerificationCode("+16505550101", record) assert(ok().instantSignIn == true)
				assert(auth.getUID() == uid)
				""");
	}

	@Test
	public void isNetworkAvailableFollowsTheActiveNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Cleared before start, because the Lua that start runs already asks about the network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// select('#', ...) counts returned values, so the check needs setAPNSToken to return
		// nothing at all, not even nil.
		start(AUTH + "assert(auth.isNetworkAvailable() == false and select('#', auth.setAPNSToken()) == 0)");
		// Only the network changes between the two checks. Since run reuses the same Lua state,
		// the second check passes only if isNetworkAvailable looks at the active network again on
		// each call.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		run("assert(auth.isNetworkAvailable() == true)");
	}
}
