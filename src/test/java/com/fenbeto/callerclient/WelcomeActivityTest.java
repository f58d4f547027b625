/*
 * Runs WelcomeActivity against StandInServer and checks each start path. These are: no network, an
 * unreachable server, a newer installer, the back key during its download, newer bundled or served
 * web resources, a failed web download, an old package prompting removal, and nothing to update.
 * setUp clears the offline cache and tearDown stops the server, so each test sees only its own
 * files and state. idleUntil runs the main looper while the background checks finish.
 */
package com.fenbeto.callerclient;

import static com.fenbeto.callerclient.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Button;

import com.fenbeto.callerclient.utils.AudioUtils;
import com.fenbeto.callerclient.utils.OfflineUtils;
import com.fenbeto.callerclient.utils.VersionUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		FileUtils.deleteDirectory(new File(OfflineUtils.getCachePath(app)));
	}

	@After
	public void tearDown() {
		// Tests that made no server leave this null; closing the server frees the fixed port for
		// the next test.
		if (server != null) server.close();
	}

	private WelcomeActivity start() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static AlertDialog alertWithTitle(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert is examined, so this returns null once a newer alert with another
		// title has appeared.
		return dialog != null && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
	}

	/** AlertDialog hands a button's click to its listener through the main looper. */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Intent mainPageStarted(WelcomeActivity welcome) {
		// Consumes the started intent; if none was started, next is null and the following line
		// throws.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(YijiaocheActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private String cached(String path) throws Exception {
		return FileUtils.readFileToString(new File(OfflineUtils.getCachePath(app) + path), StandardCharsets.UTF_8);
	}

	@Test
	public void noNetworkAsksToOpenSettings() {
		// A null active network is how the shadow reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		AlertDialog dialog = alertWithTitle("提示");
		assertEquals("当前网络未连接，进入网络设置？", shadowOf(dialog).getMessage().toString());
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void unreachableServerShowsNetworkAlert() throws Exception {
		start();
		// No server was made, so the version request cannot connect.
		idleUntil(() -> alertWithTitle("网络异常") != null);
		assertEquals("未能连接到服务器，请稍后再试。", shadowOf(alertWithTitle("网络异常")).getMessage().toString());
	}

	@Test
	public void newerApkIsDownloadedAndInstalled() throws Exception {
		// The server offers apk version 2 with web version 1, and the test expects an installer
		// update prompt followed by a download of these bytes.
		server = new StandInServer().version(2, 1).file("/apk/new.apk", "apk bytes");
		WelcomeActivity welcome = start();
		idleUntil(() -> alertWithTitle("更新提示") != null);
		click(alertWithTitle("更新提示"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("软件更新", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// The install intent is started for a result, so it is found among the for-result intents.
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);

		Intent install = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file name comes from the server's version: 2 gives callerclient-2.apk in the send
		// audio directory.
		File apk = new File(AudioUtils.getSendPath() + "callerclient-2.apk");
		assertEquals("file://" + apk, install.getData().toString());
		assertEquals("apk bytes", FileUtils.readFileToString(apk, StandardCharsets.UTF_8));
	}

	@Test
	public void backKeyDuringDownloadAsksToStop() throws Exception {
		// sending opens once the first 2048 of the 4096 bytes are out, and release holds back the
		// rest. This keeps the download in progress when back is pressed.
		final CountDownLatch sending = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		server = new StandInServer().version(2, 1);
		server.http.createContext("/apk/new.apk", (HttpExchange exchange) -> {
			exchange.sendResponseHeaders(200, 4096);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[2048]);
			out.flush();
			sending.countDown();
			try {
				release.await();
				out.write(new byte[2048]);
			} catch (Exception e) {
			}
			out.close();
		});
		WelcomeActivity welcome = start();
		idleUntil(() -> alertWithTitle("更新提示") != null);
		click(alertWithTitle("更新提示"), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		sending.await();

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back on the progress dialog opens a stop dialog instead of cancelling. btnRight resumes
		// the wait, and btnLeft stops the download.
		progress.dispatchKeyEvent(back);
		Dialog stop = ShadowDialog.getLatestDialog();
		assertTrue(stop.isShowing());
		Button keepOn = (Button) stop.findViewById(R.id.btnRight);
		assertEquals("继续下载", keepOn.getText().toString());
		keepOn.performClick();
		assertFalse(stop.isShowing());
		assertTrue(progress.isShowing());

		progress.dispatchKeyEvent(back);
		Button stopButton = (Button) stop.findViewById(R.id.btnLeft);
		assertEquals("停止下载", stopButton.getText().toString());
		stopButton.performClick();
		assertFalse(progress.isShowing());
		// The rest of the body is released after stopping. This checks that a download which still
		// completes does not start the installer.
		release.countDown();
		// Fifty idle passes of 10 ms give any late install intent time to appear.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNull(shadowOf(welcome).getNextStartedActivityForResult());
	}

	@Test
	public void newerBundledWebIsCopiedToCache() throws Exception {
		// The server's web version 1 leads to the bundled assets being copied rather than
		// downloaded, and the saved local version becomes 1.
		server = new StandInServer().version(1, 1);
		WelcomeActivity welcome = start();
		idleUntil(() -> welcome.isFinishing());
		mainPageStarted(welcome);
		// The cached login.html must match the bundled asset exactly.
		assertEquals(IOUtils.toString(app.getAssets().open("www/login.html"), StandardCharsets.UTF_8), cached("/login.html"));
		assertTrue(new File(OfflineUtils.getCachePath(app) + "/choose.html").exists());
		assertEquals(1, VersionUtils.getWebLocalVersion(app));
	}

	@Test
	public void newerServerWebIsDownloadedToCache() throws Exception {
		// The served login.html has a CRLF and a bare content type. The cached copy is expected
		// with LF line ends, a trailing newline and ;charset=utf-8 added.
		server = new StandInServer().version(1, 2, "/login.html", "/choose.html")
				.file("/login.html", "<meta content=\"text/html\">\r\n<p>web 2</p>")
				.file("/choose.html", "<p>choose 2</p>");
		VersionUtils.saveWebVersion(app, 1);
		// The gate holds every reply, so the activity starts before any response arrives;
		// countDown then releases them all.
		server.gate = new CountDownLatch(1);
		WelcomeActivity welcome = start();
		server.gate.countDown();
		Thread.sleep(300); // the main thread is busy: the progress dialog is made late
		idleUntil(() -> welcome.isFinishing());
		mainPageStarted(welcome);
		assertEquals("<meta content=\"text/html;charset=utf-8\">\n<p>web 2</p>\n", cached("/login.html"));
		assertEquals("<p>choose 2</p>\n", cached("/choose.html"));
		assertEquals(2, VersionUtils.getWebLocalVersion(app));
		ProgressDialog progress = null;
		// The last progress dialog shown is the one checked for the update title.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
		assertEquals("正在更新...", shadowOf(progress).getTitle().toString());
	}

	@Test
	public void failedWebDownloadIsNotRecorded() throws Exception {
		// /missing.html is not served, so the batch fails with a 404 after login.html.
		server = new StandInServer().version(1, 2, "/login.html", "/missing.html").file("/login.html", "web 2");
		VersionUtils.saveWebVersion(app, 1);
		WelcomeActivity welcome = start();
		idleUntil(() -> alertWithTitle("网络异常") != null);
		assertEquals("更新失败", shadowOf(alertWithTitle("网络异常")).getMessage().toString());
		// The saved web version stays 1 and the activity does not move on.
		assertEquals(1, VersionUtils.getWebLocalVersion(app));
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void oldAppInstalledPromptsUninstall() throws Exception {
		PackageInfo old = new PackageInfo();
		// Installing this package name into the shadow package manager makes the start flow ask to
		// remove it.
		old.packageName = "com.yijiaoche.www21";
		shadowOf(app.getPackageManager()).installPackage(old);
		server = new StandInServer().version(1, 1);
		VersionUtils.saveWebVersion(app, 1);

		WelcomeActivity confirmed = start();
		idleUntil(() -> alertWithTitle("提示") != null);
		click(alertWithTitle("提示"), DialogInterface.BUTTON_POSITIVE);
		Intent delete = shadowOf(confirmed).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.yijiaoche.www21", delete.getDataString());
		// Returning the delete activity's result with code 0 lets the flow go on to the main page.
		shadowOf(confirmed).receiveResult(delete, 0, null);
		mainPageStarted(confirmed);

		// Clears the first run's dialogs, so alertWithTitle sees only the second activity's
		// prompt.
		ShadowAlertDialog.reset();
		WelcomeActivity cancelled = start();
		idleUntil(() -> alertWithTitle("提示") != null);
		// Declining skips the removal: the main page still starts and the activity finishes.
		click(alertWithTitle("提示"), DialogInterface.BUTTON_NEGATIVE);
		mainPageStarted(cancelled);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void upToDateGoesStraightToMainPage() throws Exception {
		// The same web version is saved and served, so nothing is copied or downloaded, and
		// login.html stays absent from the cleared cache.
		server = new StandInServer().version(1, 1);
		VersionUtils.saveWebVersion(app, 1);
		WelcomeActivity welcome = start();
		idleUntil(() -> welcome.isFinishing());
		mainPageStarted(welcome);
		assertFalse(new File(OfflineUtils.getCachePath(app) + "/login.html").exists());
	}
}
