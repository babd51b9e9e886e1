// Stand-in for Amazon WebView's settings: hands each call on to the android.webkit.WebSettings of
// the WebView inside AmazonWebView.
package com.amazon.android.webkit;

import android.webkit.WebSettings;

public class AmazonWebSettings {

	private final WebSettings mSettings;

	AmazonWebSettings(WebSettings settings) {

		mSettings = settings;
	}

	public void setBuiltInZoomControls(boolean enabled) {

		mSettings.setBuiltInZoomControls(enabled);
	}

	/**
	 * android.webkit has no switch for double-tap zoom alone; it comes with zoom support.
	 */
	public void setDoubleTapToZoomEnabled(boolean enabled) {

		mSettings.setSupportZoom(enabled);
	}

	public void setJavaScriptEnabled(boolean enabled) {

		mSettings.setJavaScriptEnabled(enabled);
	}
}
