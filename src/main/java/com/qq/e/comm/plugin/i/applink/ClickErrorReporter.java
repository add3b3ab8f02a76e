/*
 * Posts a click error code to the clickerror path, with no ad id or extra.
 */
package com.qq.e.comm.plugin.i.applink;

import com.qq.e.comm.plugin.download.ClickStatReporter;

class ClickErrorReporter {

	static class ClickError {
		final int code;

		ClickError(int code) {
			this.code = code;
		}
	}

	static void report(ClickError error) {
		ClickStatReporter.post("clickerror", error.code, null, null);
	}
}
