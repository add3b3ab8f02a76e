/*
 * Hosts an in-app WebView that loads the "url" extra, closing at once for any other delegate name.
 */
package com.qq.e.comm.plugin.apps;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The library's own screen; the "gdt_activity_delegate_name" extra picks what it shows.
 */
public class DelegateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only "innerBrowser" is handled, and a missing extra also finishes the activity before
		// any view is set.
		if (!"innerBrowser".equals(getIntent().getStringExtra("gdt_activity_delegate_name"))) {
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
