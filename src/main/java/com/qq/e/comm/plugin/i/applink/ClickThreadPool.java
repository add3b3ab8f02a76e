package com.qq.e.comm.plugin.i.applink;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fixed at three threads; further tasks wait in the queue until one is free.
 */
class ClickThreadPool {

	// The confirm dialog, the click request and the product detail of one click.
	static final ExecutorService executor = Executors.newFixedThreadPool(3);
}
