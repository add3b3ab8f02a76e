/*
 * Sends click statistics to the SDK server as JSON POSTs without waiting for a reply. Each
 * instance binds an ad id and posts to the clickstat path, and ClickErrorReporter uses the static
 * post for the clickerror path.
 */
package com.qq.e.comm.plugin.download;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.net.NetworkClient;
import com.qq.e.comm.net.NetworkClientImpl;
import com.qq.e.comm.net.rr.PlainRequest;
import com.qq.e.comm.net.rr.Request;
import com.qq.e.comm.util.GDTLogger;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickStatReporter {

	private final String adId;

	public ClickStatReporter(String adId) {
		this.adId = adId;
	}

	public void report(int code, String extra) {
		post("clickstat", code, adId, extra);
	}

	/**
	 * POSTs the code, and the ad id and extra when given, as JSON to the SDK server's path.
	 */
	public static void post(String path, int code, String adId, String extra) {
		try {
			// JSONObject.put with a null value removes the key, so a null adId or extra is left
			// out; post("clickerror", 1, null, null) sends {"code":1}, as AdClickTest expects.
			String body = new JSONObject().put("code", code).put("adid", adId)
					.put("extra", extra).toString();
			Request request = new PlainRequest(GDTADManager.getInstance().getSdkServer() + "/" + path,
					Request.Method.POST, body.getBytes(StandardCharsets.UTF_8));
			request.addHeader("Content-Type", "application/json");
			// No callback is passed, so a failed or rejected report is neither retried nor seen
			// here.
			NetworkClientImpl.getInstance().submit(request, NetworkClient.Priority.High, null);
		} catch (JSONException e) {
			GDTLogger.e("report failed: " + e);
		}
	}
}
