/*
 * Holds process-wide SDK state in one eagerly created singleton: the application context and the
 * app and device status objects that initWith builds, plus the base URL that ClickStatReporter
 * builds report addresses on. Fields are volatile so values set on one thread are seen by worker
 * threads, and the getters return null until initWith has run.
 */
package com.qq.e.comm.managers;

import android.content.Context;

import com.qq.e.comm.managers.status.APPStatus;
import com.qq.e.comm.managers.status.DeviceStatus;

public class GDTADManager {

	private static final GDTADManager INSTANCE = new GDTADManager();

	private volatile Context appContext;
	private volatile APPStatus appStatus;
	private volatile DeviceStatus deviceStatus;
	// The SDK server: product detail, click stats and click errors go there.
	private volatile String sdkServer = "https://ads.example";

	public static GDTADManager getInstance() {
		return INSTANCE;
	}

	public void initWith(Context context, String appId) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an Activity.
		appContext = context.getApplicationContext();
		appStatus = new APPStatus(appId);
		deviceStatus = new DeviceStatus(appContext);
	}

	public Context getAppContext() {
		return appContext;
	}

	public APPStatus getAppStatus() {
		return appStatus;
	}

	public DeviceStatus getDeviceStatus() {
		return deviceStatus;
	}

	public String getSdkServer() {
		return sdkServer;
	}

	public void setSdkServer(String url) {
		sdkServer = url;
	}
}
