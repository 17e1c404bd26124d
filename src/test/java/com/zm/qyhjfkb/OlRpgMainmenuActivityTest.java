/*
 * Checks the main menu's button sizes and margins on a 400 by 800 dp screen, and checks that both
 * the exit button and the Back key finish the menu.
 */
package com.zm.qyhjfkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OlRpgMainmenuActivityTest {
	@Test
	public void buttonsFitTheScreenAndExitOrBackCloseTheMenu() {
		RuntimeEnvironment.setQualifiers("w400dp-h800dp");
		OlRpgMainmenuActivity menu = Robolectric.buildActivity(OlRpgMainmenuActivity.class).setup().get();
		LinearLayout.LayoutParams start = (LinearLayout.LayoutParams) menu.findViewById(R.id.start_game).getLayoutParams();
		LinearLayout.LayoutParams exit = (LinearLayout.LayoutParams) menu.findViewById(R.id.exit_game).getLayoutParams();
		// Sizes are in pixels; 115 is (400 − 170) / 2, which centres the start button across the
		// width.
		assertEquals(170, start.width);
		assertEquals(150, start.height);
		assertEquals(115, start.leftMargin);
		assertEquals(385, start.topMargin);
		assertEquals(170, exit.width);
		assertEquals(80, exit.topMargin);
		menu.findViewById(R.id.exit_game).performClick();
		assertTrue(menu.isFinishing());

		OlRpgMainmenuActivity other = Robolectric.buildActivity(OlRpgMainmenuActivity.class).setup().get();
		// onKeyDown returning true means the menu handles Back itself rather than passing it on.
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(other.isFinishing());
	}
}
