// Stand-in for Amazon WebView's factory: once initialised for the process, it puts an
// android.webkit.WebView inside each AmazonWebView it is given.
package com.amazon.android.webkit;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AmazonWebKitFactory {

	private boolean mInitialized;

	AmazonWebKitFactory() {

	}

	/**
	 * Must run once before initializeWebView; later calls do nothing.
	 */
	public synchronized void initialize(Context context) {

		mInitialized = true;
	}

	/**
	 * Gives the view its engine. A private view keeps no cache and no form data.
	 * @throws IllegalStateException when initialize has not run
	 */
	public synchronized void initializeWebView(AmazonWebView view, int backgroundColor, boolean privateBrowsing, Bundle extras) {

		if (!mInitialized) {
			throw new IllegalStateException("AmazonWebKitFactory is not initialized");
		}
		WebView webView = new WebView(view.getContext());
		webView.setBackgroundColor(backgroundColor);
		if (privateBrowsing) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setSaveFormData(false);
		}
		view.setWebView(webView);
	}
}
