/*
 * Checks that the application object is CallerApplication and that launching WelcomeActivity shows
 * the update-check status text.
 */
package com.fenbeto.callerclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartShowsWelcomeScreenWithStatus() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CallerApplication);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs the tasks posted to the main thread, so the status is read after any task that sets
		// it.
		ShadowLooper.idleMainLooper();
		TextView status = (TextView) welcome.findViewById(R.id.updateMsg);
		assertEquals("正在检查更新...", status.getText().toString());
	}
}
