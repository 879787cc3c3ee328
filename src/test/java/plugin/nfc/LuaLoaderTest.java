/*
 * Drives the plugin through Host with Lua scripts, checking that tapped tags reach the listener as
 * event tables and that push leaves the expected message on the adapter.
 */
package plugin.nfc;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest
{
	/**
	 * The listener gets an event per tag with an NDEF message, its records named and parsed.
	 */
	@Test
	public void readsTags()
	{
		// Events go into a global so that a later chunk on the same state can inspect them.
		LuaState L = Host.start("nfc = require 'plugin.nfc' events = {} nfc.init(function(event) events[#events + 1] = event end)");
		Host.tap(new NdefMessage(NdefRecord.createTextRecord("en", "Hi"), NdefRecord.createUri("https://example.com"), NdefRecord.createMime("text/plain", "x".getBytes())));
		// A tag with no NDEF message raises no event, so exactly one event must remain.
		Host.tap(null);
		// r[3] is a MIME record: rawTnf 2, the MIME string as rawType, and no data.
		Host.run(L, "local r = events[1].records assert(#events == 1 and events[1].name == 'nfc')"
			+ " assert(r[1].type == 'text' and r[1].data.text == 'Hi' and r[2].tnf == 'well known' and r[2].data.uri == 'https://example.com')"
			+ " assert(r[3].rawTnf == 2 and r[3].rawType == 'text/plain' and r[3].payload == 'x' and r[3].data == nil)");
	}

	/**
	 * Records by names and by raw keys are pushed in order; one that NdefRecord refuses is an error.
	 */
	@Test
	public void pushesRecords()
	{
		// rawTnf 0 with a payload is refused by NdefRecord, which pcall turns into false. In
		// '\2enHi', status byte 2 gives the language length of "en", followed by the text "Hi".
		Host.start("nfc = require 'plugin.nfc' assert(not pcall(nfc.push, {{rawTnf = 0, payload = 'x'}}))"
			+ " nfc.push({{tnf = 'well known', type = 'text', payload = '\\2enHi'}, {rawTnf = 2, rawType = 'text/plain', payload = 'x'}})");
		// NdefMessage equality compares the records, so both their order and their contents must
		// match.
		assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "Hi"), NdefRecord.createMime("text/plain", "x".getBytes())), Host.adapter().getNdefPushMessage());
	}
}
