/*
 * Holds the helpers the other game tests share, plus one test that walks the whole start. waitFor
 * pumps the main looper while background work runs. serveVersion gives each test a fresh update
 * folder with the chosen version answer. startGame grants permissions and waits for the engine
 * view. The test follows the intents from one activity to the next, building each activity from
 * the intent the previous one started, and prints each screen with show.
 */
package com.zm.qyhjfkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zm.aee.AEEView;
import com.zm.aee.UnzipLibraryActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The app's start, as a user sees it: launcher, main menu, welcome page, permissions, the update
 * check against the stand-in server, the built-in resource pack, SDK init and the engine view.
 * README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Runs the main looper until the check holds, or fails after the given seconds. */
	public static void waitFor(String what, int seconds, java.util.function.BooleanSupplier check) throws Exception {
		// The long literal widens seconds before multiplying, so 60 s gives 60 000 000 000 ns
		// without int overflow.
		long end = System.nanoTime() + seconds * 1000000000L;
		// Checked first, so a condition that already holds returns at once without idling.
		while (!check.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			// Runs tasks queued on the main thread, including ones posted there by background
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			// Gives background threads time to make progress between polls.
			Thread.sleep(20);
		}
	}

	/** Serves new<channel>Ver.txt with the given answer from a fresh update folder. */
	public static StubServer serveVersion(String answer) throws Exception {
		StubServer server = StubServer.start();
		// A new temp folder per call, so files from an earlier test are never served.
		server.updateDir = Files.createTempDirectory("update").toFile();
		try (FileWriter w = new FileWriter(new File(server.updateDir, "new9Ver.txt"))) {
			w.write(answer);
		}
		return server;
	}

	/** Opens the game activity, grants its permissions and waits until the engine view shows. */
	public static OlrpgActivity startGame() throws Exception {
		// A view left from an earlier test would otherwise satisfy the wait below at once.
		AEEView.screenView = null;
		OlrpgActivity game = Robolectric.buildActivity(OlrpgActivity.class).setup().get();
		// Granted in the shadow first, so later checkSelfPermission calls agree with the results
		// passed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(OlrpgActivity.PERMISSIONS);
		// 100 is the request code the permissions helper checks; a result with any other code is
		// ignored.
		game.onRequestPermissionsResult(100, OlrpgActivity.PERMISSIONS,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// The view must be attached to a parent, not just created.
		waitFor("the engine view", 60, () -> AEEView.screenView != null && AEEView.screenView.getParent() != null);
		return game;
	}

	private static void show(String screen) {
		System.out.println("[start] " + screen);
	}

	@Test
	public void launcherReachesTheGameView() throws Exception {
		StubServer server = serveVersion("1.0.0|0");
		AEEView.screenView = null;

		Activity launcher = Robolectric.buildActivity(UnzipLibraryActivity.class).setup().get();
		show("launcher " + launcher.getClass().getSimpleName());
		// The launcher starts the menu asynchronously, so the test waits for the intent.
		waitFor("the main menu intent", 10, () -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent toMenu = shadowOf(launcher).getNextStartedActivity();
		assertEquals(OlRpgMainmenuActivity.class.getName(), toMenu.getComponent().getClassName());

		OlRpgMainmenuActivity menu = Robolectric.buildActivity(OlRpgMainmenuActivity.class, toMenu).setup().get();
		show("main menu of " + menu.getTitle() + ": " + ((android.widget.Button) menu.findViewById(R.id.start_game)).getText()
				+ " / " + ((android.widget.Button) menu.findViewById(R.id.exit_game)).getText());
		menu.findViewById(R.id.start_game).performClick();
		Intent toGame = shadowOf(menu).getNextStartedActivity();
		assertEquals(OlrpgActivity.class.getName(), toGame.getComponent().getClassName());
		// Starting the game also finishes the menu.
		assertTrue(menu.isFinishing());

		OlrpgActivity game = Robolectric.buildActivity(OlrpgActivity.class, toGame).setup().get();
		waitFor("the first splash picture", 10,
				() -> ((android.widget.ImageView) game.findViewById(R.id.welcomeimgview)).getDrawable() != null);
		// At the first picture only the right arrow is enabled.
		assertTrue(game.findViewById(R.id.toright).isEnabled());
		assertTrue(!game.findViewById(R.id.toleft).isEnabled());
		assertEquals(View.VISIBLE, game.findViewById(R.id.progressbar).getVisibility());
		show("welcome page: splash picture, arrows, tip and progress bar");

		String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
		// The storage permission is the first one asked for.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		show("asks for " + String.join(", ", asked) + "; the user grants them");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// Passes back the request code the activity actually sent rather than a fixed number.
		game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		waitFor("the engine view", 60, () -> AEEView.screenView != null && AEEView.screenView.getParent() != null);
		// The version file was fetched once permissions were granted.
		assertTrue(server.requests.contains("res-host.example /qyhjfkb/update/new9Ver.txt"));
		File cfg = new File(Environment.getExternalStorageDirectory(), "zmaee/data/qyhjfkb/res/cfg.zobj");
		// The served version equals the built-in 1.0.0, so the config on the device is the
		// built-in pack's.
		assertEquals("version=1.0.0;", Files.readAllLines(cfg.toPath()).get(0));
		show("built-in resource pack unzipped into " + cfg.getParent());
		ViewGroup content = game.findViewById(android.R.id.content);
		// The engine view is the first child of the layout inside android.R.id.content.
		show("game view of " + game.getAppName() + ": " + ((ViewGroup) content.getChildAt(0)).getChildAt(0).getClass().getSimpleName());

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aee")) {
			if (item.msg.startsWith("engine ")) {
				show("engine log: " + item.msg);
			}
		}
		assertNotNull(game.getMessageHandler());
		Log.i("aee", "start done");
	}
}
