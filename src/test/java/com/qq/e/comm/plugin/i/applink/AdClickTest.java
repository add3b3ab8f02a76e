/*
 * End-to-end Robolectric tests of AppLinkMeta's click handling against a local AdServer, covering
 * browser clicks, app links, download clicks with confirmation, and the events and reports each
 * produces. setUp points GDTADManager's SDK server at the test server so clickstat and clickerror
 * POSTs land there, starts on Wi-Fi and installs a demo app. The listener and notifier record
 * click URLs and event types, and started activities are taken one at a time from the shadow
 * application.
 */
package com.qq.e.comm.plugin.i.applink;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.qq.e.comm.plugin.event.model.AdEventType.ADLeftApplication;
import static com.qq.e.comm.plugin.event.model.AdEventType.ADOpenOverlay;
import static com.qq.e.comm.plugin.i.applink.Clicks.DEMO_PACKAGE;
import static com.qq.e.comm.plugin.i.applink.Clicks.ad;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.apps.DelegateActivity;
import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.plugin.download.DownloadTask;
import com.qq.e.comm.plugin.event.AdEventNotifier;
import com.qq.e.comm.plugin.event.model.AdEventType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import adserver.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

	private AdServer server;
	private Application app;
	private String click;
	/**
	 * CopyOnWriteArrayList because clicks and events may be recorded on network or pool threads
	 * while the test thread reads the lists.
	 */
	private final List<String> clicks = new CopyOnWriteArrayList<String>();
	private final List<AdEventType> events = new CopyOnWriteArrayList<AdEventType>();
	private final ClickHelper.ClickListener listener = (url, params) -> clicks.add(url);
	private final AdEventNotifier notifier = event -> events.add(event.getType());
	private final ClickHelper.ClickOption option = new ClickHelper.ClickOption();

	@Before
	public void setUp() throws Exception {
		server = new AdServer(0);
		click = server.url() + "/click";
		app = RuntimeEnvironment.getApplication();
		GDTADManager.getInstance().initWith(app, "app-1");
		// Reports then go to the test server, where awaitReport matches them by method, path and
		// JSON body.
		GDTADManager.getInstance().setSdkServer(server.url());
		// Tests start on Wi-Fi, and downloadClickConfirmsThenDownloads switches to 2G to check the
		// dialog text.
		Clicks.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0);
		Clicks.installDemoApp(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call returns the next launch, or null
	 * when none is left, which assertNull(started()) relies on.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Reports are posted from worker threads, so the test waits until the server has seen the
	 * exact POST line instead of checking once.
	 */
	private void awaitReport(String report) throws InterruptedException {
		Clicks.await(() -> server.received("POST " + report));
	}

	@Test
	public void browserClickOpensAppLinkOrBrowser() throws Exception {
		option.browserType = ClickHelper.BrowserType.SystemBrowser;
		AppLinkMeta.handleBrowserClick(null, app, ad("clickurl", click), option, listener);
		Intent browser = started();
		// With no app link, a system-browser click views the click URL tagged acttype=0 in a new
		// task and reports exactly that URL to the listener.
		assertEquals(Intent.ACTION_VIEW + " " + click + "?acttype=0",
				browser.getAction() + " " + browser.getDataString());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(asList(browser.getDataString()), clicks);

		// An http applinkurl ends in the demo app's deep link tagged with the ad id and a click
		// id, after the click URL has been requested with acttype=1.
		AppLinkMeta.handleBrowserClick(null, app, ad("adid", "ad-1", "clickurl", click,
				"applinkurl", server.url() + "/pages/applink.html"), option, listener);
		assertTrue(started().getDataString().matches("demoapp://open/item\\?adid=ad-1&clickid=.+"));
		assertTrue(server.received("GET /click?acttype=1"));
		AppLinkMeta.handleBrowserClick(null, app, ad("clickurl", click, "applinkurl",
				"demoapp://open/item"), option, listener);
		assertTrue(started().getDataString().startsWith("demoapp://open/item?"));

		option.browserType = ClickHelper.BrowserType.InnerBrowser;
		// The inner browser shows the click in DelegateActivity instead of a system view intent.
		AppLinkMeta.handleBrowserClick(null, app, ad("clickurl", click), option, listener);
		assertEquals(DelegateActivity.class.getName(), started().getComponent().getClassName());
		// An ad without a clickurl starts nothing and reports click error 1.
		AppLinkMeta.handleBrowserClick(null, app, ad(), option, listener);
		awaitReport("/clickerror {\"code\":1}");
		assertNull(started());
	}

	@Test
	public void appLinkFailuresAreReported() throws Exception {
		option.browserType = ClickHelper.BrowserType.SystemBrowser;
		// The nolink page leads to click error 2 and a fallback to the click URL with acttype=0 in
		// the browser.
		AppLinkMeta.handleBrowserClick(null, app, ad("clickurl", click,
				"applinkurl", server.url() + "/pages/nolink.html"), option, listener);
		awaitReport("/clickerror {\"code\":2}");
		assertEquals(click + "?acttype=0", started().getDataString());
		// a click answer without a click id
		AppLinkMeta.handleBrowserClick(null, app, ad("clickurl", server.url() + "/productdetail?productid=p1",
				"applinkurl", server.url() + "/pages/applink.html"), option, listener);
		awaitReport("/clickerror {\"code\":4}");
	}

	@Test
	public void browserClickFiresEvents() throws Exception {
		// Without an app link, only ADOpenOverlay fires.
		AppLinkMeta.handleBrowserClickWithCallback(notifier, app, ad("clickurl", click), option, listener);
		assertEquals(asList(ADOpenOverlay), events);
		events.clear();
		// With an app link, ADLeftApplication fires before ADOpenOverlay.
		AppLinkMeta.handleBrowserClickWithCallback(notifier, app, ad("clickurl", click,
				"applinkurl", "demoapp://open/item"), option, listener);
		assertEquals(asList(ADLeftApplication, ADOpenOverlay), events);
	}

	@Test
	public void downloadClickConfirmsThenDownloads() throws Exception {
		// On 2G with confirmAlways the click waits for a dialog, so it runs on a worker while the
		// test thread finds the dialog and answers it.
		Clicks.setNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		option.confirmAlways = true;
		ClickHelper.AdParam game = ad("packagename", "com.example.game", "productid", "p1", "clickurl", click);
		FutureTask<Void> task = Clicks.onWorker(() -> AppLinkMeta.handleDownloadClick(null, app, game, option, listener));
		AlertDialog dialog = Clicks.awaitDialog();
		// The confirm message names the 2G network that DeviceStatus reported.
		assertEquals("当前为2G网络，开始下载应用？", shadowOf(dialog).getMessage());
		Clicks.answer(dialog, BUTTON_POSITIVE, task);
		// Accepting shows a start-download toast naming the app, reports clickstat code 0 and,
		// once the APK is fetched from the test server, launches the installer on the file in
		// filesDir.
		assertEquals("开始下载Star Garden", ShadowToast.getTextOfLatestToast());
		awaitReport("/clickstat {\"code\":0}");
		Clicks.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		File apk = new File(app.getFilesDir(), "com.example.game.apk");
		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW + " " + apk.getPath(), installer.getAction() + " " + installer.getData().getPath());
		// The saved bytes start with the server's prefix, which shows the file came from the
		// click's download.
		assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("apk of click "));

		// A second click finds the file already downloaded, so the dialog asks to install instead.
		task = Clicks.onWorker(() -> AppLinkMeta.handleDownloadClick(null, app, game, option, listener));
		dialog = Clicks.awaitDialog();
		assertEquals("开始安装应用?", shadowOf(dialog).getMessage());
		// Cleared so that the assertNull below sees only toasts from this click; declining reports
		// code 4 and shows none.
		ShadowToast.reset();
		Clicks.answer(dialog, BUTTON_NEGATIVE, task);
		awaitReport("/clickstat {\"code\":4}");
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadClickByAppStatus() throws Exception {
		// An unknown product gets clickstat code 16 and a network-error toast.
		AppLinkMeta.handleDownloadClick(null, app, ad("packagename", "com.example.other",
				"productid", "unknown", "clickurl", click), option, listener);
		awaitReport("/clickstat {\"code\":16}");
		assertEquals("网络异常，稍后重试", ShadowToast.getTextOfLatestToast());

		// An installed package is opened directly and reports code 1.
		AppLinkMeta.handleDownloadClick(null, app, ad("packagename", DEMO_PACKAGE, "clickurl", click),
				option, listener);
		assertEquals(DEMO_PACKAGE, started().getComponent().getPackageName());
		awaitReport("/clickstat {\"code\":1}");

		// The delayed download keeps com.example.slow in DownloadManager's in-progress set, so a
		// click on it reports code 2 and a please-wait toast.
		DownloadTask slow = new DownloadTask();
		slow.setPackageName("com.example.slow");
		slow.setDownloadUrl(server.url() + "/download/slow?delay=2000");
		DownloadManager.addTask(slow);
		AppLinkMeta.handleDownloadClick(null, app, ad("packagename", "com.example.slow"), option, listener);
		awaitReport("/clickstat {\"code\":2}");
		assertEquals("正在努力下载，请耐心等待", ShadowToast.getTextOfLatestToast());

		// An ad with no package name reports click error 6.
		AppLinkMeta.handleDownloadClick(null, app, ad(), option, listener);
		awaitReport("/clickerror {\"code\":6}");
	}

	@Test
	public void downloadClickFiresEvents() throws Exception {
		option.confirmAlways = true;
		ClickHelper.AdParam game = ad("packagename", "com.example.game", "productid", "p1", "clickurl", click);
		FutureTask<Void> task = Clicks.onWorker(() -> AppLinkMeta.handleDownloadClickWithCallback(notifier,
				app, game, option, listener));
		AlertDialog dialog = Clicks.awaitDialog();
		// The overlay event fires before the confirm dialog is answered.
		assertEquals(asList(ADOpenOverlay), events);
		Clicks.answer(dialog, BUTTON_POSITIVE, task);
		awaitReport("/clickstat {\"code\":0}");
		events.clear();
		AppLinkMeta.handleDownloadClickWithCallback(notifier, app, ad("packagename", DEMO_PACKAGE,
				"clickurl", click), option, listener);
		// For an installed app, ADOpenOverlay fires before ADLeftApplication.
		assertEquals(asList(ADOpenOverlay, ADLeftApplication), events);
	}
}
