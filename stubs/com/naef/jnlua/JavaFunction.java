// Stand-in for JNLua's JavaFunction (JNLua is the Lua binding that Corona ships): a Java function
// that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from L at 1..n and returns how many values on top it hands back. */
	int invoke(LuaState L);
}
