/*
 * Converts between Android's NDEF constants and the strings used in script-side tables, and builds
 * an NdefMessage from such a table of record tables. tnfToString and stringToTnf use the same
 * names, as do stringToNdefType and ndefTypeToString. hashtableToNdefMessage calls stringToTnf and
 * stringToNdefType when a record gives names instead of raw values.
 */
package plugin.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

class Utils extends LuaUtils
{		
	/**
	 * Unlisted values keep their number; 9, for example, becomes "unknown(9)".
	 */
	static String tnfToString(int tnf)
	{
		String type;
		switch (tnf) {
			case NdefRecord.TNF_EMPTY:
				type = "empty";
				break;
			case NdefRecord.TNF_WELL_KNOWN:
				type = "well known";
				break;
			case NdefRecord.TNF_MIME_MEDIA:
				type = "mime media";
				break;
			case NdefRecord.TNF_ABSOLUTE_URI:
				type = "absolute uri";
				break;
			case NdefRecord.TNF_EXTERNAL_TYPE:
				type = "external type";
				break;
			case NdefRecord.TNF_UNKNOWN:
				type = "unknown";
				break;
			case NdefRecord.TNF_UNCHANGED:
				type = "unchanged";
				break;
			default:
				type = "unknown(" + tnf + ")";
		}
		return type;
	}

	/**
	 * A switch on a String throws NullPointerException for null. Any name not listed, including
	 * the "unknown(9)" form from tnfToString, maps to TNF_UNKNOWN.
	 */
	static short stringToTnf(String type) {
		short tnf;
		switch (type) {
			case ("empty"):
				tnf = NdefRecord.TNF_EMPTY;
				break;
			case ("well known"):
				tnf = NdefRecord.TNF_WELL_KNOWN;
				break;
			case ("mime media"):
				tnf = NdefRecord.TNF_MIME_MEDIA;
				break;
			case ("absolute uri"):
				tnf = NdefRecord.TNF_ABSOLUTE_URI;
				break;
			case ("external type"):
				tnf = NdefRecord.TNF_EXTERNAL_TYPE;
				break;
			case ("unknown"):
				tnf = NdefRecord.TNF_UNKNOWN;
				break;
			case ("unchanged"):
				tnf = NdefRecord.TNF_UNCHANGED;
				break;
			default:
				tnf = NdefRecord.TNF_UNKNOWN;
		}
		return tnf;
	}

	/**
	 * Returns null for names not listed, and that null then reaches the NdefRecord constructor as
	 * the type.
	 */
	static byte[] stringToNdefType(String type) {
		byte[] ndefType;
		switch (type) {
			case ("alternative carrier"):
				ndefType = NdefRecord.RTD_ALTERNATIVE_CARRIER;
				break;
			case ("handover carrier"):
				ndefType = NdefRecord.RTD_HANDOVER_CARRIER;
				break;
			case ("handover request"):
				ndefType = NdefRecord.RTD_HANDOVER_REQUEST;
				break;
			case ("handover select"):
				ndefType = NdefRecord.RTD_HANDOVER_SELECT;
				break;
			case ("smart poster"):
				ndefType = NdefRecord.RTD_SMART_POSTER;
				break;
			case ("text"):
				ndefType = NdefRecord.RTD_TEXT;
				break;
			case ("uri"):
				ndefType = NdefRecord.RTD_URI;
				break;
			default:
				ndefType = null;
		}
		return ndefType;
	}

	static String ndefTypeToString(byte[] type)
	{
		String typeString;
		if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER)) {
			typeString = "alternative carrier";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER)) {
			typeString = "handover carrier";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST)) {
			typeString = "handover request";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT)) {
			typeString = "handover select";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
			typeString = "smart poster";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
			typeString = "text";
		}
		else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
			typeString = "uri";
		}
		else {
			// Unrecognized type bytes are shown as text decoded with the platform default charset.
			typeString = "unknown (" + new String(type) + ")";
		}
		return typeString;
	}

	@SuppressWarnings("unchecked")
	static NdefMessage hashtableToNdefMessage(Hashtable<Object, Object> luaRecords) {
		ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();
		// Copying into a TreeMap orders records by their keys, so the keys must be mutually
		// comparable; mixed key types throw ClassCastException.
		for (Object luaRecord : new TreeMap<Object, Object>(luaRecords).values()) {
			Hashtable<Object, Object> record = (Hashtable<Object, Object>) luaRecord;
			// TNF defaults to unknown when neither rawTnf nor tnf is given.
			short tnf = NdefRecord.TNF_UNKNOWN;
			byte[] type = null;
			byte[] id = null;
			byte[] payload = null;
			if (record.containsKey("rawTnf")) {
				// Raw keys take precedence over their named counterparts. rawTnf must be a Double;
				// a value of another type throws ClassCastException.
				tnf = ((Double)record.get("rawTnf")).shortValue();
			}
			else if (record.containsKey("tnf")) {
				tnf = stringToTnf((String)record.get("tnf"));
			}
			if (record.containsKey("rawType")) {
				type = (byte[])record.get("rawType");
			}
			else if (record.containsKey("type")) {
				type = stringToNdefType((String)record.get("type"));
			}
			if (record.containsKey("id")) {
				id = (byte[])record.get("id");
			}
			if (record.containsKey("payload")) {
				payload = (byte[])record.get("payload");
			}
			records.add(new NdefRecord(tnf, type, id, payload));
		}
		// An empty input table gives null instead of a message with no records.
		return records.size() > 0 ? new NdefMessage(records.toArray(new NdefRecord[0])) : null;
	}
}
