/*
 * Checks how Utils names values that have no name, and how hashtableToNdefMessage chooses between
 * raw and named keys when building a message.
 */
package plugin.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefRecord;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	/**
	 * Values with no name keep their number or fall back to unknown.
	 */
	@Test
	public void namesUnknownValues()
	{
		// 9 has no name, so it keeps its number; the name does not map back to 9 but to
		// TNF_UNKNOWN.
		assertEquals("unknown(9)", Utils.tnfToString(9));
		assertEquals(NdefRecord.TNF_UNKNOWN, Utils.stringToTnf("unknown(9)"));
		assertEquals("unknown (xy)", Utils.ndefTypeToString("xy".getBytes()));
		assertNull(Utils.stringToNdefType("xy"));
	}

	/**
	 * Raw keys win over named ones, and an empty table gives no message.
	 */
	@Test
	public void buildsMessageFromRawKeysFirst()
	{
		// Both raw and named keys are given and disagree; the built record follows rawTnf 2.0 and
		// rawType, not "well known" and "uri".
		Hashtable<Object, Object> record = new Hashtable<Object, Object>(Map.of("rawTnf", 2.0, "tnf", "well known", "rawType", "text/plain".getBytes(), "type", "uri"));
		// Key 1.0 as a Double, the form in which Lua numbers arrive.
		Hashtable<Object, Object> records = new Hashtable<Object, Object>(Map.of(1.0, record));
		NdefRecord built = Utils.hashtableToNdefMessage(records).getRecords()[0];
		assertEquals(NdefRecord.TNF_MIME_MEDIA, built.getTnf());
		assertArrayEquals("text/plain".getBytes(), built.getType());
		assertNull(Utils.hashtableToNdefMessage(new Hashtable<Object, Object>()));
	}
}
