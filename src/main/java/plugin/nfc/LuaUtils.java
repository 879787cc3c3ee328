/*
 * Converts between Lua tables on a LuaState stack and nested Hashtables in both directions,
 * recursing into inner tables, and writes the plugin's log lines. toHashtable serves push's
 * argument, and pushHashtable builds the listener's event.
 */
package plugin.nfc;

import android.util.Log;

import com.naef.jnlua.LuaState;

import java.util.Hashtable;
import java.util.Map;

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

	/**
	 * The Lua table at the index, with strings as byte[] under the keys rawType, id and payload.
	 */
	static Hashtable<Object, Object> toHashtable(LuaState L, int index)
	{
		// Made absolute because the pushes during iteration would shift a relative index such as
		// -1.
		index = L.absIndex(index);
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		L.pushNil();
		// next pops the key and pushes the next key and value, starting from the nil pushed above;
		// Lua numbers come back as Double, so list keys read 1.0, 2.0.
		while (L.next(index)) {
			Object key = L.toJavaObject(-2, Object.class);
			if (L.isTable(-1)) {
				table.put(key, toHashtable(L, -1));
			}
			else {
				// These fields stay raw bytes so that payloads which are not valid text survive
				// unchanged.
				boolean bytes = "rawType".equals(key) || "id".equals(key) || "payload".equals(key);
				table.put(key, bytes ? L.toJavaObject(-1, byte[].class) : L.toJavaObject(-1, Object.class));
			}
			// Pops only the value, leaving the key that the next round of next needs.
			L.pop(1);
		}
		return table;
	}

	/**
	 * Pushes the table, and those that it holds, as Lua tables.
	 */
	@SuppressWarnings("unchecked")
	static void pushHashtable(LuaState L, Hashtable<Object, Object> table)
	{
		L.newTable();
		for (Map.Entry<Object, Object> entry : table.entrySet()) {
			L.pushJavaObject(entry.getKey());
			if (entry.getValue() instanceof Hashtable) {
				pushHashtable(L, (Hashtable<Object, Object>)entry.getValue());
			}
			else {
				L.pushJavaObject(entry.getValue());
			}
			// The new table lies below the key and value, at -3, and rawSet pops both into it.
			L.rawSet(-3);
		}
	}
}
