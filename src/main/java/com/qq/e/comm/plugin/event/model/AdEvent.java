/*
 * An event type plus positional parameters, passed to an AdEventNotifier; the array is kept as
 * given.
 */
package com.qq.e.comm.plugin.event.model;

public class AdEvent {

	private final AdEventType type;
	private final Object[] paras;

	public AdEvent(AdEventType type, Object[] paras) {
		this.type = type;
		this.paras = paras;
	}

	public AdEventType getType() {
		return type;
	}

	public Object[] getParas() {
		return paras;
	}
}
