/*
 * Resolves and launches ad app links, and runs the download flow when an ad is clicked. Click
 * handlers first look up the app's download status. They then open the installed app through an
 * app link, show a toast, or start a download. For a download, the confirmation dialog, the click
 * request and the product-detail request run in parallel on ClickThreadPool.executor. App link
 * data comes from a GET of a page whose head holds al:android meta tags. Network callbacks and
 * dialog buttons hand their results to blocked worker threads through Exchanger objects. The
 * WithCallback variants repeat the same steps and also fire overlay and left-application events.
 */
package com.qq.e.comm.plugin.i.applink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.managers.status.NetworkType;
import com.qq.e.comm.net.NetworkCallBack;
import com.qq.e.comm.net.NetworkClient;
import com.qq.e.comm.net.NetworkClientImpl;
import com.qq.e.comm.net.rr.PlainRequest;
import com.qq.e.comm.net.rr.Request;
import com.qq.e.comm.net.rr.Response;
import com.qq.e.comm.plugin.apps.AppUtils;
import com.qq.e.comm.plugin.download.ClickStatReporter;
import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.plugin.download.DownloadTask;
import com.qq.e.comm.plugin.event.AdEventNotifier;
import com.qq.e.comm.plugin.event.model.AdEvent;
import com.qq.e.comm.plugin.event.model.AdEventType;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one app link target read from a page's meta tags, plus an optional target URL, and hosts
 * the static click, download and app link helpers that use it.
 */
public class AppLinkMeta {

	/**
	 * Value of al:android:url. parseAppLinkMeta returns null instead of an instance when this is
	 * empty, so every parsed meta has it.
	 */
	private String url;
	/**
	 * Set from al:android:package. Like activityName, it may stay null and is then passed as null
	 * to AppUtils.canResolve and buildLaunchIntent.
	 */
	private String packageName;
	private String activityName;
	/**
	 * parseAppLinkMeta never fills this field; only setTargetUrl sets it, so the target_url extra
	 * is null unless a caller set it first.
	 */
	private String targetUrl;

	public final String getPackageName() {
		return packageName;
	}

	public final void setTargetUrl(String url) {
		targetUrl = url;
	}

	/**
	 * Returns null when AppUtils.canResolve rejects the package, activity and url. Otherwise
	 * returns a launch intent whose data is meta.url rebuilt by AppUtils.buildAppLinkUrl with the
	 * ad and click ids.
	 */
	public static Intent buildAppLinkIntent(Context context, AppLinkMeta meta,
	                                        String adid, String clickId) {
		Intent intent = null;
		String extraUrl = AppUtils.buildAppLinkUrl(meta.url, adid,
				clickId);
		if (AppUtils.canResolve(
				context, meta.packageName, meta.activityName, meta.url)) {
			intent = AppUtils.buildLaunchIntent(context, meta.packageName,
					meta.activityName, Uri.parse(extraUrl));

			String targetUrl = meta.targetUrl;
			String userAgent = "GDT Union SDK 4.4";
			String version = "1.0";

			// The al_applink_data bundle carries target_url, user_agent and version, with the ad
			// and click ids nested under the ad key, so the launched app can read all of them from
			// one extra.
			Bundle bundle = new Bundle();
			bundle.putString("target_url", targetUrl);
			bundle.putString("user_agent", userAgent);
			bundle.putString("version", version);

			Bundle ad = new Bundle();
			ad.putString("adid", adid);
			ad.putString("clickid", clickId);
			ad.putString("platform", "ads.example");
			bundle.putBundle("ad", ad);

			intent.putExtra("al_applink_data", bundle);
		}

		return intent;
	}

	/**
	 * Sends a GET to url and blocks the caller until AppLinkMetaResponseHandler hands over its
	 * pair. The first value is the HTTP status, -1 on a network error, -5003 if this thread is
	 * interrupted, or -5004 on timeout. The second value is the parsed meta or null. A timeoutMs
	 * of zero or less waits with no limit.
	 */
	public static Pair<Integer, AppLinkMeta> fetchAppLinkMeta(String url,
	                                                          long timeoutMs) {
		Exchanger<Pair<Integer, AppLinkMeta>> exchanger = new Exchanger<Pair<Integer, AppLinkMeta>>();
		AppLinkMetaResponseHandler task = new AppLinkMetaResponseHandler(url, exchanger);
		final PlainRequest request = new PlainRequest(url, Request.Method.GET, null);
		request.addHeader("Prefer-Html-Meta-Tags", "al");
		NetworkClientImpl.getInstance().submit(request, NetworkClient.Priority.High, task);

		Pair<Integer, AppLinkMeta> result = null;
		if (timeoutMs > 0) {
			try {
				// This thread offers null and receives the handler's pair. With timeoutMs 4000 and
				// no answer after 4 s, the result is (-5004, null), and the handler's later
				// one-second exchange times out and drops its pair.
				result = exchanger.exchange(null, timeoutMs,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				result = new Pair<Integer, AppLinkMeta>(
						-5003, null);
			} catch (TimeoutException e) {
				// Time out
				result = new Pair<Integer, AppLinkMeta>(
						-5004, null);
			}
		} else {
			try {
				// With no limit, this returns once the handler exchanges, which it does on both a
				// response and an exception.
				result = exchanger.exchange(null);
			} catch (InterruptedException e) {
				result = new Pair<Integer, AppLinkMeta>(
						-5003, null);
			}
		}
		return result;
	}

	/**
	 * Combines three sources: the ad id and package from getAppInfo, the clickid and dstlink
	 * download URL from the click response, and the icon and name from the product detail. The
	 * product id comes from the ad data. Missing JSON keys become empty strings through optString.
	 */
	private static DownloadTask buildDownloadInfo(
			ClickHelper.AdParam adParam, JSONObject clickResult, JSONObject productDetail) {
		Pair<String, String> appData = ClickHelper.getAppInfo(adParam);
		DownloadTask downloadInfo = new DownloadTask();
		downloadInfo.setPackageName(appData.second);
		downloadInfo.setAdId(appData.first);

		JSONObject product = adParam.adData;
		String clickId = clickResult.optString("clickid");

		downloadInfo.setProductId(product.optString("productid"));
		downloadInfo.setClickId(clickId);
		downloadInfo.setDownloadUrl(clickResult.optString("dstlink"));

		downloadInfo.setIconUrl(productDetail.optString("iconurl"));
		downloadInfo.setName(productDetail.optString("name"));
		downloadInfo.setCreateTime(System.currentTimeMillis());
		// Records the connection type at the moment the task is created, not when the download
		// runs.
		downloadInfo.setNetworkType(GDTADManager.getInstance().getDeviceStatus()
				.getNetworkType().getConnValue());
		downloadInfo.setExtraInfo(ClickHelper.getExtraInfo(product));
		return downloadInfo;
	}

	/**
	 * Blocks until the user answers a dialog posted to the main looper, and returns true only for
	 * the positive button. The dialog is shown on the main thread while this thread waits, so this
	 * runs inside DownloadConfirmTask on the pool rather than on the main thread.
	 */
	private static Boolean showDownloadConfirmDialog(Context context,
	                                                 int status) {
		final Exchanger<Boolean> confirm = new Exchanger<Boolean>();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		// Already-downloaded packages get an install prompt. Otherwise the message names wifi, 2G,
		// 3G or 4G, with a generic non-wifi text for any other network type.
		if (AppUtils.isDownloaded(status)) {
			dialogBuilder.setTitle("温馨提示").setMessage("开始安装应用?");
		} else {
			NetworkType networkType = GDTADManager.getInstance()
					.getDeviceStatus().getNetworkType();
			String message = networkType == NetworkType.WIFI ? "当前为wifi网络，开始下载应用？"
					: networkType == NetworkType.NET_2G ? "当前为2G网络，开始下载应用？"
					: networkType == NetworkType.NET_3G ? "当前为3G网络，开始下载应用？"
					: networkType == NetworkType.NET_4G ? "当前为4G网络，开始下载应用？"
					: "当前为非wifi网络，开始下载应用？";

			dialogBuilder.setTitle("温馨提示").setMessage(message);
		}

		dialogBuilder.setPositiveButton("确认", new ConfirmClickListener(confirm));
		dialogBuilder.setNegativeButton("取消", new CancelClickListener(confirm));

		// Posting instead of showing directly lets this method run off the main thread, which the
		// blocking exchange below requires.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ShowDialogTask(dialogBuilder, confirm));

		Boolean result;
		try {
			// Offers false and receives the listener's fixed answer. Interruption also counts as a
			// decline.
			result = confirm.exchange(false);
		} catch (InterruptedException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Entry point for DownloadConfirmTask; returns the user's answer from
	 * showDownloadConfirmDialog.
	 */
	static Boolean confirmDownload(View view, Context context, int status) {
		return showDownloadConfirmDialog(context, status);
	}

	/**
	 * Sends the click request with a 4 s limit and returns its clickid. The result is null when
	 * the response has no JSON body, and an empty string when the body lacks clickid, so callers
	 * test it with StringUtil.isEmpty.
	 */
	static String getClickId(String url, ClickHelper.ClickListener listener) {
		String clickId = null;
		Pair<Integer, JSONObject> result = ClickHelper
				.requestClick(url, 4000L, listener);
		if (result.second != null) {
			clickId = result.second.optString("clickid");
		}
		return clickId;
	}

	/**
	 * Handles a click on a download ad. When a package name exists, the DownloadManager status
	 * picks the path. An installed app opens through tryOpenAppLink and reports 1. A download in
	 * progress shows a toast and reports 2. Any other status runs the download flow. With no
	 * package name, ClickError 6 is reported.
	 */
	static void handleDownloadClick(View v, Context context,
	                                ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
	                                ClickHelper.ClickListener listener) {
		Future<Boolean> confirm;
		Future<Pair<Integer, JSONObject>> clickRequest;
		final Future<JSONObject> productDetail;
		int status;
		JSONObject detail;
		Pair<Integer, JSONObject> clickIdResult;

		Pair<String, String> appData = ClickHelper.getAppInfo(adParam);
		if (appData != null && !StringUtil.isEmpty(appData.second)) {
			status = DownloadManager.getInstance()
					.getStatus(appData.second);
			if (AppUtils.isInstalled(status)) {
				// App has been installed
				tryOpenAppLink(context, adParam, option, listener);
				new ClickStatReporter(null).report(
						1, null);
			} else if (AppUtils.isDownloading(status)) {
				// App is downloading
				ClickHelper.showToast(context, "正在努力下载，请耐心等待");
				new ClickStatReporter(null).report(
						2, null);
			} else {
				confirm = null;
				boolean actionWithConfirmDialog = false;
				boolean wifi = GDTADManager.getInstance().getDeviceStatus()
						.getNetworkType() == NetworkType.WIFI;
				// A dialog is wanted when confirmAlways is set, or when the flag for the current
				// network, wifi or mobile, is set.
				if (option.confirmAlways
						|| (option.confirmOnWifi && wifi)
						|| (option.confirmOnMobile && !wifi)) {
					actionWithConfirmDialog = true;
				}

				// The dialog, the click request and the detail request all run at once on
				// ClickThreadPool.executor, so the click request goes out before the user answers.
				if (actionWithConfirmDialog) {
					DownloadConfirmTask confirmTask = new DownloadConfirmTask(v, context, status);
					confirm = ClickThreadPool.executor.submit(confirmTask);
				}

				ClickRequestTask clickTask = new ClickRequestTask(adParam, option, listener);
				clickRequest = ClickThreadPool.executor.submit(clickTask);

				String productId = adParam.adData.optString("productid");
				int productType = adParam.adData.optInt("producttype");

				ProductDetailTask detailTask = new ProductDetailTask(productId, productType);
				productDetail = ClickThreadPool.executor.submit(detailTask);

				// 4: download declined, 8: confirmation failed,
				// 0x10: no product detail, 0x20: no click result
				int errorFlag = 0;
				// Starts at 8, so an exception from confirm.get() leaves the confirmation-failure
				// bit set. A normal answer replaces it with 0 for yes or 4 for no.
				if (actionWithConfirmDialog) {
					errorFlag = 8;
					try {
						errorFlag = confirm.get() ? 0 : 4;
					} catch (Throwable e) {
					}
				}
				// Each get() blocks until its task ends. Any failure becomes a null result and
				// sets its bit instead of throwing.
				try {
					detail = productDetail.get();
				} catch (Throwable e) {
					detail = null;
				}
				errorFlag |= detail == null ? 0x10 : 0;
				try {
					clickIdResult = clickRequest.get();
				} catch (Throwable e) {
					clickIdResult = null;
				}
				errorFlag |= clickIdResult == null
						|| clickIdResult.second == null ? 0x20
						: 0;

				// The download starts only when every bit is clear, which guarantees that
				// clickIdResult.second and detail are non-null for buildDownloadInfo.
				if (errorFlag == 0) {
					DownloadTask downloadInfo = buildDownloadInfo(
							adParam, clickIdResult.second, detail);
					ClickHelper.showToast(context, "开始下载" + downloadInfo.getName());
					DownloadManager.addTask(downloadInfo);

					new ClickStatReporter(null).report(
							0, null);
				} else {
					// The network-error toast appears when the detail or the click result is
					// missing, unless the user declined. A decline plus a failed detail gives 4 |
					// 0x10 = 0x14, which is reported with no toast. A failed click alone gives
					// 0x20 and shows the toast.
					if ((errorFlag & (0x10 | 0x20)) > 0) {
						if ((errorFlag & 4) == 0) {
							ClickHelper.showToast(context, "网络异常，稍后重试");
						}
					}

					// The full bitmask is reported, so several failures show up in one report.
					new ClickStatReporter(null).report(
							errorFlag, null);
				}
			}

		} else {
			ClickErrorReporter.report(new ClickErrorReporter.ClickError(6));
		}
	}

	/**
	 * Same flow as handleDownloadClick, using the event task variants. A successful app link fires
	 * ADOpenOverlay and then ADLeftApplication, and the confirmation dialog fires ADOpenOverlay
	 * once it is shown.
	 */
	static void handleDownloadClickWithCallback(
			final AdEventNotifier adEvents,
			Context context, ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
			ClickHelper.ClickListener listener) {
		Future<Boolean> confirm;
		Future<Pair<Integer, JSONObject>> clickRequest;
		final Future<JSONObject> productDetail;
		int status;
		JSONObject detail;
		Pair<Integer, JSONObject> clickIdResult;

		Pair<String, String> appData = ClickHelper.getAppInfo(adParam);
		if (appData != null && !StringUtil.isEmpty(appData.second)) {
			status = DownloadManager.getInstance()
					.getStatus(appData.second);
			if (AppUtils.isInstalled(status)) {
				// App has been installed
				if (tryOpenAppLink(context, adParam, option, listener)) {
					// Both events fire only when tryOpenAppLink reports a started activity; the
					// stat report of 1 follows either way.
					adEvents.fireEvent(new AdEvent(
							AdEventType.ADOpenOverlay, null));
					adEvents.fireEvent(new AdEvent(
							AdEventType.ADLeftApplication, null));
				}
				new ClickStatReporter(null).report(
						1, null);
			} else if (AppUtils.isDownloading(status)) {
				// App is downloading
				ClickHelper.showToast(context, "正在努力下载，请耐心等待");
				new ClickStatReporter(null).report(
						2, null);
			} else {
				confirm = null;
				boolean actionWithConfirmDialog = false;
				boolean wifi = GDTADManager.getInstance().getDeviceStatus().getNetworkType() == NetworkType.WIFI;
				if (option.confirmAlways
						|| (option.confirmOnWifi && wifi)
						|| (option.confirmOnMobile && !wifi)) {
					actionWithConfirmDialog = true;
				}

				if (actionWithConfirmDialog) {
					EventDownloadConfirmTask confirmTask = new EventDownloadConfirmTask(
							adEvents, context, status);
					confirm = ClickThreadPool.executor.submit(confirmTask);
				}

				EventClickRequestTask clickTask = new EventClickRequestTask(adParam, option, listener);
				clickRequest = ClickThreadPool.executor.submit(clickTask);

				String productId = adParam.adData.optString("productid");
				int productType = adParam.adData.optInt("producttype");

				EventProductDetailTask detailTask = new EventProductDetailTask(productId, productType);
				productDetail = ClickThreadPool.executor.submit(detailTask);

				// 4: download declined, 8: confirmation failed,
				// 0x10: no product detail, 0x20: no click result
				int errorFlag = 0;
				// Same bit scheme as handleDownloadClick: 8 stays if confirm.get() throws, and 4
				// marks a decline.
				if (actionWithConfirmDialog) {
					errorFlag = 8;
					try {
						errorFlag = confirm.get() ? 0 : 4;
					} catch (Throwable e) {
					}
				}
				try {
					detail = productDetail.get();
				} catch (Throwable e) {
					detail = null;
				}
				errorFlag |= detail == null ? 0x10 : 0;
				try {
					clickIdResult = clickRequest.get();
				} catch (Throwable e) {
					clickIdResult = null;
				}
				errorFlag |= clickIdResult == null
						|| clickIdResult.second == null ? 0x20
						: 0;

				if (errorFlag == 0) {
					DownloadTask downloadInfo = buildDownloadInfo(
							adParam, clickIdResult.second, detail);
					ClickHelper.showToast(context, "开始下载" + downloadInfo.getName());
					DownloadManager.addTask(downloadInfo);

					new ClickStatReporter(null).report(
							0, null);
				} else {
					if ((errorFlag & (0x10 | 0x20)) > 0) {
						if ((errorFlag & 4) == 0) {
							ClickHelper.showToast(context, "网络异常，稍后重试");
						}
					}

					new ClickStatReporter(null).report(
							errorFlag, null);
				}
			}

		} else {
			ClickErrorReporter.report(new ClickErrorReporter.ClickError(6));
		}
	}

	/**
	 * Starts the activity from buildAppLinkIntent and returns true only if startActivity did not
	 * throw. The launch proceeds when either the ad's package or meta.packageName is empty, or
	 * when both are set and equal. A mismatch returns false without trying.
	 */
	public static boolean openAppLink(Context context, ClickHelper.AdParam adParam,
	                                  AppLinkMeta meta, String clickId) {
		boolean result = false;
		// check package
		Pair<String, String> appData = ClickHelper.getAppInfo(adParam);
		if (!(!StringUtil.isEmpty(appData.second) && !StringUtil
				.isEmpty(meta.packageName))
				|| appData.second.equals(meta.packageName)) {
			String adid = appData.first;
			Intent intent = buildAppLinkIntent(context, meta,
					adid, clickId);

			// A null intent means the target did not resolve, so the result stays false.
			if (intent != null) {
				try {
					context.startActivity(intent);
					result = true;
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		return result;
	}

	/**
	 * Requests a click id first, with act type 1 and a 4 s limit, so every launch path can pass it
	 * on. An http app link URL is resolved through fetchAppLinkMeta and opened with openAppLink,
	 * reporting error 2 for no meta and 3 for a failed launch. Any other non-empty URL goes
	 * straight to AppUtils.openApp, reporting error 5.
	 */
	private static boolean tryOpenAppLink(Context context, ClickHelper.AdParam adParam,
	                                      ClickHelper.ClickOption option,
	                                      ClickHelper.ClickListener listener) {
		boolean result = false;
		String url = ClickHelper.getAppLinkUrl(adParam.adData);
		Pair<String, String> adPackage = ClickHelper.getAppInfo(adParam);
		String clickidUrl = ClickHelper.buildClickUrl(null, adParam.adData, 1,
				option.clickExtra);
		Pair<Integer, JSONObject> clickResponse = ClickHelper.requestClick(clickidUrl,
				4000L, listener);
		// A null response or body leaves clickId null; the launch still proceeds without it.
		JSONObject clickResult = clickResponse != null ? clickResponse.second : null;
		String clickId = clickResult != null ? clickResult
				.optString("clickid") : null;

		if (!StringUtil.isEmpty(url)) {
			if (AppUtils.isHttpUrl(url)) {
				Pair<Integer, AppLinkMeta> metaResult = fetchAppLinkMeta(
						url, 4000L);
				if (metaResult.second != null) {
					result = openAppLink(context, adParam, metaResult.second,
							clickId);
					if (!result) {
						ClickErrorReporter
								.report(new ClickErrorReporter.ClickError(3));
					}
				} else {
					ClickErrorReporter.report(new ClickErrorReporter.ClickError(2));
				}
			} else {
				result = AppUtils.openApp(context,
						adPackage.second, null, url, adPackage.first, clickId);
				if (!result) {
					ClickErrorReporter
							.report(new ClickErrorReporter.ClickError(5));
				}
			}
		}
		// If no link worked, or the URL was empty, the package is opened with no link URL as a
		// last resort.
		if (!result) {
			result = AppUtils.openApp(context,
					adPackage.second, null, null, adPackage.first, clickId);
		}
		return result;
	}

	/**
	 * Used for non-http app link URLs. Returns false at once when nothing resolves appLinkUrl.
	 * Otherwise it requests a click id by adding acttype=1 to clickUrl, then opens the URL,
	 * reporting error 5 on failure. The launch is tried even when the click id is null or empty.
	 */
	private static boolean tryOpenAppLinkByClickId(Context context,
	                                               ClickHelper.AdParam adParam,
	                                               ClickHelper.ClickListener listener, String clickUrl,
	                                               String appLinkUrl) {
		boolean result = false;
		if (AppUtils.canResolve(context, null, null, appLinkUrl)) {
			String clickidUrl = AppUtils.appendParam(clickUrl,
					"acttype", "1");
			String clickId = getClickId(clickidUrl, listener);
			Pair<String, String> appData = ClickHelper.getAppInfo(adParam);
			String adid = appData != null ? appData.first : null;
			String packageName = appData != null ? appData.second : null;
			result = AppUtils.openApp(context,
					packageName, null, appLinkUrl, adid, clickId);
			if (!result) {
				ClickErrorReporter
						.report(new ClickErrorReporter.ClickError(5));
			}
		}
		return result;
	}

	/**
	 * Same blocking dialog as showDownloadConfirmDialog, shown through EventShowDialogTask so
	 * ADOpenOverlay fires after it appears. It too must run off the main thread.
	 */
	static Boolean showDownloadConfirmDialogWithCallback(
			final AdEventNotifier adEvents, Context context,
			int status) {
		final Exchanger<Boolean> confirm = new Exchanger<Boolean>();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		if (AppUtils.isDownloaded(status)) {
			dialogBuilder.setTitle("温馨提示").setMessage("开始安装应用?");
		} else {
			NetworkType networkType = GDTADManager.getInstance()
					.getDeviceStatus().getNetworkType();
			String message = networkType == NetworkType.WIFI ? "当前为wifi网络，开始下载应用？"
					: networkType == NetworkType.NET_2G ? "当前为2G网络，开始下载应用？"
					: networkType == NetworkType.NET_3G ? "当前为3G网络，开始下载应用？"
					: networkType == NetworkType.NET_4G ? "当前为4G网络，开始下载应用？"
					: "当前为非wifi网络，开始下载应用？";

			dialogBuilder.setTitle("温馨提示").setMessage(message);
		}

		dialogBuilder.setPositiveButton("确认", new EventConfirmClickListener(confirm));
		dialogBuilder.setNegativeButton("取消", new EventCancelClickListener(confirm));

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new EventShowDialogTask(dialogBuilder, adEvents, confirm));

		Boolean result;
		try {
			result = confirm.exchange(false);
		} catch (InterruptedException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Handles a click on a browser ad. An empty click URL is logged and reported as ClickError 1.
	 * Otherwise a non-empty app link URL is tried first: http URLs through tryOpenAppLinkFromUrl,
	 * others through tryOpenAppLinkByClickId. Only if no app opened is the click URL loaded in a
	 * browser and reported with its browserType.
	 */
	static void handleBrowserClick(View v, Context context,
	                               ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
	                               ClickHelper.ClickListener listener) {
		boolean actionTaken = false;
		String clickUrl = ClickHelper.buildClickUrl(adParam.clickInfo,
				adParam.adData, option.actType,
				option.clickExtra);
		if (StringUtil.isEmpty(clickUrl)) {
			GDTLogger.e(String.format("NoClickURL_adParam:[%s]",
					adParam.toString()));
			ClickErrorReporter.report(new ClickErrorReporter.ClickError(1));
		} else {
			final String url = ClickHelper.getAppLinkUrl(adParam.adData);
			if (!StringUtil.isEmpty(url)) {
				actionTaken = AppUtils.isHttpUrl(url) ? tryOpenAppLinkFromUrl(
						context, adParam, listener, clickUrl, url)
						: tryOpenAppLinkByClickId(context, adParam,
						listener, clickUrl, url);
			}

			if (!actionTaken) {
				final String realTargetUrl = ClickHelper.buildClickUrl(adParam.clickInfo,
						adParam.adData, option.actType, option.clickExtra);
				if (!StringUtil.isEmpty(realTargetUrl)) {
					switch (option.browserType) {
						// InnerBrowser starts the SDK activity named by
						// AppUtils.getActivityClassName with a delegate name, the URL and the app
						// id. Every other browser type opens the URL with ACTION_VIEW in a new
						// task.
						case InnerBrowser:
							Intent intent = new Intent();
							intent.setClassName(context,
									AppUtils.getActivityClassName());
							intent.putExtra("gdt_activity_delegate_name",
									"innerBrowser");
							intent.putExtra("url", realTargetUrl);
							intent.putExtra("appid", GDTADManager.getInstance()
									.getAppStatus().getAPPID());
							context.startActivity(intent);
							break;
						default:
							Intent browserIntent = new Intent();
							browserIntent.setAction(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(realTargetUrl));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(browserIntent);
							break;
					}

					// The click is reported only after a browser intent was started.
					Map<String, Object> clickParam = new HashMap<String, Object>();
					clickParam.put("browserType", option.browserType);
					ClickHelper.reportClick(realTargetUrl,
							listener, clickParam);
				}
			}
		}
	}

	/**
	 * Same flow as handleBrowserClick, with events. ADLeftApplication fires after an app link
	 * opened or the external browser started, but not for InnerBrowser. ADOpenOverlay then fires
	 * whenever the click URL was non-empty.
	 */
	static void handleBrowserClickWithCallback(final AdEventNotifier adEvents, Context context,
										ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
										ClickHelper.ClickListener listener) {
		boolean actionTaken = false;
		String clickUrl = ClickHelper.buildClickUrl(adParam.clickInfo,
				adParam.adData, option.actType,
				option.clickExtra);
		if (StringUtil.isEmpty(clickUrl)) {
			GDTLogger.e(String.format("NoClickURL_adParam:[%s]",
					adParam.toString()));
			ClickErrorReporter.report(new ClickErrorReporter.ClickError(1));
		} else {
			final String url = ClickHelper.getAppLinkUrl(adParam.adData);
			if (!StringUtil.isEmpty(url)) {
				actionTaken = AppUtils.isHttpUrl(url) ? tryOpenAppLinkFromUrl(
						context, adParam, listener, clickUrl, url)
						: tryOpenAppLinkByClickId(context, adParam,
						listener, clickUrl, url);
			}

			if (!actionTaken) {
				final String realTargetUrl = ClickHelper.buildClickUrl(adParam.clickInfo,
						adParam.adData, option.actType, option.clickExtra);
				if (!StringUtil.isEmpty(realTargetUrl)) {
					switch (option.browserType) {
						case InnerBrowser:
							Intent intent = new Intent();
							intent.setClassName(context,
									AppUtils.getActivityClassName());
							intent.putExtra("gdt_activity_delegate_name",
									"innerBrowser");
							intent.putExtra("url", realTargetUrl);
							intent.putExtra("appid", GDTADManager.getInstance()
									.getAppStatus().getAPPID());
							context.startActivity(intent);
							break;
						default:
							Intent browserIntent = new Intent();
							browserIntent.setAction(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(realTargetUrl));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(browserIntent);
							adEvents.fireEvent(new AdEvent(
									AdEventType.ADLeftApplication, null));
							break;
					}

					Map<String, Object> clickParam = new HashMap<String, Object>();
					clickParam.put("browserType", option.browserType);
					ClickHelper.reportClick(realTargetUrl,
							listener, clickParam);
				}
			} else {
				// Reached only when an app link already opened, so the user has left the app.
				adEvents.fireEvent(new AdEvent(
						AdEventType.ADLeftApplication, null));
			}
			adEvents.fireEvent(new AdEvent(
					AdEventType.ADOpenOverlay, null));
		}
	}

	/**
	 * clickUrl is the click URL and appLinkUrl the http(s) page holding the meta tags. The click
	 * id is requested only after the app link resolves. An empty id stops the launch with error 4.
	 */
	private static boolean tryOpenAppLinkFromUrl(Context context,
	                                             ClickHelper.AdParam adParam,
	                                             ClickHelper.ClickListener listener, String clickUrl,
	                                             String appLinkUrl) {
		boolean result = false;
		Pair<Integer, AppLinkMeta> metaResult = fetchAppLinkMeta(
				appLinkUrl, 4000L);
		if (metaResult.second != null) {
			// An unresolvable target returns false with no error report, which leaves the caller
			// to fall back to the browser.
			if (AppUtils.canResolve(context,
					metaResult.second.packageName, metaResult.second.activityName,
					metaResult.second.url)) {
				String clickidUrl = AppUtils.appendParam(clickUrl,
						"acttype", "1");
				String clickId = getClickId(clickidUrl,
						listener);
				if (StringUtil.isEmpty(clickId)) {
					ClickErrorReporter.report(new ClickErrorReporter.ClickError(4));
				} else {
					result = openAppLink(context, adParam, metaResult.second,
							clickId);
					if (!result) {
						ClickErrorReporter
								.report(new ClickErrorReporter.ClickError(3));
					}
				}
			}
		} else {
			ClickErrorReporter.report(new ClickErrorReporter.ClickError(2));
		}
		return result;
	}

	/**
	 * Reads the markup with an XmlPullParser, so content before the end of head that is not
	 * well-formed throws XmlPullParserException to the caller. Inside head, meta tags with
	 * property al:android:url, al:android:package or al:android:activity fill the matching fields.
	 * A later tag overrides an earlier one.
	 */
	static AppLinkMeta parseAppLinkMeta(String html)
			throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(html));
		boolean isHead = false;
		int event = parser.getEventType();
		AppLinkMeta appLinkMeta = new AppLinkMeta();
		String name;
		parsing:
		while (event != XmlPullParser.END_DOCUMENT) {
			// getName is null for non-tag events, but it is only compared inside the two tag
			// cases.
			name = parser.getName();
			switch (event) {
				case XmlPullParser.START_TAG:
					// After head opens, meta tags count at any depth, including ones nested in
					// other elements.
					if (name.equals("head")) {
						isHead = true;
					} else if (isHead && name.equals("meta")) {
						String property = parser.getAttributeValue(null,
								"property");
						String content = parser
								.getAttributeValue(null, "content");
						if ("al:android:url".equals(property)) {
							appLinkMeta.url = content;
						} else if ("al:android:package".equals(property)) {
							appLinkMeta.packageName = content;
						} else if ("al:android:activity".equals(property)) {
							appLinkMeta.activityName = content;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("head".equals(name)) {
						// app link meta tags are only read from the head
						break parsing;
					}
					break;
				default:
					break;
			}
			try {
				// An IOException from the reader ends the loop just like the end of the document,
				// and keeps whatever was already read.
				event = parser.next();
			} catch (IOException e) {
				break;
			}
		}

		// A head without al:android:url makes the whole result null, even if a package or activity
		// was set.
		if (StringUtil.isEmpty(appLinkMeta.url)) {
			appLinkMeta = null;
		}

		return appLinkMeta;
	}

	/**
	 * Parses the body and hands Pair(status, meta or null) to fetchAppLinkMeta, or (-1, null)
	 * when the request failed. Waits at most one second, as a caller that timed out is gone.
	 */
	private static class AppLinkMetaResponseHandler implements NetworkCallBack {
		private final String url;
		private final Exchanger<Pair<Integer, AppLinkMeta>> exchanger;

		AppLinkMetaResponseHandler(String url, Exchanger<Pair<Integer, AppLinkMeta>> exchanger) {
			this.url = url;
			this.exchanger = exchanger;
		}

		@Override
		public void onResponse(Request request, Response response) {
			AppLinkMeta meta = null;
			try {
				// A body the parser rejects is logged and gives a null meta, while the status code
				// is still handed over.
				meta = parseAppLinkMeta(response.getStringContent());
			} catch (XmlPullParserException e) {
				GDTLogger.e("No app link meta in " + url + ": " + e.getMessage());
			}
			hand(new Pair<Integer, AppLinkMeta>(response.getStatusCode(), meta));
		}

		@Override
		public void onException(Exception e) {
			hand(new Pair<Integer, AppLinkMeta>(-1, null));
		}

		private void hand(Pair<Integer, AppLinkMeta> result) {
			try {
				exchanger.exchange(result, 1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException | TimeoutException e) {
				// the caller is gone
			}
		}
	}

	/**
	 * Hands the answer to the thread waiting in the dialog's exchanger; cancelling the dialog
	 * counts as declining.
	 */
	private static class AnswerListener implements DialogInterface.OnClickListener,
			DialogInterface.OnCancelListener {
		private final Exchanger<Boolean> exchanger;
		private final boolean answer;

		AnswerListener(Exchanger<Boolean> exchanger, boolean answer) {
			this.exchanger = exchanger;
			this.answer = answer;
		}

		/**
		 * Button clicks go through onCancel, so a button press and a cancel both hand over this
		 * listener's fixed answer.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			onCancel(dialog);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				// Runs on the main thread and blocks it for up to one second if no worker is
				// waiting in the exchange.
				exchanger.exchange(answer, 1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException | TimeoutException e) {
				// the waiting thread is gone
			}
		}
	}

	/**
	 * Answers true; used for the positive button.
	 */
	private static class ConfirmClickListener extends AnswerListener {
		ConfirmClickListener(Exchanger<Boolean> exchanger) {
			super(exchanger, true);
		}
	}

	/**
	 * Answers false; used for the negative button and, through ShowDialogTask, for cancelling the
	 * dialog.
	 */
	private static class CancelClickListener extends AnswerListener {
		CancelClickListener(Exchanger<Boolean> exchanger) {
			super(exchanger, false);
		}
	}

	private static class EventConfirmClickListener extends ConfirmClickListener {
		EventConfirmClickListener(Exchanger<Boolean> exchanger) {
			super(exchanger);
		}
	}

	private static class EventCancelClickListener extends CancelClickListener {
		EventCancelClickListener(Exchanger<Boolean> exchanger) {
			super(exchanger);
		}
	}

	/**
	 * Runs on the main looper. It attaches a cancel listener that answers false, so a back press
	 * or outside tap also releases the waiting thread, then shows the dialog.
	 */
	private static class ShowDialogTask implements Runnable {
		private final AlertDialog.Builder builder;
		private final Exchanger<Boolean> exchanger;

		ShowDialogTask(AlertDialog.Builder builder, Exchanger<Boolean> exchanger) {
			this.builder = builder;
			this.exchanger = exchanger;
		}

		@Override
		public void run() {
			builder.setOnCancelListener(new CancelClickListener(exchanger)).show();
		}
	}

	/**
	 * Shows the dialog first, then fires ADOpenOverlay on the main thread.
	 */
	private static class EventShowDialogTask extends ShowDialogTask {
		private final AdEventNotifier adEvents;

		EventShowDialogTask(AlertDialog.Builder builder, AdEventNotifier adEvents,
		                    Exchanger<Boolean> exchanger) {
			super(builder, exchanger);
			this.adEvents = adEvents;
		}

		@Override
		public void run() {
			super.run();
			adEvents.fireEvent(new AdEvent(AdEventType.ADOpenOverlay, null));
		}
	}

	/**
	 * Pool task wrapping confirmDownload, so the dialog wait runs in parallel with the click and
	 * detail requests; its Future yields the user's answer.
	 */
	private static class DownloadConfirmTask implements Callable<Boolean> {
		private final View view;
		private final Context context;
		private final int status;

		DownloadConfirmTask(View view, Context context, int status) {
			this.view = view;
			this.context = context;
			this.status = status;
		}

		@Override
		public Boolean call() {
			return confirmDownload(view, context, status);
		}
	}

	/**
	 * Event counterpart of DownloadConfirmTask, calling showDownloadConfirmDialogWithCallback.
	 */
	private static class EventDownloadConfirmTask implements Callable<Boolean> {
		private final AdEventNotifier adEvents;
		private final Context context;
		private final int status;

		EventDownloadConfirmTask(AdEventNotifier adEvents, Context context, int status) {
			this.adEvents = adEvents;
			this.context = context;
			this.status = status;
		}

		@Override
		public Boolean call() {
			return showDownloadConfirmDialogWithCallback(adEvents, context, status);
		}
	}

	/**
	 * Builds the click URL from the ad's click info, data, act type and extra, then sends it with
	 * a 4 s limit. The pair's second value is the JSON body that buildDownloadInfo reads for
	 * clickid and dstlink.
	 */
	private static class ClickRequestTask implements Callable<Pair<Integer, JSONObject>> {
		private final ClickHelper.AdParam adParam;
		private final ClickHelper.ClickOption option;
		private final ClickHelper.ClickListener listener;

		ClickRequestTask(ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
		                 ClickHelper.ClickListener listener) {
			this.adParam = adParam;
			this.option = option;
			this.listener = listener;
		}

		@Override
		public Pair<Integer, JSONObject> call() {
			return ClickHelper.requestClick(ClickHelper.buildClickUrl(adParam.clickInfo,
					adParam.adData, option.actType, option.clickExtra), 4000L, listener);
		}
	}

	private static class EventClickRequestTask extends ClickRequestTask {
		EventClickRequestTask(ClickHelper.AdParam adParam, ClickHelper.ClickOption option,
		                      ClickHelper.ClickListener listener) {
			super(adParam, option, listener);
		}
	}

	/**
	 * The product detail (name, iconurl) from the SDK server; null unless it answers 200 with JSON.
	 */
	private static class ProductDetailTask implements Callable<JSONObject> {
		private final String productId;
		private final int productType;

		ProductDetailTask(String productId, int productType) {
			this.productId = productId;
			this.productType = productType;
		}

		@Override
		public JSONObject call() {
			// Adds productid and producttype to the SDK server's productdetail path through
			// AppUtils.appendParam, then fetches it with a 4 s limit.
			String url = AppUtils.appendParam(AppUtils.appendParam(
					GDTADManager.getInstance().getSdkServer() + "/productdetail",
					"productid", productId), "producttype", String.valueOf(productType));
			Pair<Integer, JSONObject> result = ClickHelper.getJson(url, 4000L);
			// Any status other than 200 gives null, which the download handlers turn into the 0x10
			// flag.
			return result.first == 200 ? result.second : null;
		}
	}

	private static class EventProductDetailTask extends ProductDetailTask {
		EventProductDetailTask(String productId, int productType) {
			super(productId, productType);
		}
	}
}
