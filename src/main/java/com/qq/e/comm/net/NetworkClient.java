package com.qq.e.comm.net;

import com.qq.e.comm.net.rr.Request;

public interface NetworkClient {

	/**
	 * High is the only value, and NetworkClientImpl does not read the priority.
	 */
	enum Priority {
		High
	}

	/**
	 * callback may be null when the caller does not need the response.
	 */
	void submit(Request request, Priority priority, NetworkCallBack callback);
}
