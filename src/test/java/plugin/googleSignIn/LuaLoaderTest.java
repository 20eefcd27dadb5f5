/*
 * Tests plugin.googleSignIn from Lua, with the test taking the user's part between Lua steps. A
 * signIn opens a screen while its Lua runs. When that step returns, answer sends a chosen account
 * or a cancel back through the activity, and the next run checks the recorded event and may start
 * another sign-in. Every screen needs its own answer, in order, before the next check reads
 * events.
 */
package plugin.googleSignIn;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import plugin.CoronaApp;

/** plugin.googleSignIn called from Lua, with the test answering the sign-in screen as the user. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest extends CoronaApp {
	private static final String GOOGLE = "google = require 'plugin.googleSignIn'\n";

	/** Picks account on the open sign-in screen, or cancels it where account is null. */
	private static void answer(CoronaActivity activity, String account) {
		ShadowActivity screen = shadowOf(activity);
		// Throws a NullPointerException when no screen is waiting, so a sign-in that opened
		// nothing fails the test here.
		Intent opened = screen.getNextStartedActivityForResult().intent;
		if (account == null) {
			// A cancel carries an empty Intent, so it has no account name.
			screen.receiveResult(opened, Activity.RESULT_CANCELED, new Intent());
		} else {
			screen.receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		}
	}

	@Test
	public void signInReportsTheChosenAccount() throws Exception {
		CoronaActivity activity = start(GOOGLE + "google.init() google.signIn('web-id', nil, {'https://example.com/auth/files'}, record)");
		answer(activity, "ann@example.com");
		run("""
				local e = events[1]
				assert(#events == 1 and e.isError == false and e.email == "ann@example.com", e.error)
				assert(e.userId and e.idToken and e.serverAuthCode and e.accessToken ~= "")
				assert(table.concat(e.scopes, " ") == "profile openid email https://example.com/auth/files")
				google.signIn("web-id", nil, nil, record)
				""");
		// The second sign-in with the same account must give the same user id and ID token as the
		// first, even though it asks for no extra scopes.
		answer(activity, "ann@example.com");
		run("assert(events[2].userId == events[1].userId and events[2].idToken == events[1].idToken)");
	}

	@Test
	public void signInFailsWhenCancelledOrOutsideTheHostedDomain() throws Exception {
		// One hosted domain, three answers in turn: a cancel, an account outside the domain, and
		// one inside it. Only the last may succeed.
		CoronaActivity activity = start(GOOGLE + "google.signIn('web-id', 'corp.example.com', nil, record)");
		answer(activity, null);
		run("assert(events[1].isError == true and events[1].error:find('cancelled')) google.signIn('web-id', 'corp.example.com', nil, record)");
		answer(activity, "ann@example.com");
		run("assert(events[2].isError == true and events[2].error:find('not an account of corp.example.com'))");
		run("google.signIn('web-id', 'corp.example.com', nil, record)");
		answer(activity, "bo@corp.example.com");
		run("assert(events[3].isError == false and events[3].email == 'bo@corp.example.com')");
	}

	@Test
	public void silentSignInLastsUntilSignOut() throws Exception {
		// This sign-in asks for no ID token, yet the silentSignIn after it must return one, since
		// it passes its own client id. Once signed out, silentSignIn must fail with exactly the
		// message checked.
		CoronaActivity activity = start(GOOGLE + "google.signIn(nil, nil, nil, record)");
		answer(activity, "sam@example.com");
		run("""
				google.silentSignIn("web-id", nil, nil, record)
				local e = events[2]
				assert(e.isError == false and e.email == "sam@example.com" and e.idToken, e.error)
				google.signOut(record)
				assert(events[3].isError == false)
				google.silentSignIn("web-id", nil, nil, record)
				assert(events[4].isError == true and events[4].error == "could not sign in")
				""");
	}

	@Test
	public void signOutBeforeAnySignInSucceeds() throws Exception {
		start(GOOGLE + "google.signOut(record)");
		// A count of one shows that signOut recorded a single success and that nothing else in
		// startup recorded an event.
		run("assert(#events == 1 and events[1].isError == false)");
	}
}
