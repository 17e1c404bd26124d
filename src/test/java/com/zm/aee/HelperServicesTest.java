/*
 * Tests helper services that take their input as Bundles or content queries and report through
 * logs or return values. Covered are font loading and text bitmaps, analytics events, and the
 * merged phone and SIM contact list. The log tests read ShadowLog by tag through logs(). The
 * contact test serves fixed rows from the Phonebook provider registered for both authorities.
 */
package com.zm.aee;

import static org.junit.Assert.*;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelperServicesTest {
	/**
	 * Messages logged under the tag, in the order they were logged.
	 */
	private static List<String> logs(String tag) {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) out.add(i.msg);
		return out;
	}

	/**
	 * Builds a Bundle from alternating key and value strings; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Bundle bundle(String... kv) {
		Bundle b = new Bundle();
		for (int k = 0; k < kv.length; k += 2) b.putString(kv[k], kv[k + 1]);
		return b;
	}

	@Test
	public void fontsAndTextBitmaps() throws Exception {
		// init runs before any loadFont; the font is then copied from the host's DejaVu path,
		// which must exist on the test machine.
		AEETypeface.init(RuntimeEnvironment.getApplication());
		File font = new File(Files.createTempDirectory("font").toFile(), "DejaVuSans.ttf");
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font.toPath());
		int key = AEETypeface.loadFont(font.getPath());
		// Loading the same path twice must return the same key.
		assertEquals(key, AEETypeface.loadFont(font.getPath()));
		Typeface face = AEETypeface.findTypeface(key);
		assertNotNull(face);
		// The "assets/" prefix is optional: both spellings give one key.
		assertEquals(AEETypeface.loadFont("mzsdk.properties"), AEETypeface.loadFont("assets/mzsdk.properties"));
		assertSame(Typeface.SANS_SERIF, AEETypeface.findTypeface(AEETypeface.loadFont("fonts/DroidSans.ttf")));
		assertSame(Typeface.SERIF, AEETypeface.findTypeface(AEETypeface.loadFont("assets/fonts/DroidSerif.ttf")));
		assertSame(Typeface.MONOSPACE, AEETypeface.findTypeface(AEETypeface.loadFont("fonts/monospace.ttf")));
		// A missing font file yields the key of Typeface.DEFAULT, its hash code.
		assertEquals(Typeface.DEFAULT.hashCode(), AEETypeface.loadFont("fonts/gone.ttf"));

		Bundle b = bundle("text", "Hi");
		b.putInt("typeface", key);
		b.putInt("fontsize", 20);
		b.putInt("maxwidth", 100);
		ShadowLog.reset();
		Bitmap one = AEETypeface.createTextBitmap(b);
		// Short text on one line gives a bitmap exactly maxwidth wide, here 100.
		assertEquals(100, one.getWidth());
		assertTrue(logs("aee").contains("createTextBitmap :key:" + key + "  Typeface:" + face));
		b.putString("text", "Hi\nthere");
		b.putInt("textcolor1", Color.BLUE);
		b.putInt("shadow", 1);
		b.putInt("shadowdx", 3);
		b.putInt("shadowdy", 4);
		b.putInt("shadowblue", 2);
		// The unknown key 12345 is logged with a null typeface, yet drawing still succeeds.
		b.putInt("typeface", 12345);
		Bitmap two = AEETypeface.createTextBitmap(b);
		// Two lines with a shadow give a bitmap 105 wide and taller than the first.
		assertEquals(105, two.getWidth());
		assertTrue(two.getHeight() > one.getHeight());
		assertTrue(logs("aee").contains("createTextBitmap :key:12345  Typeface:null"));
		b.putInt("maxwidth", 5);
		// A maxwidth of 5 is too narrow for the text, so no bitmap is made. A maxwidth of 0
		// removes the limit.
		assertNull(AEETypeface.createTextBitmap(b));
		b.putInt("maxwidth", 0);
		assertTrue(AEETypeface.createTextBitmap(b).getWidth() > 5);
		b.putInt("shadow", 0);
		assertTrue(AEETypeface.createTextBitmap(b).getWidth() > 0);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	@org.robolectric.annotation.Config(application = android.app.Application.class) // no engine library in this sandbox
	public void strokedTextHasItsOutlineInTheStrokeColour() {
		// NATIVE graphics mode rasterises real pixels. With all three text colours red and the
		// stroke blue, both colours must appear in the bitmap.
		Bundle b = bundle("text", "Hi");
		b.putInt("fontsize", 40);
		b.putInt("maxwidth", 200);
		for (String c : new String[] {"textcolor0", "textcolor1", "textcolor2"}) b.putInt(c, Color.RED);
		b.putInt("stroke", 1);
		b.putInt("strokesize", 4);
		b.putInt("strokecolor", Color.BLUE);
		Bitmap bmp = AEETypeface.createTextBitmap(b);
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < bmp.getWidth(); x++) for (int y = 0; y < bmp.getHeight(); y++) colours.add(bmp.getPixel(x, y));
		assertTrue(colours.contains(Color.BLUE) && colours.contains(Color.RED));
	}

	@Test
	public void analyticsEventsByLabelMapOrPlain() {
		// With a null context the event is dropped without an exception, and e0 never reaches the
		// log.
		AEEUmeng.SetContext(null);
		AEEUmeng.OnEvent(bundle("evid", "e0"));
		AEEUmeng.SetContext(RuntimeEnvironment.getApplication());
		ShadowLog.reset();
		// The expected log shows a label taking priority over key and value, and a JSON object
		// value becoming a map. A plain value becomes {key=value}, a key without a value logs the
		// bare id, and a missing or empty evid logs nothing.
		AEEUmeng.OnEvent(bundle("evid", "e1", "label", "L", "key", "k", "value", "v"));
		AEEUmeng.OnEvent(bundle("evid", "e2", "key", "k", "value", "{\"a\":\"1\",\"b\":2}"));
		AEEUmeng.OnEvent(bundle("evid", "e3", "key", "k", "value", "v"));
		AEEUmeng.OnEvent(bundle("evid", "e4", "key", "k"));
		AEEUmeng.OnEvent(bundle("evid", "e6", "key", "k", "value", "{}"));
		AEEUmeng.OnEvent(bundle("label", "L"));
		AEEUmeng.OnEventBegin(bundle("evid", "e5"));
		AEEUmeng.OnEventEnd(bundle("evid", "e5"));
		AEEUmeng.OnEventBegin(bundle());
		AEEUmeng.OnEventEnd(bundle("evid", ""));
		assertEquals(Arrays.asList("onEvent e1 L", "onEvent e2 {a=1, b=2}", "onEvent e3 {k=v}", "onEvent e4", "onEvent e6 {}",
				"onEventBegin e5", "onEventEnd e5"), logs("umeng"));
	}

	/** Phone contacts (com.android.contacts) and one SIM (icc); the device has no content://sim. */
	public static class Phonebook extends ContentProvider {
		/**
		 * A two-column cursor filled from alternating values.
		 */
		private static Cursor rows(String a, String b, String... v) {
			MatrixCursor c = new MatrixCursor(new String[] {a, b});
			for (int k = 0; k < v.length; k += 2) c.addRow(new Object[] {v[k], v[k + 1]});
			return c;
		}

		/**
		 * The icc authority gives SIM rows and the /contacts path gives phone contacts. Any other
		 * query gives phone numbers: the two for contact 1 when the selection ends in " 1", else
		 * one number.
		 */
		public Cursor query(Uri u, String[] p, String sel, String[] a, String o) {
			if (u.getAuthority().equals("icc")) return rows("name", "number", "Bob", "+86-139-0000-2222", "Cat", "86135", "Dan", "010-1234");
			if (u.getPath().equals("/contacts")) return rows("display_name", "_id", "Ann", "1", "Bob", "2");
			return sel.endsWith(" 1") ? rows("data1", "x", "13800001111", "", "13800003333", "") : rows("data1", "x", "13900002222", "");
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactsFromPhoneAndSimOnceEach() {
		// Both authorities are registered for one provider, separated by ";".
		Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts;icc");
		AEEContact contacts = new AEEContact(RuntimeEnvironment.getApplication());
		// Each number is listed once. Bob's SIM number +86-139-0000-2222 matches his phone number
		// 13900002222 once dashes and the 86 prefix are dropped. In the same way, Cat's 86135
		// becomes 135 and Dan's 010-1234 becomes 0101234.
		assertEquals(Arrays.asList("Ann\r\n13800001111", "Ann\r\n13800003333", "Bob\r\n13900002222", "Cat\r\n135", "Dan\r\n0101234"),
				contacts.GetContactList());
		assertEquals(5, contacts.GetContactCount());
	}
}
