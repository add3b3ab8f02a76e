/*
 * Shared helpers for handling an ad click: reading fields from the ad's JSON, building the click
 * URL, running the click request synchronously on top of the asynchronous NetworkClientImpl,
 * telling the caller's listener and posting toasts to the main thread. getJson bridges the two
 * threading models with a one-slot queue: the network thread offers the result and the calling
 * thread waits for it with a timeout, so the caller blocks for up to timeoutMs.
 */
package com.qq.e.comm.plugin.i.applink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.qq.e.comm.net.NetworkCallBack;
import com.qq.e.comm.net.NetworkClient;
import com.qq.e.comm.net.NetworkClientImpl;
import com.qq.e.comm.net.rr.PlainRequest;
import com.qq.e.comm.net.rr.Request;
import com.qq.e.comm.net.rr.Response;
import com.qq.e.comm.plugin.apps.AppUtils;
import com.qq.e.comm.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickHelper {

	public static class AdParam {
		public JSONObject adData;
		public String clickInfo;
	}

	/**
	 * Caller choices for one click; browserType defaults to the in-app browser.
	 */
	public static class ClickOption {
		public boolean confirmAlways;
		public boolean confirmOnWifi;
		public boolean confirmOnMobile;
		public int actType;
		public String clickExtra;
		public BrowserType browserType = BrowserType.InnerBrowser;
	}

	public enum BrowserType {
		InnerBrowser, SystemBrowser
	}

	/**
	 * Handed in by the calling ad; told of each click sent or reported. params may be null.
	 */
	public interface ClickListener {
		void onClick(String url, Map<String, Object> params);
	}

	/**
	 * Pair(ad id, package name).
	 */
	static Pair<String, String> getAppInfo(AdParam adParam) {
		// optString returns "" for a missing key, so an ad without adid or packagename gives empty
		// strings rather than null; adData itself must be non-null.
		return new Pair<String, String>(adParam.adData.optString("adid"),
				adParam.adData.optString("packagename"));
	}

	static String getAppLinkUrl(JSONObject adData) {
		return adData.optString("applinkurl");
	}

	static String getExtraInfo(JSONObject adData) {
		return adData.optString("extra");
	}

	/**
	 * The ad's click url with the action type, click info and extra added; empty when the ad has
	 * none.
	 */
	static String buildClickUrl(String clickInfo, JSONObject adData, int actType,
	                            String clickExtra) {
		String url = adData.optString("clickurl");
		// A missing clickurl comes back as "" with no parameters added.
		if (StringUtil.isEmpty(url)) {
			return url;
		}
		// For example a clickurl of .../click with actType 0 and no info or extra gives
		// .../click?acttype=0; each appendParam replaces any existing value of the same name.
		url = AppUtils.appendParam(url, "acttype", String.valueOf(actType));
		if (clickInfo != null) {
			url = AppUtils.appendParam(url, "clickinfo", clickInfo);
		}
		if (clickExtra != null) {
			url = AppUtils.appendParam(url, "clickextra", clickExtra);
		}
		return url;
	}

	static Pair<Integer, JSONObject> requestClick(String url, long timeoutMs,
	                                              ClickListener listener) {
		// The listener hears of the click before the request is sent, with null params.
		listener.onClick(url, null);
		return getJson(url, timeoutMs);
	}

	/**
	 * GETs url and waits at most timeoutMs: Pair(status code, JSON body or null), never null;
	 * -1 when the request failed, -5003 when interrupted, -5004 on timeout.
	 */
	static Pair<Integer, JSONObject> getJson(String url, long timeoutMs) {
		// One slot is enough because the callback offers exactly once, and offer never blocks the
		// network thread; a reply that arrives after the timeout is stored in a queue nobody
		// reads.
		final BlockingQueue<Pair<Integer, JSONObject>> result =
				new ArrayBlockingQueue<Pair<Integer, JSONObject>>(1);
		NetworkClientImpl.getInstance().submit(new PlainRequest(url, Request.Method.GET, null),
				NetworkClient.Priority.High, new NetworkCallBack() {
					@Override
					public void onResponse(Request request, Response response) {
						JSONObject json = null;
						// A body that is not JSON, such as an HTML page, keeps its status code
						// with a null JSON part.
						try {
							json = new JSONObject(response.getStringContent());
						} catch (JSONException e) {
							// not JSON
						}
						result.offer(new Pair<Integer, JSONObject>(response.getStatusCode(), json));
					}

					@Override
					public void onException(Exception e) {
						result.offer(new Pair<Integer, JSONObject>(-1, null));
					}
				});
		try {
			// poll returns null when the time runs out; with timeoutMs 3000 and no reply by then,
			// the result is (-5004, null).
			Pair<Integer, JSONObject> pair = result.poll(timeoutMs, TimeUnit.MILLISECONDS);
			return pair != null ? pair : new Pair<Integer, JSONObject>(-5004, null);
		} catch (InterruptedException e) {
			// Catching the exception clears the thread's interrupt flag, and the caller sees only
			// -5003.
			return new Pair<Integer, JSONObject>(-5003, null);
		}
	}

	static void reportClick(String url, ClickListener listener, Map<String, Object> params) {
		listener.onClick(url, params);
	}

	static void showToast(final Context context, final String text) {
		// A Toast must be shown from a looper thread, so posting to the main looper lets this be
		// called from worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
