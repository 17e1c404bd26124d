/*
 * Tests the pay confirmation dialog in two ways: shown through AEEPayDialogHelper over a started
 * game activity, and built directly from code. Both tests feed the same two listeners, which
 * record "ok" or "cancel" in mClicks. The checks therefore compare the click order, the tip text,
 * and when the dialog opens and closes.
 */
package com.zm.aee;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zm.qyhjfkb.OlrpgActivity;
import com.zm.qyhjfkb.R;
import com.zm.qyhjfkb.StartTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class AEEPayDialogHelperTest {
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts with an empty
	 * list.
	 */
	private final List<String> mClicks = new ArrayList<String>();
	private final View.OnClickListener mOk = v -> mClicks.add("ok"), mCancel = v -> mClicks.add("cancel");

	/**
	 * Asserts that the newest dialog is showing, so a test fails at once if the helper did not
	 * show it.
	 */
	private AlertDialog show(Activity a, String tip) {
		AEEPayDialogHelper.showDialog(a, mOk, mCancel, tip);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void confirmDialogAsksAndCloses() throws Exception {
		StartTest.serveVersion("1.0.0|0");
		AEEView.screenView = null;
		OlrpgActivity game = StartTest.startGame();
		AlertDialog d = show(game, "支付 6 元？");
		assertEquals("支付 6 元？", ((TextView) d.findViewById(R.id.aee_paydialog_tip)).getText().toString());
		// A back press must leave the dialog open; only the helper's dismiss or the activity's
		// destroy closes it.
		d.onBackPressed();
		assertTrue(d.isShowing());
		d.findViewById(R.id.aee_paydialog_btn_on).performClick();
		d.findViewById(R.id.aee_paydialog_btn_cancel).performClick();
		assertEquals("[ok, cancel]", mClicks.toString());
		AEEPayDialogHelper.dismissDialog();
		assertFalse(d.isShowing());

		// An empty tip falls back to the paydialog_tip string resource.
		d = show(game, "");
		assertEquals(game.getString(R.string.paydialog_tip), ((TextView) d.findViewById(R.id.aee_paydialog_tip)).getText().toString());
		// Destroying the activity is expected to close a dialog that is still showing.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(game);
		assertFalse(d.isShowing());
	}

	@Test
	public void codeBuiltDialogCallsListeners() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AEEPayDialog p = new AEEPayDialog(a, null, "支付 6 元？", mOk, mCancel);
		// The dialog built in code has no layout ids, so its views are reached by child index 4
		// and numeric ids 4 and 3. Reordering children or ids in AEEPayDialog breaks these
		// lookups.
		p.getChildAt(4).performClick();
		p.findViewById(4).performClick();
		assertEquals("[ok, cancel]", mClicks.toString());
		assertEquals("支付 6 元？", ((TextView) p.findViewById(3)).getText().toString());
	}
}
