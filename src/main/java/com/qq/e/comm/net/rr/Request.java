/*
 * Describes one HTTP call for NetworkClientImpl: its URL, method, optional body bytes and headers.
 */
package com.qq.e.comm.net.rr;

import java.util.HashMap;
import java.util.Map;

public abstract class Request {

	public enum Method {
		GET, POST
	}

	private final String url;
	private final Method method;
	private final byte[] body;
	/**
	 * A header added again replaces the earlier value of the same name; getHeaders returns this
	 * map itself.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();

	protected Request(String url, Method method, byte[] body) {
		this.url = url;
		this.method = method;
		// The body array is stored as given; null means no request body.
		this.body = body;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getUrl() {
		return url;
	}

	public Method getMethod() {
		return method;
	}

	public byte[] getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
