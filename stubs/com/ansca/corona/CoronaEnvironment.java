// Stand-in for the engine's class.
package com.ansca.corona;

public class CoronaEnvironment
{
	static CoronaActivity activity;

	/**
	 * The activity created last, or null before one is created.
	 */
	public static CoronaActivity getCoronaActivity()
	{
		return activity;
	}
}
