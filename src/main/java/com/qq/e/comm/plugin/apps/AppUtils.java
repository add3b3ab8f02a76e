/*
 * Helpers for leaving the ad for another app: they rewrite query parameters, check that a view
 * intent resolves, build launch or deep-link intents and test status codes against
 * DownloadManager's constants. openApp ties them together. It checks that the app-link URL
 * resolves, tags it with the ad and click ids, and starts it in a new task, reporting success as a
 * boolean.
 */
package com.qq.e.comm.plugin.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.StringUtil;

public class AppUtils {

	public static String buildAppLinkUrl(String url, String adid, String clickId) {
		return appendParam(appendParam(url, "adid", adid), "clickid", clickId);
	}

	/**
	 * Replaces any value the url already has for key. A null value is sent empty.
	 */
	public static String appendParam(String url, String key, String value) {
		Uri uri = Uri.parse(url);
		// The query is rebuilt from scratch, so every other parameter keeps all its values while
		// key is dropped and then appended once at the end.
		Uri.Builder builder = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			if (!name.equals(key)) {
				for (String v : uri.getQueryParameters(name)) {
					builder.appendQueryParameter(name, v);
				}
			}
		}
		return builder.appendQueryParameter(key, value == null ? "" : value).build().toString();
	}

	public static boolean isHttpUrl(String url) {
		return URLUtil.isNetworkUrl(url);
	}

	public static boolean canResolve(Context context, String pkg, String activity, String url) {
		// resolveActivity with flags 0 returns null when no installed activity handles the intent,
		// which gives false.
		return context.getPackageManager()
				.resolveActivity(viewIntent(pkg, activity, Uri.parse(url)), 0) != null;
	}

	/**
	 * With no uri, the package's launch intent; null when the package has none.
	 */
	public static Intent buildLaunchIntent(Context context, String pkg, String activity, Uri uri) {
		Intent intent = uri == null ? context.getPackageManager().getLaunchIntentForPackage(pkg)
				: viewIntent(pkg, activity, uri);
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from the application context, which
		// has no task of its own.
		return intent == null ? null : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Starts the app link when url resolves, or with no url the package's launch intent.
	 */
	public static boolean openApp(Context context, String pkg, String activity, String url,
	                              String adid, String clickId) {
		try {
			// The resolve check uses the untagged url, and only when it passes is the tagged URL
			// opened; an unresolvable url gives a null intent and a false result.
			Intent intent = url == null ? buildLaunchIntent(context, pkg, activity, null)
					: canResolve(context, pkg, activity, url) ? buildLaunchIntent(context, pkg,
					activity, Uri.parse(buildAppLinkUrl(url, adid, clickId))) : null;
			if (intent != null) {
				context.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			// Any exception from resolving or starting the activity, such as
			// ActivityNotFoundException, is logged, and the method returns false.
			GDTLogger.e("openApp failed: " + e);
		}
		return false;
	}

	public static boolean isInstalled(int status) {
		return status == DownloadManager.STATUS_INSTALLED;
	}

	public static boolean isDownloading(int status) {
		return status == DownloadManager.STATUS_DOWNLOADING;
	}

	public static boolean isDownloaded(int status) {
		return status == DownloadManager.STATUS_DOWNLOADED;
	}

	public static String getActivityClassName() {
		return DelegateActivity.class.getName();
	}

	private static Intent viewIntent(String pkg, String activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// An empty pkg leaves the intent implicit; pkg alone limits it to that package, and pkg
		// with an activity targets that exact component.
		if (!StringUtil.isEmpty(pkg)) {
			if (StringUtil.isEmpty(activity)) {
				intent.setPackage(pkg);
			} else {
				intent.setClassName(pkg, activity);
			}
		}
		return intent;
	}
}
