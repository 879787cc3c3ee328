// Stand-in for the engine's activity.
package com.ansca.corona;

import android.app.Activity;

public class CoronaActivity extends Activity
{
	/**
	 * Makes this the activity that CoronaEnvironment returns.
	 */
	public CoronaActivity()
	{
		CoronaEnvironment.activity = this;
	}
}
