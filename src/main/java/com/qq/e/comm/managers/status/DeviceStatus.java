/*
 * Maps the network that Android reports as active into the coarse NetworkType buckets: Wi-Fi, 2G,
 * 3G, 4G or UNKNOWN, holding only the context it was built with.
 */
package com.qq.e.comm.managers.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class DeviceStatus {

	private final Context context;

	public DeviceStatus(Context context) {
		this.context = context;
	}

	/**
	 * Read from the ConnectivityManager on each call.
	 */
	public NetworkType getNetworkType() {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as UNKNOWN, so a disconnected LTE
		// link yields UNKNOWN rather than NET_4G.
		if (info == null || !info.isConnected()) {
			return NetworkType.UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.WIFI;
		}
		// Any other transport, such as Ethernet or Bluetooth, also falls to UNKNOWN; only cellular
		// goes on to the subtype check.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NetworkType.UNKNOWN;
		}
		// The cellular subtype picks the generation: NETWORK_TYPE_EDGE gives NET_2G and
		// NETWORK_TYPE_HSPA gives NET_3G, while subtypes not listed here, newer ones included,
		// give UNKNOWN.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return NetworkType.NET_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return NetworkType.NET_3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NetworkType.NET_4G;
			default:
				return NetworkType.UNKNOWN;
		}
	}
}
