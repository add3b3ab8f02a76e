/*
 * Checks how AppLinkMeta parses al:android meta tags, fetches them from the local AdServer within
 * a time limit, builds and starts app-link intents for the demo app, and sends a browser click
 * into DelegateActivity. setUp gives each test a fresh server and registers the demo app with
 * Robolectric's package manager, and tearDown stops that server.
 */
package com.qq.e.comm.plugin.i.applink;

import static com.qq.e.comm.plugin.i.applink.Clicks.DEMO_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.apps.DelegateActivity;

import adserver.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLinkMetaTest {

	private AdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url() reports the port it chose.
		server = new AdServer(0);
		app = RuntimeEnvironment.getApplication();
		GDTADManager.getInstance().initWith(app, "app-1");
		// Registers the demo package's MainActivity for demoapp: links and as a launcher, so the
		// intents below resolve to it.
		Clicks.installDemoApp(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static AppLinkMeta meta(String url, String pkg) throws Exception {
		return AppLinkMeta.parseAppLinkMeta("<html><head><meta property=\"al:android:url\" content=\""
				+ url + "\"></meta><meta property=\"al:android:package\" content=\"" + pkg
				+ "\"/></head><body><meta property=\"al:android:url\" content=\"x://body\"/></body></html>");
	}

	@Test
	public void parsesTargetFromHeadOnly() throws Exception {
		AppLinkMeta meta = meta("demoapp://open/item", DEMO_PACKAGE);
		assertEquals(DEMO_PACKAGE, meta.getPackageName());
		Intent intent = AppLinkMeta.buildAppLinkIntent(app, meta, "ad-1", "c-1");
		// The ad id and click id are appended to the target as the adid and clickid query
		// parameters.
		assertEquals("demoapp://open/item?adid=ad-1&clickid=c-1", intent.getDataString());
		// A page with a package tag but no url tag yields no meta.
		assertNull(AppLinkMeta.parseAppLinkMeta("<html><head><meta property=\"al:android:package\""
				+ " content=\"p\"/></head></html>"));
	}

	@Test
	public void fetchesTargetWithinTimeLimit() {
		Pair<Integer, AppLinkMeta> found = AppLinkMeta.fetchAppLinkMeta(
				server.url() + "/pages/applink.html", 4000L);
		assertEquals(200, (int) found.first);
		Intent intent = AppLinkMeta.buildAppLinkIntent(app, found.second, "ad-1", "c-1");
		// The component resolves to the demo app's MainActivity registered in setUp.
		assertEquals(DEMO_PACKAGE + ".MainActivity", intent.getComponent().getClassName());
		assertNull(AppLinkMeta.fetchAppLinkMeta(server.url() + "/pages/nolink.html", 4000L).second);
		// The server sleeps 2000 ms before answering, ten times the 200 ms limit, and the test
		// expects code -5004 with no meta.
		Pair<Integer, AppLinkMeta> late = AppLinkMeta.fetchAppLinkMeta(
				server.url() + "/pages/applink.html?delay=2000", 200L);
		assertEquals(-5004, (int) late.first);
		assertNull(late.second);
	}

	@Test
	public void opensAppLinkOfMatchingPackage() throws Exception {
		AppLinkMeta meta = meta("demoapp://open/item", DEMO_PACKAGE);
		meta.setTargetUrl("https://shop.example/item");
		assertTrue(AppLinkMeta.openAppLink(app, Clicks.ad("adid", "ad-1", "packagename", DEMO_PACKAGE),
				meta, "c-1"));
		// getNextStartedActivity removes the intent from the queue, so the final null check sees
		// only activities started after this one.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("demoapp://open/item?adid=ad-1&clickid=c-1", intent.getDataString());
		Bundle data = intent.getBundleExtra("al_applink_data");
		assertEquals("https://shop.example/item", data.getString("target_url"));
		assertEquals("GDT Union SDK 4.4", data.getString("user_agent"));
		assertEquals("1.0", data.getString("version"));
		assertEquals("ad-1", data.getBundle("ad").getString("adid"));
		assertEquals("c-1", data.getBundle("ad").getString("clickid"));

		// The ad names a different package from the meta, so nothing is opened.
		assertFalse(AppLinkMeta.openAppLink(app, Clicks.ad("packagename", "com.other"), meta, "c-1"));
		// An ad with no packagename, matched against a meta with an empty package and an other:
		// link, is refused as well.
		assertFalse(AppLinkMeta.openAppLink(app, Clicks.ad(), meta("other://x", ""), "c-1"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void innerBrowserLoadsClickUrl() throws Exception {
		AppLinkMeta.handleBrowserClick(null, app, Clicks.ad("clickurl", server.url() + "/click"),
				new ClickHelper.ClickOption(), (url, params) -> { });
		Intent intent = shadowOf(app).getNextStartedActivity();
		// setup() drives the activity through its lifecycle, after which the test expects a
		// WebView as the first child of the content view.
		DelegateActivity activity = Robolectric.buildActivity(DelegateActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// With a default ClickOption, the click url is loaded with acttype=0 appended.
		assertEquals(server.url() + "/click?acttype=0", shadowOf(webView).getLastLoadedUrl());
	}
}
