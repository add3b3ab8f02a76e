/*
 * Runs a download ad click and a system-browser ad click against an in-process AdServer, printing
 * each step. The download click blocks on its confirm dialog, so it runs on a worker thread.
 * Meanwhile the test thread waits for the dialog, presses the positive button, waits for the click
 * to finish and then waits for the APK file. The browser click is not put on a worker, and its
 * started intent is read right after it returns.
 */
package com.qq.e.comm.plugin.i.applink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qq.e.comm.managers.GDTADManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import adserver.AdServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The example: mvn -q test -Dtest=ClickExample */
@RunWith(RobolectricTestRunner.class)
public class ClickExample {

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(0);
		Application app = RuntimeEnvironment.getApplication();
		GDTADManager.getInstance().initWith(app, "example-app");
		GDTADManager.getInstance().setSdkServer(server.url());
		// Makes an active Wi-Fi connection with subtype 0 for the click to see.
		Clicks.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0);
		ClickHelper.ClickListener listener = (url, params) -> System.out.println("click: " + url);

		System.out.println("== download ad");
		ClickHelper.AdParam game = Clicks.ad("adid", "ad-1", "packagename", "com.example.game",
				"productid", "p1", "clickurl", server.url() + "/click");
		ClickHelper.ClickOption confirm = new ClickHelper.ClickOption();
		// The example waits for a confirm dialog below, so confirmation is requested for this
		// click.
		confirm.confirmAlways = true;
		FutureTask<Void> click = Clicks.onWorker(() -> AppLinkMeta.handleDownloadClick(
				null, app, game, confirm, listener));
		AlertDialog dialog = Clicks.awaitDialog();
		System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> confirmed");
		Clicks.answer(dialog, AlertDialog.BUTTON_POSITIVE, click);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The download lands in the files dir, named after the ad's packagename plus .apk.
		File apk = new File(app.getFilesDir(), "com.example.game.apk");
		Clicks.await(apk::exists);
		// The server sends "apk of click " plus the path after "/download/", here "<clickid>.apk",
		// so the printed content names the click.
		System.out.println("downloaded " + apk + ": " + new String(Files.readAllBytes(apk.toPath())));
		System.out.println("installer: " + shadowOf(app).getNextStartedActivity());

		System.out.println("== browser ad");
		ClickHelper.ClickOption browser = new ClickHelper.ClickOption();
		browser.browserType = ClickHelper.BrowserType.SystemBrowser;
		AppLinkMeta.handleBrowserClick(null, app, Clicks.ad("adid", "ad-2",
				"clickurl", server.url() + "/click"), browser, listener);
		Intent intent = shadowOf(app).getNextStartedActivity();
		System.out.println("browser: " + intent.getAction() + " " + intent.getData());
		server.stop();
	}
}
