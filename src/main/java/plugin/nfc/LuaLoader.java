/*
 * Exposes a Lua module with init and push, registered by invoke when the module is required. init
 * keeps the Lua listener in the registry, remembers the Lua state and makes this object the reader
 * callback. Only after that can onTagDiscovered run. It turns each tag's NDEF records into a table
 * of names, raw fields and any data that NdefPayloadParser extracts, then calls the stored
 * listener with an event holding them. push goes the other way, turning a Lua list of record
 * tables into the message that the adapter offers.
 */
package plugin.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

/**
 * The engine creates it for require "plugin.nfc" and calls invoke.
 */
public class LuaLoader implements JavaFunction, NfcAdapter.ReaderCallback
{
	/**
	 * Set by init and read by onTagDiscovered, so a tag read with no prior init would find it
	 * null.
	 */
	private LuaState luaState;
	/**
	 * Registry key that ref returned for the listener function.
	 */
	private int listener;

	/**
	 * Registers the module under the name at 1 and returns its table.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// The 1 is the module table that register leaves on top, named by the string that require
		// passes at 1.
		L.register(L.toString(1), new NamedJavaFunction[] {new InitWrapper(), new PushWrapper()});
		return 1;
	}

	/**
	 * Sends the listener an event with the tag's records.
	 */
	@Override
	public void onTagDiscovered(Tag tag)
	{
		Ndef ndef = Ndef.get(tag);
		// A tag without the NDEF technology, or one whose cached message is null, raises no event
		// and only logs.
		if (ndef == null || ndef.getCachedNdefMessage() == null) {
			Utils.log("The tag holds no NDEF message.");
			return;
		}
		Hashtable<Object, Object> records = new Hashtable<Object, Object>();
		for (NdefRecord record : ndef.getCachedNdefMessage().getRecords()) {
			Hashtable<Object, Object> luaRecord = new Hashtable<Object, Object>();
			luaRecord.put("tnf", Utils.tnfToString(record.getTnf()));
			luaRecord.put("rawTnf", record.getTnf());
			luaRecord.put("type", Utils.ndefTypeToString(record.getType()));
			luaRecord.put("rawType", record.getType());
			luaRecord.put("id", record.getId());
			luaRecord.put("payload", record.getPayload());
			Hashtable<Object, Object> data = NdefPayloadParser.parse(record);
			// Left out when the parser gives null, so data reads as nil in Lua, as for a MIME
			// record.
			if (data != null) {
				luaRecord.put("data", data);
			}
			// Keys run 1, 2, 3 in message order, so three records give a Lua sequence whose length
			// is 3.
			records.put(records.size() + 1, luaRecord);
		}
		Hashtable<Object, Object> event = new Hashtable<Object, Object>();
		event.put("name", "nfc");
		event.put("records", records);
		// The function must sit below its single argument, so the listener is fetched first and
		// the event pushed after it; call then pops both and keeps no results.
		luaState.rawGet(LuaState.REGISTRYINDEX, listener);
		Utils.pushHashtable(luaState, event);
		luaState.call(1, 0);
	}

	/**
	 * nfc.init(listener)
	 */
	private class InitWrapper implements NamedJavaFunction
	{
		/**
		 * Its name in the module.
		 */
		@Override
		public String getName()
		{
			return "init";
		}

		/**
		 * Keeps the listener and reads tags on the engine's activity.
		 */
		@Override
		public int invoke(LuaState L)
		{
			// Copies the listener at 1 to the top, because ref pops what it stores.
			L.pushValue(1);
			listener = L.ref(LuaState.REGISTRYINDEX);
			// Held past this call so that later tag callbacks can reach the listener.
			luaState = L;
			Activity activity = CoronaEnvironment.getCoronaActivity();
			int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
			// A second init takes a new registry key for the new listener and enables reader mode
			// again with the same flags.
			NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity, LuaLoader.this, flags, null);
			return 0;
		}
	}

	/**
	 * nfc.push(records)
	 */
	private class PushWrapper implements NamedJavaFunction
	{
		/**
		 * Its name in the module.
		 */
		@Override
		public String getName()
		{
			return "push";
		}

		/**
		 * Offers the records as an NDEF message on the engine's activity.
		 */
		@Override
		public int invoke(LuaState L)
		{
			// Argument 1 is the list of record tables, converted with strings as bytes under the
			// raw keys.
			NdefMessage message = Utils.hashtableToNdefMessage(Utils.toHashtable(L, 1));
			Activity activity = CoronaEnvironment.getCoronaActivity();
			NfcAdapter.getDefaultAdapter(activity).setNdefPushMessage(message, activity);
			return 0;
		}
	}
}
