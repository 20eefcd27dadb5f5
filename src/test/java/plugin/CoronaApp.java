/*
 * Gives each plug-in test one Corona activity. start writes the given Lua, after a small prelude,
 * into a fresh main.lua in a temporary folder. It then registers a listener that keeps the
 * runtime's Lua state once main.lua has run, and builds the activity on that file. run loads more
 * code into that same state, so it only works after start. After each test, destroy ends the
 * activity if start made one.
 */
package plugin;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs Lua as a Corona app does: start(code) runs it as the app's main.lua, run(code) runs more
 * later. Both begin where record(event) keeps each event in the global list events, and a failed
 * assert fails the test.
 */
public abstract class CoronaApp {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<CoronaActivity> controller;
	private LuaState lua;

	protected CoronaActivity start(String code) throws IOException {
		File main = folder.newFile("main.lua");
		// The prelude comes before code so that code can pass record as a listener from its first
		// statement. Each event goes to index #events + 1, so events[1] is always the first one
		// recorded.
		Files.writeString(main.toPath(), "events = {} function record(event) events[#events + 1] = event end\n" + code);
		// Added before the activity is built, because setup already fires onStarted, and this
		// listener is the only thing that sets lua for run.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime runtime) {
			}

			public void onStarted(CoronaRuntime runtime) {
				lua = runtime.getLuaState();
			}

			public void onSuspended(CoronaRuntime runtime) {
			}

			public void onResumed(CoronaRuntime runtime) {
			}

			public void onExiting(CoronaRuntime runtime) {
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class).setData(Uri.fromFile(main));
		controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		return controller.get();
	}

	protected void run(String code) {
		// The chunk is named =test, so Lua errors name test as their source. A syntax error or a
		// failed assert throws from load or call and so fails the test.
		lua.load(new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)), "=test");
		lua.call(0, 0);
	}

	@After
	public void destroy() {
		// controller stays null when a test never called start, or when start threw before setup
		// returned.
		if (controller != null) {
			controller.destroy();
		}
	}
}
