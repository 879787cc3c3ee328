// Stand-in for the engine's JNLua interface.
package com.naef.jnlua;

public interface JavaFunction
{
	/**
	 * Gets its arguments at 1 to n and returns how many values on top it returns.
	 */
	int invoke(LuaState luaState);
}
