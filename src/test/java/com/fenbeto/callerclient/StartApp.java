/*
 * Drives WelcomeActivity through create, start, resume and visible. It then runs the main looper
 * every 50 ms until the activity finishes, a dialog waits for an answer, or 60 seconds pass. Each
 * new alert dialog and each status text change is printed. If a next activity was started, its
 * intent builds YijiaocheActivity, and the URL that its WebView loaded is printed.
 */
package com.fenbeto.callerclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README), not a test: starts the app as a launcher would against the
 * server that config.xml names, runs the main looper until the flow settles and prints what
 * a person would see. It does the host's part only, and never reaches exit().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Alert dialogs already printed, so each one is reported only once across the polls.
	 */
	private final List<Dialog> shownDialogs = new ArrayList<Dialog>();
	/**
	 * Set from the most recently reported alert: true while it shows and is not a progress dialog.
	 * This ends the wait loop.
	 */
	private boolean waiting;

	@Test
	public void start() throws Exception {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
		WelcomeActivity welcome = controller.get();
		System.out.println("WelcomeActivity started");
		reportDialogs();
		// The watcher is attached between create and start, so status changes made from start
		// onward are printed.
		TextView status = (TextView) welcome.findViewById(R.id.updateMsg);
		if (status != null) {
			status.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					reportDialogs();
					System.out.println("status: " + s);
				}
			});
		}
		controller.start().postCreate(null).resume().visible();
		long end = System.currentTimeMillis() + 60000;
		while (!welcome.isFinishing() && !waiting && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			reportDialogs();
			Thread.sleep(50);
		}
		// One more idle pass and report picks up work posted during the last loop iteration.
		ShadowLooper.idleMainLooper();
		reportDialogs();
		// Null when nothing was started; the message then tells a waiting dialog apart from a run
		// that did not settle in time.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		if (next == null) {
			System.out.println(waiting ? "waits for a person to answer the dialog" : "did not settle");
			return;
		}
		System.out.println("WelcomeActivity finished: " + welcome.isFinishing() + "; started " + next.getComponent().getClassName());
		YijiaocheActivity main = Robolectric.buildActivity(YijiaocheActivity.class, next).setup().get();
		// The WebView is taken as the first child of the content view.
		WebView page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("YijiaocheActivity loaded " + shadowOf(page).getLastLoadedUrl());
	}

	private void reportDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (shownDialogs.contains(dialog) || !(dialog instanceof AlertDialog)) continue;
			shownDialogs.add(dialog);
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + (message == null || message.length() == 0 ? "" : " / " + message));
			// only a progress dialog goes on by itself; any other waits for a person
			waiting = dialog.isShowing() && !(dialog instanceof ProgressDialog);
		}
	}
}
