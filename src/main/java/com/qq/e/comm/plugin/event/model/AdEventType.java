/*
 * Event kinds that AdClickTest sees fired around browser and download clicks.
 */
package com.qq.e.comm.plugin.event.model;

public enum AdEventType {
	ADOpenOverlay, ADLeftApplication
}
