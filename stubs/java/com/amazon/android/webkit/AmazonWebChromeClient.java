// Stand-in for Amazon WebView's chrome client: the fullscreen (custom view) callbacks, handed on from
// android.webkit.WebChromeClient by AmazonWebView.
package com.amazon.android.webkit;

import android.view.View;

public class AmazonWebChromeClient {

	/**
	 * Tells the page that its custom view is gone.
	 */
	public interface CustomViewCallback {

		void onCustomViewHidden();
	}

	public void onShowCustomView(View view, CustomViewCallback callback) {

		// The page asked for fullscreen: unless overridden, it is declined at once.
		callback.onCustomViewHidden();
	}

	public void onHideCustomView() {

	}
}
