// Stand-in for the engine's JNLua LuaState, over LuaJ.
package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState
{
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	/**
	 * LuaJ's standard globals, where require "X" creates X.LuaLoader and calls it with the name at 1,
	 * as the engine does for plugins.
	 */
	public LuaState()
	{
		globals.get("package").get("searchers").checktable().insert(1, new OneArgFunction() {
			/**
			 * The name's LuaLoader as a function, or nil where there is none.
			 */
			@Override
			public LuaValue call(LuaValue name)
			{
				try {
					return function((JavaFunction)Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
				}
				catch (ReflectiveOperationException e) {
					return NIL;
				}
			}
		});
	}

	/**
	 * Lua calls the function with its arguments at 1 to n of a stack of its own.
	 */
	private LuaValue function(final JavaFunction function)
	{
		return new VarArgFunction() {
			/**
			 * Returns the values that the function leaves on top.
			 */
			@Override
			public Varargs invoke(Varargs arguments)
			{
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= arguments.narg(); i++) {
					stack.add(arguments.arg(i));
				}
				try {
					int count = function.invoke(LuaState.this);
					return varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
				}
				finally {
					stack = caller;
				}
			}
		};
	}

	/**
	 * The value at the index, or the registry.
	 */
	private LuaValue get(int index)
	{
		return index == REGISTRYINDEX ? registry : stack.get(absIndex(index) - 1);
	}

	/**
	 * Removes the top value and returns it.
	 */
	private LuaValue pop()
	{
		return stack.remove(stack.size() - 1);
	}

	/**
	 * The index counted from the bottom.
	 */
	public int absIndex(int index)
	{
		return index > 0 ? index : stack.size() + index + 1;
	}

	/**
	 * Pushes a module table holding the functions under their names.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions)
	{
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.rawset(function.getName(), function(function));
		}
		stack.add(module);
	}

	/**
	 * The string or number at the index as a string, else null.
	 */
	public String toString(int index)
	{
		return get(index).isstring() ? get(index).tojstring() : null;
	}

	/**
	 * Pushes the value at the index.
	 */
	public void pushValue(int index)
	{
		stack.add(get(index));
	}

	/**
	 * Pops the top value into the table at the index and returns its key there.
	 */
	public int ref(int index)
	{
		// The key is the table's length plus one, with no free list, and a nil value is stored
		// too. This differs from luaL_ref behind JNLua, which reuses freed keys and gives
		// LUA_REFNIL for nil.
		LuaValue table = get(index);
		int reference = table.rawlen() + 1;
		table.rawset(reference, pop());
		return reference;
	}

	/**
	 * Pushes the value at the key of the table at the index.
	 */
	public void rawGet(int index, int key)
	{
		stack.add(get(index).rawget(key));
	}

	/**
	 * Pops the arguments and the function below them, calls it and pushes that many results.
	 */
	public void call(int argumentCount, int returnCount)
	{
		List<LuaValue> top = stack.subList(stack.size() - argumentCount, stack.size());
		LuaValue[] arguments = top.toArray(new LuaValue[0]);
		top.clear();
		Varargs results = pop().invoke(arguments);
		for (int i = 1; i <= returnCount; i++) {
			stack.add(results.arg(i));
		}
	}

	/**
	 * Pushes the chunk in the stream as a function.
	 */
	public void load(InputStream inputStream, String chunkname)
	{
		stack.add(globals.load(inputStream, "=" + chunkname, "bt", globals));
	}

	/**
	 * Pushes a new table.
	 */
	public void newTable()
	{
		stack.add(new LuaTable());
	}

	/**
	 * Pops a value and its key into the table at the index.
	 */
	public void rawSet(int index)
	{
		LuaValue table = get(index);
		LuaValue value = pop();
		table.rawset(pop(), value);
	}

	/**
	 * Pushes nil.
	 */
	public void pushNil()
	{
		stack.add(LuaValue.NIL);
	}

	/**
	 * Pops a key and pushes the table's next key and value, or gives false at its end.
	 */
	public boolean next(int index)
	{
		Varargs entry = get(index).next(pop());
		if (entry.arg1().isnil()) {
			return false;
		}
		stack.add(entry.arg1());
		stack.add(entry.arg(2));
		return true;
	}

	/**
	 * Pops that many values.
	 */
	public void pop(int count)
	{
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	/**
	 * Whether the value at the index is a table.
	 */
	public boolean isTable(int index)
	{
		return get(index).istable();
	}

	/**
	 * A number as Double, a string as String, or as its bytes when byte[] is asked, else null.
	 */
	public <T> T toJavaObject(int index, Class<T> type)
	{
		LuaValue value = get(index);
		Object object = null;
		// A boolean, like any value that is neither a number nor a string, gives null here, where
		// JNLua's default converter gives a Boolean.
		if (value.type() == LuaValue.TNUMBER) {
			object = value.todouble();
		}
		else if (value.type() == LuaValue.TSTRING) {
			LuaString string = value.checkstring();
			object = type == byte[].class ? Arrays.copyOfRange(string.m_bytes, string.m_offset, string.m_offset + string.m_length) : string.tojstring();
		}
		return type.cast(object);
	}

	/**
	 * Pushes a Number as a Lua number, and a byte[] or String as a Lua string.
	 */
	public void pushJavaObject(Object object)
	{
		// Any other object, a Boolean included, fails the String cast here, where JNLua pushes a
		// Boolean as a Lua boolean.
		stack.add(object instanceof Number ? LuaValue.valueOf(((Number)object).doubleValue())
			: object instanceof byte[] ? LuaValue.valueOf((byte[])object) : LuaValue.valueOf((String)object));
	}
}
