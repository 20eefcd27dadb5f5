// Stand-in for Corona's CoronaActivity, the host of a Corona app: it makes the runtime, lets
// require "plugin.NAME" load plugin.NAME.LuaLoader, runs the Lua file named by the intent's data
// and reports the lifecycle to the runtime listeners.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
	/** Receives the result of an activity started with a registered request code. */
	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final Map<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
	private int lastRequestCode;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		CoronaEnvironment.applicationContext = getApplicationContext();
		LuaState L = new LuaState();
		L.openLibs();
		runtime = new CoronaRuntime(L);

		// A searcher that gives require the plug-in's LuaLoader as the module's loader.
		L.getGlobal("package");
		L.getField(-1, "searchers");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState S) {
				try {
					S.pushJavaFunction((JavaFunction) Class.forName(S.toString(1) + ".LuaLoader").getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					S.pushString("\n\tno class '" + S.toString(1) + ".LuaLoader'");
				}
				return 1;
			}
		});
		L.rawSet(-2, L.length(-2) + 1);
		L.pop(2);

		// Runs whatever file the intent's data points to; Corona itself runs the main.lua packaged
		// with the app.
		String file = getIntent().getData().getPath();
		try (InputStream in = new FileInputStream(file)) {
			L.load(in, "@" + file);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + file, e);
		}
		L.call(0, 0);
		// Only onStarted is sent, after the Lua has run; onLoaded, which Corona sends before
		// main.lua runs, is never called here.
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onResumed(runtime);
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onExiting(runtime);
		}
		CoronaEnvironment.listeners.clear();
		super.onDestroy();
	}

	/** Registers handler and returns the new request code that its results come back under. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		int requestCode = ++lastRequestCode;
		resultHandlers.put(requestCode, handler);
		return requestCode;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		resultHandlers.values().remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}
}
