package plugin.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest
{
	/**
	 * A Lua chunk to run.
	 */
	private static InputStream lua(String chunk)
	{
		return new ByteArrayInputStream(chunk.getBytes());
	}

	/**
	 * The listener gets an event per tag with an NDEF message, its records named and parsed.
	 */
	@Test
	public void readsTags()
	{
		LuaState L = Host.start(lua("nfc = require 'plugin.nfc' events = {} nfc.init(function(event) events[#events + 1] = event end)"));
		Host.tap(new NdefMessage(NdefRecord.createTextRecord("en", "Hi"), NdefRecord.createUri("https://example.com"), NdefRecord.createMime("text/plain", "x".getBytes())));
		Host.tap(null);
		Host.run(L, lua("local r = events[1].records assert(#events == 1 and events[1].name == 'nfc')"
			+ " assert(r[1].type == 'text' and r[1].data.text == 'Hi' and r[2].tnf == 'well known' and r[2].data.uri == 'https://example.com')"
			+ " assert(r[3].rawTnf == 2 and r[3].rawType == 'text/plain' and r[3].payload == 'x' and r[3].data == nil)"));
	}
}
