// Stand-in for Corona's CoronaRuntimeTaskDispatcher: runs each task at once with the runtime of the
// Lua state that it was made for.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = new CoronaRuntime(L);
	}

	public void send(CoronaRuntimeTask task) {
		// Corona instead queues the task to run later on the runtime's own thread.
		task.executeUsing(runtime);
	}
}
