/*
 * Marks Wi-Fi as the connected network, starts CoronaActivity with the Lua file as the intent's
 * data, and only after setup has run that Lua does it answer the screens the Lua opened for a
 * result. Screens are answered in the order they were opened. Any screen opened while an earlier
 * result is handled is picked up by the same loop. Destroying the activity at the end lets the
 * runtime's listeners hear that it exits.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * Does a Corona device's part: runs the Lua file -Dlua (example/main.lua) on an online device, and
 * answers the Google sign-in screen as the user, with the account -Dgoogle.account, or cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class Main {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		// Setup runs the Lua file, so the network has to be marked connected before the activity
		// is built.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent start = new Intent(app, CoronaActivity.class).setData(Uri.fromFile(new File(System.getProperty("lua", "example/main.lua"))));
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, start).setup();

		ShadowActivity screen = shadowOf(controller.get());
		String account = System.getProperty("google.account", "");
		// Each call takes the next screen off the shadow's list, so the loop ends once every
		// screen has had an answer, including ones opened while an earlier result was handled.
		for (ShadowActivity.IntentForResult opened; (opened = screen.getNextStartedActivityForResult()) != null; ) {
			if (account.isEmpty()) {
				// With an empty google.account, each screen gets a cancel with an empty Intent,
				// which holds no account name.
				screen.receiveResult(opened.intent, Activity.RESULT_CANCELED, new Intent());
			} else {
				screen.receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
			}
		}
		// Gives the listeners onExiting and clears them, so no listener outlives this activity.
		controller.destroy();
	}
}
