/*
 * Robolectric tests that build a SimpleAlertDialog through its chained setters, show it, then
 * fetch the Dialog Robolectric recorded as latest to check which views are visible, what text they
 * hold, and how button clicks, back presses and the cancel listener behave. Listeners write their
 * names into the shared clicks list, so each test ends by comparing the order of those names.
 */
package com.fenbeto.callerclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.fenbeto.callerclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SimpleAlertDialogTest {

	/**
	 * JUnit creates a new test instance per test method, so this list always starts empty and only
	 * holds one test's events, in order.
	 */
	private final List<String> clicks = new ArrayList<String>();

	private View.OnClickListener record(final String name) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				clicks.add(name);
			}
		};
	}

	private static int visibility(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	@Test
	public void showsOnlyWhatItsSettersAskFor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The empty title is what the test expects to hide the title view, as checked below.
		SimpleAlertDialog alert = new SimpleAlertDialog(activity).setTitle("").setMessage("确认要停止下载么?");
		alert.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, visibility(dialog, R.id.title));
		assertEquals("确认要停止下载么?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.l2, R.id.btnLeft, R.id.btnRight, R.id.input}) {
			assertEquals(View.GONE, visibility(dialog, id));
		}

		// Setters called after show still change the live dialog. btn1, passed false, is expected
		// to keep it open when clicked, while btn4 is expected to close it.
		alert.setButton1("留下", false, record("1")).setButton4("离开", record("4"));
		assertEquals("留下", ((TextView) dialog.findViewById(R.id.btn1)).getText().toString());
		assertEquals(View.VISIBLE, visibility(dialog, R.id.l2));
		dialog.findViewById(R.id.btn1).performClick();
		assertTrue(alert.isShowing());
		dialog.findViewById(R.id.btn4).performClick();
		assertFalse(alert.isShowing());
		assertEquals("[1, 4]", clicks.toString());
	}

	@Test
	public void inputAndCancelling() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SimpleAlertDialog alert = new SimpleAlertDialog(activity).showInput().setInputValue("13800000000")
				.setCancelable(false).setOnCancelListener(dialog -> clicks.add("cancel"));
		alert.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, visibility(dialog, R.id.input));
		assertEquals("13800000000", alert.getInputValue());
		// With cancelable false, the back press must leave the dialog showing.
		dialog.onBackPressed();
		assertTrue(alert.isShowing());
		alert.setCancelable(true);
		dialog.onBackPressed();
		assertFalse(alert.isShowing());
		// Dialog sends its cancel event as a posted message, so the looper is run before the
		// listener's entry is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("[cancel]", clicks.toString());
	}
}
