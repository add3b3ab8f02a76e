/*
 * Immutable result of one HTTP exchange: the status code and the body decoded as UTF-8, which is
 * empty when the server sent none.
 */
package com.qq.e.comm.net.rr;

public class Response {

	private final int statusCode;
	private final String stringContent;

	public Response(int statusCode, String stringContent) {
		this.statusCode = statusCode;
		this.stringContent = stringContent;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStringContent() {
		return stringContent;
	}
}
