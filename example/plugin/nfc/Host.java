// Plays the engine and the NFC device for the example, as the README says.
package plugin.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class Host
{
	/**
	 * Runs the script, taps the tag and prints what the script pushed.
	 */
	@Test
	public void run() throws Exception
	{
		start(Files.readString(Paths.get(System.getProperty("script", "example/main.lua"))));
		String hex = Files.readString(Paths.get(System.getProperty("tag", "example/tag.hex"))).trim();
		tap(new NdefMessage(HexFormat.of().parseHex(hex)));
		try {
			System.out.println("pushed " + HexFormat.of().formatHex(adapter().getNdefPushMessage().toByteArray()));
		}
		catch (IllegalStateException e) {
			System.out.println("pushed nothing");
		}
	}

	/**
	 * Makes NFC present, creates the engine's activity and runs the script in a new Lua state.
	 */
	static LuaState start(String script)
	{
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Robolectric.buildActivity(CoronaActivity.class).create();
		LuaState L = new LuaState();
		run(L, script);
		return L;
	}

	/**
	 * Runs a Lua chunk.
	 */
	static void run(LuaState L, String chunk)
	{
		L.load(new ByteArrayInputStream(chunk.getBytes()), "script");
		L.call(0, 0);
	}

	/**
	 * Taps a tag holding the message, or no NDEF message when it is null.
	 */
	static void tap(NdefMessage message)
	{
		Bundle extras = new Bundle();
		extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0);
		adapter().dispatchTagDiscovered(tag);
	}

	/**
	 * The engine's NFC adapter, as Robolectric plays it.
	 */
	static ShadowNfcAdapter adapter()
	{
		return shadowOf(NfcAdapter.getDefaultAdapter(CoronaEnvironment.getCoronaActivity()));
	}
}
