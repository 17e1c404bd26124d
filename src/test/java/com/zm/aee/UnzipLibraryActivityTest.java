/*
 * Robolectric test of the launch activity across two launches. On the first launch it shows a
 * view, copies the native library from the test resources into the app's files directory, and then
 * starts the main menu. On a later launch it shows nothing, starts the main menu at once and
 * finishes itself.
 */
package com.zm.aee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.zm.qyhjfkb.OlRpgMainmenuActivity;
import com.zm.qyhjfkb.StartTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipLibraryActivityTest {
	/**
	 * Counts the child views under the content root. 1 means the activity set a layout and 0 means
	 * it set none.
	 */
	private static int shown(Activity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount();
	}

	@Test
	public void firstLaunchCopiesTheLibraryThenLaterLaunchesGoStraightOn() throws Exception {
		Activity first = Robolectric.buildActivity(UnzipLibraryActivity.class).setup().get();
		assertEquals(1, shown(first));
		// The main menu is not yet requested when setup() returns, so this polls until the
		// activity has asked to start another one.
		StartTest.waitFor("the main menu", 10, () -> shadowOf(first).peekNextStartedActivity() != null);
		assertEquals(OlRpgMainmenuActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		File lib = new File(first.getFilesDir(), "libqyhjfkb.so");
		assertArrayEquals(Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/lib/armeabi/libqyhjfkb.so")),
				Files.readAllBytes(lib.toPath()));

		// This second launch finds the library already in the files directory, which selects the
		// skip path.
		Activity later = Robolectric.buildActivity(UnzipLibraryActivity.class).setup().get();
		assertEquals(0, shown(later));
		assertEquals(OlRpgMainmenuActivity.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		assertEquals(true, later.isFinishing());
	}
}
