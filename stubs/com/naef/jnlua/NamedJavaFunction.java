// Stand-in for the engine's JNLua interface.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction
{
	/**
	 * The name that the function takes in its module.
	 */
	String getName();
}
