// Stand-in for Corona's CoronaLua helpers: events, listener references and their dispatch.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
	private CoronaLua() {
	}

	/** Pushes an event table whose field name is the event's name. */
	public static void newEvent(LuaState L, String name) {
		L.newTable(0, 1);
		L.pushString(name);
		L.setField(-2, "name");
	}

	/** True for a function, or a table holding a function under the event's name. */
	public static boolean isListener(LuaState L, int index, String name) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, name);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/**
	 * Pops the event on top and calls the listener that ref names with it, a table listener as
	 * listener[name](listener, event), leaving nresults results. Without a listener it only pops.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.isFunction(-1)) {
			L.insert(-2);
			L.call(1, nresults);
		} else if (L.isTable(-1)) {
			L.getField(-2, "name");
			String name = L.toString(-1);
			L.pop(1);
			L.getField(-1, name);
			L.insert(-3);
			L.insert(-2);
			L.call(2, nresults);
		} else {
			L.pop(2);
		}
	}
}
