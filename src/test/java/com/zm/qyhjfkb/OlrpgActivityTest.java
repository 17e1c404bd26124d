/*
 * Exercises the game activity's welcome page and its resource update: stepping through built-in
 * pictures, holding back while permissions are denied, continuing a partial download, replacing
 * splash pictures and rejecting bad downloads. Each test serves a version answer of the form
 * "version|md5" through StartTest.serveVersion and lays out device files with put and ext. It then
 * waits with waitFor until the activity reaches a tip or the game view. Zip and PNG contents are
 * built in memory so their MD5 can go into the answer.
 */
package com.zm.qyhjfkb;

import static com.zm.qyhjfkb.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.zm.aee.AEEResManager;
import com.zm.aee.AEESoLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OlrpgActivityTest {
	/**
	 * One result per permission, matching the two the activity requests.
	 */
	private static final int[] G = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

	/**
	 * The request line the server records when the version file is fetched; the tests use it to
	 * tell whether the update check ran.
	 */
	private static final String VER = "res-host.example /qyhjfkb/update/new9Ver.txt";

	private static File ext(String name) {
		return new File(Environment.getExternalStorageDirectory(), "zmaee/data/qyhjfkb/" + name);
	}

	private static void put(File f, byte[] data) throws Exception {
		// Missing folders are created first, since the files sit several levels down.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// Arguments alternate entry name and content, so their count must be even; content is
			// a String (platform default encoding) or a byte array.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) entries[i]));
				z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
			}
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// Each byte is masked to 0–255 and padded to two lowercase hex digits, giving the 32
			// characters compared with the served answer.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String tip(OlrpgActivity g) {
		return ((TextView) g.findViewById(R.id.tip)).getText().toString();
	}

	private static int picture(OlrpgActivity g) {
		// The resource id the shown picture was created from, which tells which built-in picture
		// is on screen.
		return shadowOf(((ImageView) g.findViewById(R.id.welcomeimgview)).getDrawable()).getCreatedFromResId();
	}

	private static int width(OlrpgActivity g) {
		// Splash pictures are told apart by width, since png(n) makes an n by 4 image.
		return ((BitmapDrawable) g.imgview.getDrawable()).getBitmap().getWidth();
	}

	private static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static OlrpgActivity granted() {
		// Granted before the activity exists, so it asks for nothing and goes straight to the
		// update.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OlrpgActivity.PERMISSIONS);
		OlrpgActivity game = Robolectric.buildActivity(OlrpgActivity.class).setup().get();
		assertNull(shadowOf(game).getLastRequestedPermission());
		return game;
	}

	@Test
	public void welcomePageCyclesPicturesAndWaitsForPermissions() throws Exception {
		StubServer server = StartTest.serveVersion("1.0.0|0");
		// Drops requests left from an earlier activity so that only this one's fetches count.
		server.requests.clear();
		// 14 bytes; the last assertion checks that the file still has this length after the game
		// view shows.
		put(ext("res/cfg.zobj"), "version=1.0.0;".getBytes());
		long t0 = System.nanoTime();
		OlrpgActivity game = Robolectric.buildActivity(OlrpgActivity.class).setup().get();
		waitFor("the first picture", 10, () -> game.imgview.getDrawable() != null);
		assertEquals(R.drawable.bk1, picture(game));
		// Nine steps from bk1 reach bka, the last picture, where the right arrow turns off.
		for (int i = 0; i < 9; i++) {
			game.btnright.performClick();
		}
		assertEquals(R.drawable.bka, picture(game));
		assertFalse(game.btnright.isEnabled());
		game.btnleft.performClick();
		assertEquals(R.drawable.bk9, picture(game));
		assertTrue(game.btnleft.isEnabled() && game.btnright.isEnabled());

		assertEquals(2, shadowOf(game).getLastRequestedPermission().requestedPermissions.length);
		// Denying both keeps the welcome page up instead of reaching the game.
		game.onRequestPermissionsResult(100, OlrpgActivity.PERMISSIONS,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		waitFor("the timer's next picture", 15, () -> picture(game) == R.drawable.bka);
		// The automatic step must come no sooner than 9.9 s after the activity was built.
		assertTrue(System.nanoTime() - t0 >= 9900000000L);
		assertFalse(game.btnright.isEnabled());
		// Running the timer task on the last picture wraps round to bk1, which disables left and
		// enables right.
		game.timerTask.run();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bk1, picture(game));
		assertTrue(!game.btnleft.isEnabled() && game.btnright.isEnabled());
		// No version check runs while permissions are missing.
		assertFalse(server.requests.contains(VER));
		assertEquals(game.getString(R.string.welcome_tip), tip(game));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OlrpgActivity.PERMISSIONS);
		game.onRequestPermissionsResult(100, OlrpgActivity.PERMISSIONS, G);
		waitFor("the game view", 20, () -> game.findViewById(R.id.welcomeimgview) == null);
		// The arrows still accept clicks after the welcome page is gone.
		game.btnright.performClick();
		game.btnleft.performClick();
		assertTrue(server.requests.contains(VER));
		assertEquals(14, ext("res/cfg.zobj").length());
	}

	@Test
	public void updateContinuesTheDownloadAndReplacesResAndSplash() throws Exception {
		// The native engine library is read from the JVM's library path and packed into the
		// update, so loadPreferedSo has a copy to install.
		byte[] so = Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), "libolrpg.so"));
		byte[] res = zip("cfg.zobj", "version=1.0.1;\n", "zmso/libolrpg.so", so);
		byte[] splash = zip("V", "2", "a.png", png(6), "b.png", png(7));
		StubServer server = StartTest.serveVersion("1.0.1|" + md5(res));
		// Splash version 2 is offered while the device holds version 1 with old.png.
		put(new File(server.updateDir, "sinew9Ver.txt"), ("2|" + md5(splash)).getBytes());
		put(new File(server.updateDir, "splashimgs9_2.zip"), splash);
		// Half of the update is already on the device, so the download has to continue from that
		// offset.
		put(ext("res_1.0.1.9.zip"), Arrays.copyOf(res, res.length / 2));
		put(ext("res/cfg.zobj"), "version=1.0.0;".getBytes());
		put(ext("splash/V"), "1".getBytes());
		put(ext("splash/old.png"), png(5));
		OlrpgActivity game = granted();
		// Tip changes may come from other threads, so a copy-on-write list lets the later stream
		// read while appends go on.
		List<String> tips = new CopyOnWriteArrayList<String>();
		game.tip.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { tips.add(s.toString()); }
		});
		waitFor("the old splash picture", 10, () -> game.imgview.getDrawable() != null);
		// The old 5-pixel splash shows first, then the new 6- and 7-pixel pictures replace it.
		assertEquals(5, width(game));
		waitFor("the new splash pictures", 20, () -> width(game) > 5);
		game.btnright.performClick();
		// With two new pictures, one step reaches the last one.
		assertFalse(game.btnright.isEnabled());
		assertFalse(ext("splash/old.png").exists());

		// The rest of the update is published only now, so the download cannot finish before the
		// splash checks above.
		put(new File(server.updateDir, "res_1.0.1.9.zip"), res);
		waitFor("the game view", 30, () -> game.findViewById(R.id.welcomeimgview) == null);
		assertEquals("1.0.1", AEEResManager.getInstance(game).getCurrResVersion());
		assertTrue(tips.stream().anyMatch(t -> t.matches("正在下载更新...\\d+%")));
		// Both the partial zip and the unpacked folder are gone once the update is installed.
		assertFalse(ext("res_1.0.1.9.zip").exists() || ext("res_1.0.1").exists());
		AEESoLoader.loadPreferedSo(game);
		assertTrue(new File(game.getDir("libs", 0), "libolrpg.so").exists());
		// An empty config leaves no version to read, and loadPreferedSo must still return
		// normally.
		put(ext("res/cfg.zobj"), new byte[0]);
		assertNull(AEESoLoader.readSDResVersion());
		AEESoLoader.loadPreferedSo(game);
	}

	@Test
	public void wrongWholeFileIsFetchedAgainAndACorruptZipIsReported() throws Exception {
		// The first 100 bytes of a larger zip: not a readable archive, but its MD5 is the one
		// served.
		byte[] bad = Arrays.copyOf(zip("cfg.zobj", "version=1.0.1;\n", "data", new byte[4096]), 100);
		StubServer server = StartTest.serveVersion("1.0.1|" + md5(bad));
		put(new File(server.updateDir, "res_1.0.1.9.zip"), bad);
		// A local file of the right length but all zeros; its MD5 differs, so the whole file is
		// downloaded again.
		put(ext("res_1.0.1.9.zip"), new byte[bad.length]);
		OlrpgActivity game = granted();
		waitFor("the unzip error", 30, () -> tip(game).startsWith("异常,请退出重试!("));
		// A failed unzip leaves no res folder behind.
		assertFalse(ext("res").exists());
	}

	@Test
	public void anErrorAnswerToTheResumedDownloadIsNoFile() throws Exception {
		byte[] res = zip("cfg.zobj", "version=1.0.1;\n");
		StubServer server = StartTest.serveVersion("1.0.1|" + md5(res));
		put(new File(server.updateDir, "res_1.0.1.9.zip"), res);
		// The local copy is 10 bytes longer than the served file, so continuing the download from
		// its length gets an error answer.
		put(ext("res_1.0.1.9.zip"), Arrays.copyOf(res, res.length + 10));
		OlrpgActivity game = granted();
		// That answer counts as no file, and the tip shows a different error from the unzip
		// failure.
		waitFor("the download error", 40, () -> tip(game).equals("程序异常，请退出重试！"));
		assertFalse(ext("res").exists());
	}
}
