package com.qq.e.comm.plugin.event;

import com.qq.e.comm.plugin.event.model.AdEvent;

/**
 * Handed in by the ad that calls the library.
 */
public interface AdEventNotifier {

	/**
	 * Receives events such as ADOpenOverlay and ADLeftApplication.
	 */
	void fireEvent(AdEvent event);
}
