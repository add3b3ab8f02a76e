/*
 * Robolectric test of DeviceStatus.getNetworkType. It swaps the shadow ConnectivityManager's
 * active network between calls and checks each mapping, including that a disconnected LTE link
 * reads as UNKNOWN.
 */
package com.qq.e.comm.managers.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Installs a fresh NetworkInfo with the given type, subtype and state, marked available, then
	 * builds a new DeviceStatus and reads the result.
	 */
	private NetworkType on(int type, int subtype, boolean connected) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, subtype, true,
						connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		return new DeviceStatus(context).getNetworkType();
	}

	@Test
	public void readsNetworkTypeOnEachCall() {
		// A subtype of 0 does not matter for Wi-Fi, because the type is checked before the
		// subtype.
		assertEquals(NetworkType.WIFI, on(ConnectivityManager.TYPE_WIFI, 0, true));
		assertEquals(NetworkType.NET_2G, on(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
		assertEquals(NetworkType.NET_3G, on(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true));
		assertEquals(NetworkType.NET_4G, on(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
		assertEquals(NetworkType.UNKNOWN, on(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false));
	}
}
