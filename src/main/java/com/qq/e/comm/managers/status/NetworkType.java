/*
 * Coarse connection classes, each carrying a fixed integer code from 0 to 4.
 */
package com.qq.e.comm.managers.status;

public enum NetworkType {
	UNKNOWN(0), WIFI(1), NET_2G(2), NET_3G(3), NET_4G(4);

	private final int connValue;

	NetworkType(int connValue) {
		this.connValue = connValue;
	}

	public int getConnValue() {
		return connValue;
	}
}
