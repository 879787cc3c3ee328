package plugin.nfc;

import android.util.Log;

/**
 * Helpers shared by the plugin's classes.
 */
abstract class LuaUtils
{
	/**
	 * Writes a message to the Android log under the plugin's tag.
	 */
	static void log(String message)
	{
		Log.i("plugin.nfc", message);
	}
}
