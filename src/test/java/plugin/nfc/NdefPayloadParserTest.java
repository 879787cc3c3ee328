package plugin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefPayloadParserTest
{
	/**
	 * A well-known record of the given type whose payload is the string's bytes, one per char.
	 */
	private static NdefRecord wellKnown(byte[] type, String payload)
	{
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, null, payload.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The status byte gives the language length and, in its top bit, UTF-16.
	 */
	@Test
	public void parsesText()
	{
		Hashtable<Object, Object> data = NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_TEXT, "\u0002enHi"));
		assertEquals("en", data.get("language"));
		assertEquals("UTF-8", data.get("encoding"));
		assertEquals("Hi", data.get("text"));
		data = NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_TEXT, "\u0082de\u0000H\u0000i"));
		assertEquals("de", data.get("language"));
		assertEquals("UTF-16", data.get("encoding"));
		assertEquals("Hi", data.get("text"));
		assertNull(NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_TEXT, "\u0005en")));
		assertNull(NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_TEXT, "")));
	}

	/**
	 * The first byte of a URI record selects its prefix; a TNF that parse does not handle gives null.
	 */
	@Test
	public void parsesUriAndIgnoresOtherTnf()
	{
		assertEquals("https://example.com", NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_URI, "\u0004example.com")).get("uri"));
		assertNull(NdefPayloadParser.parse(NdefRecord.createMime("text/plain", new byte[] {1})));
	}

	/**
	 * Titles are keyed in record order, only the first action counts and the URI keeps its prefix.
	 */
	@Test
	public void parsesSmartPoster()
	{
		NdefMessage poster = new NdefMessage(new NdefRecord[] {
			wellKnown(NdefRecord.RTD_TEXT, "\u0002enOne"),
			wellKnown("act".getBytes(), "\u0001"),
			wellKnown(NdefRecord.RTD_TEXT, "\u0002enTwo"),
			wellKnown("act".getBytes(), "\u0000"),
			wellKnown(NdefRecord.RTD_URI, "\u0001example.com")});
		Hashtable<Object, Object> data = NdefPayloadParser.parse(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, poster.toByteArray()));
		Hashtable<?, ?> titles = (Hashtable<?, ?>)data.get("titles");
		assertEquals("One", ((Hashtable<?, ?>)titles.get(1)).get("text"));
		assertEquals("Two", ((Hashtable<?, ?>)titles.get(2)).get("text"));
		assertEquals("save for later", data.get("action"));
		assertEquals("http://www.example.com", data.get("uri"));
		assertNull(NdefPayloadParser.parse(wellKnown(NdefRecord.RTD_SMART_POSTER, "\u0001\u0002")));
	}
}
