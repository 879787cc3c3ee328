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
	 * A well-known record of the type whose payload has a byte per char of the string.
	 */
	private static NdefRecord record(byte[] type, String payload)
	{
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, null, payload.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * What parse gives for such a record.
	 */
	private static Hashtable<Object, Object> parse(byte[] type, String payload)
	{
		return NdefPayloadParser.parse(record(type, payload));
	}

	/**
	 * The status byte gives the language length and, in its top bit, UTF-16.
	 */
	@Test
	public void parsesText()
	{
		assertEquals("{encoding=UTF-16, text=Hi, language=de}", parse(NdefRecord.RTD_TEXT, "\u0082de\u0000H\u0000i").toString());
		assertNull(parse(NdefRecord.RTD_TEXT, "\u0005en"));
		assertNull(parse(NdefRecord.RTD_TEXT, ""));
	}

	/**
	 * Titles are keyed in record order, only the first action counts and the URI keeps its prefix.
	 */
	@Test
	public void parsesSmartPoster()
	{
		NdefMessage poster = new NdefMessage(record(NdefRecord.RTD_TEXT, "\u0002enOne"), record("act".getBytes(), "\u0001"),
			record(NdefRecord.RTD_TEXT, "\u0002enTwo"), record("act".getBytes(), "\u0000"), record(NdefRecord.RTD_URI, "\u0001example.com"));
		assertEquals("{uri=http://www.example.com, action=save for later, titles={2={encoding=UTF-8, text=Two, language=en},"
			+ " 1={encoding=UTF-8, text=One, language=en}}}", parse(NdefRecord.RTD_SMART_POSTER, new String(poster.toByteArray(), StandardCharsets.ISO_8859_1)).toString());
		assertNull(parse(NdefRecord.RTD_SMART_POSTER, "\u0001\u0002"));
	}
}
