/*
 * Turns one NDEF record into a Hashtable of named fields for the caller, or into null when nothing
 * could be read. parse first fills the two static lookup tables through init, then picks a parser
 * by the record's TNF and type. The smart poster parser unpacks its payload as a nested NDEF
 * message and reuses the text parser and the URI prefix table for the records inside it. Each
 * parser writes only into the table handed to it, so a field that can't be decoded is left out
 * rather than stored as null.
 */
package plugin.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Parse {@code NdefRecord} payload for a specified record.
 */
abstract class NdefPayloadParser
{
	/**
	 * Maps the first payload byte of an action record to a readable action; filled lazily by init
	 * and shared by all calls.
	 */
	private static Hashtable<Byte, String> SmartPosterActions;
	/**
	 * Maps the URI identifier code in the first payload byte of a URI record to the prefix put
	 * before the rest of the payload.
	 */
	private static Hashtable<Byte, String> UriPrefixes;
	/**
	 * Type bytes compared against each inner smart poster record to recognize its action record.
	 */
	private static final byte[] ACTION_TYPE = new byte[] {0x61, 0x63, 0x74};
	/**
	 * Type bytes that mark an inner smart poster record carrying a MIME type.
	 */
	private static final byte[] MIMETYPE_TYPE = new byte[] {0x74};
	
	/**
	 * Builds each table only while its field is still null, so the repeated calls from parse keep
	 * the existing tables.
	 */
	private static void init()
	{
		if (SmartPosterActions == null) {
			SmartPosterActions = new Hashtable<Byte, String>();
			SmartPosterActions.put((byte)-1, "unknown");
			SmartPosterActions.put((byte)0, "do action");
			SmartPosterActions.put((byte)1, "save for later");
			SmartPosterActions.put((byte)2, "open for editing");
		}
		if (UriPrefixes == null) {
			// URI identifier codes mapped to their prefixes.
			UriPrefixes = new Hashtable<Byte, String>();
			UriPrefixes.put((byte)0x00, "");
			UriPrefixes.put((byte)0x01, "http://www.");
			UriPrefixes.put((byte)0x02, "https://www.");
			UriPrefixes.put((byte)0x03, "http://");
			UriPrefixes.put((byte)0x04, "https://");
			UriPrefixes.put((byte)0x05, "tel:");
			UriPrefixes.put((byte)0x06, "mailto:");
			UriPrefixes.put((byte)0x07, "ftp://anonymous:anonymous@");
			UriPrefixes.put((byte)0x08, "ftp://ftp.");
			UriPrefixes.put((byte)0x09, "ftps://");
			UriPrefixes.put((byte)0x0A, "sftp://");
			UriPrefixes.put((byte)0x0B, "smb://");
			UriPrefixes.put((byte)0x0C, "nfs://");
			UriPrefixes.put((byte)0x0D, "ftp://");
			UriPrefixes.put((byte)0x0E, "dav://");
			UriPrefixes.put((byte)0x0F, "news:");
			UriPrefixes.put((byte)0x10, "telnet://");
			UriPrefixes.put((byte)0x11, "imap:");
			UriPrefixes.put((byte)0x12, "rtsp://");
			UriPrefixes.put((byte)0x13, "urn:");
			UriPrefixes.put((byte)0x14, "pop:");
			UriPrefixes.put((byte)0x15, "sip:");
			UriPrefixes.put((byte)0x16, "sips:");
			UriPrefixes.put((byte)0x17, "tftp:");
			UriPrefixes.put((byte)0x18, "btspp://");
			UriPrefixes.put((byte)0x19, "btl2cap://");
			UriPrefixes.put((byte)0x1A, "btgoep://");
			UriPrefixes.put((byte)0x1B, "tcpobex://");
			UriPrefixes.put((byte)0x1C, "irdaobex://");
			UriPrefixes.put((byte)0x1D, "file://");
			UriPrefixes.put((byte)0x1E, "urn:epc:id:");
			UriPrefixes.put((byte)0x1F, "urn:epc:tag:");
			UriPrefixes.put((byte)0x20, "urn:epc:pat:");
			UriPrefixes.put((byte)0x21, "urn:epc:raw:");
			UriPrefixes.put((byte)0x22, "urn:epc:");
			UriPrefixes.put((byte)0x23, "urn:nfc:");
		}
	}

	/**
	 * Fields are added to data only after the loop, so a payload that isn't a valid NDEF message
	 * leaves data untouched and parse returns null.
	 */
	private static void parsePoster(Hashtable<Object, Object> data, byte[] payload) {
		NdefMessage ndefMessage;
		try {
			ndefMessage = new NdefMessage(payload);
		}
		catch (FormatException fe) {
			fe.printStackTrace();
			return;
		}

		// Titles are keyed 1, 2, 3 in record order, giving a one-based sequence of text tables.
		int titleCount = 1;
		Hashtable<Object, Object> titles = new Hashtable<Object, Object>();
		String action = null;
		String mimeType = null;
		String uri = null;

		// Parse inner NDEF records.
		for (NdefRecord record: ndefMessage.getRecords()) {
			byte[] innerType = record.getType();
			byte[] innerPayload = record.getPayload();
			if (Arrays.equals(innerType, ACTION_TYPE)) {
				// Only the first mapped action counts; a code missing from the table yields null,
				// so a later action record can still fill it.
				if (action == null && innerPayload.length > 0) {
					action = SmartPosterActions.get(innerPayload[0]);
				}
			}
			else if (Arrays.equals(innerType, MIMETYPE_TYPE)) {
				if (mimeType == null) {
					mimeType = new String(record.getPayload(), Charset.forName("UTF-8"));
				}
			}
			else if (Arrays.equals(innerType, NdefRecord.RTD_TEXT)) {
				Hashtable<Object, Object> titleData = new Hashtable<Object, Object>();
				parseText(titleData, innerPayload);
				// Every text record is kept, unlike action, MIME type and URI, where the first one
				// wins.
				titles.put(titleCount++, titleData);
			}
			else if (Arrays.equals(innerType, NdefRecord.RTD_URI)) {
				if (uri == null && innerPayload.length > 0) {
					try {
						uri = UriPrefixes.get(innerPayload[0]) + new String(innerPayload, 1, innerPayload.length - 1, "UTF-8");
					}
					catch (UnsupportedEncodingException uee) {
						Utils.log("Unsupported encoding.");
					}
				}
			}
		}
		if (! titles.isEmpty()) {
			data.put("titles", titles);
		}
		if (action != null) {
			data.put("action", action);
		}
		if (mimeType != null) {
			data.put("mimeType", mimeType);
		}
		if (uri != null) {
			data.put("uri", uri);
		}
	}

	/**
	 * RTD_TEXT
	 */
	private static void parseText(Hashtable<Object, Object> data, byte[] payload) {
		if (payload.length == 0) {
			return;
		}
		// The status byte's low six bits give the language code length, and bit 7 picks UTF-16
		// over UTF-8. For payload {0x02, 'e', 'n', 'H', 'i'} the result is language "en", text
		// "Hi" and encoding "UTF-8".
		int languageCodeLength = payload[0] & 0x3F;
		// A language length that runs past the payload end returns with nothing added, so neither
		// substring can overrun the array.
		if (languageCodeLength + 1 > payload.length) {
			return;
		}
		String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
		// The encoding is stored before decoding, so it stays in data even if a decode below
		// fails.
		data.put("encoding", textEncoding);
		try {
			data.put("language", new String(payload, 1, languageCodeLength, "US-ASCII"));
			data.put("text", new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding));
		}
		catch (UnsupportedEncodingException uee) {
			Utils.log("Unsupported encoding.");
		}
	}

	/**
	 * RTD_URI
	 */
	private static void parseWellKnownUri(Hashtable<Object, Object> data, byte[] payload) {
		if (payload.length == 0) {
			return;
		}
		try {
			data.put("uri", UriPrefixes.get(payload[0]) + new String(payload, 1, payload.length - 1, "UTF-8"));
		}
		catch (UnsupportedEncodingException uee) {
			Utils.log("Unsupported encoding.");
		}
	}

	/**
	 * Absolute URI
	 */
	private static void parseAbsoluteUri(Hashtable<Object, Object> data, byte[] payload) {
		// The whole payload is the URI, with no prefix code in front.
		data.put("uri", new String(payload, Charset.forName("UTF-8")));
	}

	/**
	 * Other TNFs, and well-known types other than the three handled here, fall through with data
	 * still empty.
	 */
	static Hashtable<Object,Object> parse(NdefRecord record) {
		init();
		short tnf = record.getTnf();
		byte[] type = record.getType();
		byte[] payload = record.getPayload();
		Hashtable<Object, Object> data = new Hashtable<Object, Object>(); 
		if (tnf == NdefRecord.TNF_WELL_KNOWN) {
			if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
				parsePoster(data, payload);
			}
			else if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
				parseText(data, payload);
			}
			else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
				parseWellKnownUri(data, payload);
			}
		}
		else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
			parseAbsoluteUri(data, payload);
		}

		// An empty result becomes null, so callers get null both for unsupported records and for
		// records with no decodable field.
		if (data.isEmpty()) {
			data = null;
		}
		return data;
	}
}
