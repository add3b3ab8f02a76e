package com.qq.e.comm.plugin.i.applink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared by the tests and the example: ads, a device, and clicks run as the host runs them. */
final class Clicks {

	static final String DEMO_PACKAGE = "com.example.demoapp";

	/**
	 * Arguments alternate key and value; an odd count throws on the last key, none gives empty
	 * adData, and a repeated key keeps its last value.
	 */
	static ClickHelper.AdParam ad(String... keysAndValues) throws Exception {
		ClickHelper.AdParam adParam = new ClickHelper.AdParam();
		adParam.adData = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			adParam.adData.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return adParam;
	}

	static void setNetwork(Context context, int type, int subtype) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** An app whose MainActivity is its launcher and opens demoapp: links. */
	static void installDemoApp(Context context) throws Exception {
		ComponentName main = new ComponentName(DEMO_PACKAGE, DEMO_PACKAGE + ".MainActivity");
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.addActivityIfNotPresent(main);
		// CATEGORY_DEFAULT is required for an implicit VIEW intent started with startActivity to
		// match this filter.
		IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
		link.addCategory(Intent.CATEGORY_DEFAULT);
		link.addDataScheme("demoapp");
		packageManager.addIntentFilterForActivity(main, link);
		// The MAIN/LAUNCHER filter lets the package's launch intent be found.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(main, launcher);
	}

	/** Runs a click that blocks on its dialog off the main thread, as callers must. */
	static FutureTask<Void> onWorker(Runnable click) {
		// Exceptions thrown by the click are kept in the task until get() is called.
		FutureTask<Void> task = new FutureTask<Void>(click, null);
		new Thread(task).start();
		return task;
	}

	/** Runs the main looper until done, for ten seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test once the deadline passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Tasks the worker posts to the main looper, such as showing the dialog or a toast,
			// run only when this thread idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass runs tasks posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog awaitDialog() throws InterruptedException {
		// Requires isShowing, since the latest dialog could be one already dismissed.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses BUTTON_POSITIVE or BUTTON_NEGATIVE and waits for the click to finish. */
	static void answer(AlertDialog dialog, int button, FutureTask<Void> click) throws Exception {
		dialog.getButton(button).performClick();
		await(click::isDone);
		click.get();
	}
}
