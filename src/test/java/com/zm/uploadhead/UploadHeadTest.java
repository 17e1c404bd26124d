/*
 * Tests the head-picture flow. A call to AEEUploadHeadHelper starts AEEUploadHead, which picks or
 * shoots a picture, asks for a square crop, saves the result and reports to the engine. Each
 * step's result is injected with receiveResult, and the engine's messages are read back from the
 * "aee" log. The Media provider answers calls on the "media" authority with a file URI for the
 * path it is given. Every open waits 2 s of wall-clock time first, which makes these tests slow.
 */
package com.zm.uploadhead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import com.zm.aee.AEEJNIBridge;
import com.zm.qyhjfkb.StartTest;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UploadHeadTest {
	private Activity game;

	private List<String> engine() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("aee")) {
			// "engine sendMessage " is 19 characters, so only the message's own fields are kept,
			// such as "29 1 <path>".
			if (i.msg.startsWith("engine sendMessage ")) out.add(i.msg.substring(19));
		}
		return out;
	}

	/** Waits out the 2 s guard (wall clock), makes the call, and opens the picture step it starts. */
	private AEEUploadHead open(Runnable call) {
		try { Thread.sleep(2000); } catch (InterruptedException e) { }
		while (shadowOf(game).getNextStartedActivity() != null);
		call.run();
		// The helper's work runs on the main thread, so the looper is idled before looking for the
		// intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(game).getNextStartedActivity();
		assertEquals(AEEUploadHead.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(AEEUploadHead.class, i).setup().get();
	}

	/** The game, and a media scanner that keeps file URIs. */
	private void start() throws Exception {
		StartTest.serveVersion("1.0.0|0");
		game = StartTest.startGame();
		AEEJNIBridge.setAppContext(game); // the game of an earlier test may still be the engine's context
		// Registered under the "media" authority so the activity's calls there reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	public static class Media extends ContentProvider {
		/**
		 * Ignores method and extras and returns the arg path as a file Uri under EXTRA_STREAM; the
		 * other methods return empty values.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Intent cropped(int size) {
		// A crop result carrying its square bitmap in the "data" extra.
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void headPictureFromGalleryAndCamera() throws Exception {
		start();
		File dir = Files.createTempDirectory("head").toFile();
		ShadowLog.reset();
		// Mode 2 picks from the gallery. The folder is given with a trailing slash here and
		// without one below, and both save into dir.
		AEEUploadHead head = open(() -> AEEUploadHeadHelper.takehead(dir + "/", "me.png", 2, 48, 48));
		IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri chosen = Uri.parse("content://media/external/images/media/5");
		shadowOf(head).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		IntentForResult crop = shadowOf(head).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(chosen, crop.intent.getData());
		// A 1:1 crop with a 48 by 48 output, as requested.
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
		assertEquals(48, crop.intent.getIntExtra("outputX", 0));
		assertEquals(48, crop.intent.getIntExtra("outputY", 0));
		// The cropper returns 100 px, more than was asked for.
		shadowOf(head).receiveResult(crop.intent, Activity.RESULT_OK, cropped(100));
		File saved = new File(dir, "me.png");
		assertEquals(Arrays.asList("29 1 " + saved), engine());
		assertTrue(head.isFinishing());
		// 0x89 is the first byte of a PNG file, and the picture is scaled down to 48 by 48.
		assertEquals((byte) 0x89, Files.readAllBytes(saved.toPath())[0]);
		Bitmap b = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(48, b.getWidth());
		assertEquals(48, b.getHeight());

		ShadowLog.reset();
		// Mode 1 uses the camera, which writes its shot to a file in the target folder.
		head = open(() -> AEEUploadHeadHelper.takeheadex(dir.getPath(), "me.jpg", 1, 64, 64));
		IntentForResult shoot = shadowOf(head).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		File capture = new File(((Uri) shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(dir, capture.getParentFile());
		// Writes a one-byte file where the camera would save its shot.
		Files.write(capture.toPath(), new byte[] {1});
		while (shadowOf(game).getNextStartedActivity() != null);
		// A second request while the first is still open starts no activity.
		AEEUploadHeadHelper.takehead(dir.getPath(), "other.png", 2, 48, 48);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game).getNextStartedActivity());
		// The camera returns no data, so the crop is asked for the capture file itself.
		shadowOf(head).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		crop = shadowOf(head).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(capture), crop.intent.getData());
		shadowOf(head).receiveResult(crop.intent, Activity.RESULT_OK, cropped(32));
		saved = new File(dir, "me.jpg");
		// The capture file is deleted once the picture is saved.
		assertFalse(capture.exists());
		// 0xff is the first byte of a JPEG file, and the 32 px crop is not enlarged to the
		// requested 64.
		assertEquals((byte) 0xff, Files.readAllBytes(saved.toPath())[0]);
		assertEquals(32, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals(2, engine().size());
		assertEquals("29 1 " + saved, engine().get(0));
		// takeheadex sends a second message whose text from the sixth character on is JSON; its
		// ret and imagepath are joined back onto the "27 3 " prefix for one comparison.
		org.json.JSONObject sent = new org.json.JSONObject(engine().get(1).substring(5));
		assertEquals("27 3 1 " + saved, engine().get(1).substring(0, 5) + sent.get("ret") + " " + sent.get("imagepath"));
	}

	@Test
	public void cancellingAnyStepTellsTheEngine() throws Exception {
		start();
		String dir = Files.createTempDirectory("head").toString();
		ShadowLog.reset();
		AEEUploadHead head = open(() -> AEEUploadHeadHelper.takehead(dir, "a.png", 2, 48, 48));
		// Cancelling the pick reports "29 -1 null" and closes the activity.
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(head.isFinishing());
		head = open(() -> AEEUploadHeadHelper.takeheadex(dir, "a.png", 2, 48, 48));
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
		// Cancelling the crop after takeheadex reports -1 twice: first as 29, then as 27 with ret
		// -1.
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		head = open(() -> AEEUploadHeadHelper.takehead(dir, "a.png", 2, 48, 48));
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
		// A crop result without a bitmap counts as a cancel, and nothing is saved.
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(head.isFinishing());
		assertEquals(Arrays.asList("29 -1 null", "29 -1 null", "27 3 {\"ret\":-1}", "29 -1 null"), engine());
		assertFalse(new File(dir, "a.png").exists());
	}
}
