// Stand-in for JNLua's LuaState, the Lua state that Corona hands to its plug-ins. LuaJ does the Lua
// work. Each call of a Java function from Lua sees its own stack, holding its arguments at 1..n;
// what is pushed while no call runs goes on the state's base stack.
package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	/** Pseudo-index of the registry, the table that holds references. */
	public static final int REGISTRYINDEX = -10000;

	private Globals globals = new Globals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<>();
	private int lastRef;

	public void openLibs() {
		globals = JsePlatform.standardGlobals();
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(InputStream in, String chunkname) {
		push(globals.load(in, chunkname, "t", globals));
	}

	/** Calls the function below the nargs arguments on top, leaving nresults results. */
	public void call(int nargs, int nresults) {
		int base = stack.size() - nargs - 1;
		LuaValue function = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[0]);
		stack.subList(base, stack.size()).clear();
		Varargs results = function.invoke(args);
		// A negative nresults pushes nothing here, while JNLua's MULTRET (-1) keeps every result.
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	/** Builds the module table from each function's name, records it as loaded and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		// This needs package in globals, so openLibs must come first here; Lua's own module
		// registry needs no opened libraries.
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public void pushJavaFunction(JavaFunction f) {
		push(function(f));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	/** Moves the top value to index, shifting the values above it up. */
	public void insert(int index) {
		int at = index > 0 ? index - 1 : stack.size() + index;
		stack.add(at, pop());
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean isFunction(int index) {
		return value(index).isfunction();
	}

	/** The string at index, or null for anything but a string or a number. */
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public void checkType(int index, LuaType type) {
		if (value(index).type() != type.ordinal()) {
			throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase() + " expected)");
		}
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Sets table[key] to the value on top, and pops it. */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int n) {
		push(value(index).rawget(n));
	}

	public void rawSet(int index, int n) {
		LuaValue table = value(index);
		table.rawset(n, pop());
	}

	/** Pops the top value into the table at index and returns its key, -1 for nil. */
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue v = pop();
		if (v.isnil()) {
			return -1;
		}
		// Keys only grow and one counter serves every table, unlike Lua, which reuses keys freed
		// by unref.
		table.rawset(++lastRef, v);
		return lastRef;
	}

	public void unref(int index, int reference) {
		value(index).rawset(reference, LuaValue.NIL);
	}

	private LuaValue function(final JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = f.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[n];
					for (int i = 0; i < n; i++) {
						results[i] = value(i - n);
					}
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e.toString());
				} finally {
					stack = caller;
				}
			}
		};
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}
}
