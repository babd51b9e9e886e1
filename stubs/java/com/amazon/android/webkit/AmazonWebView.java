// Stand-in for Amazon WebView: a frame holding the android.webkit.WebView that AmazonWebKitFactory
// puts in it, with each call handed on to that WebView.
package com.amazon.android.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AmazonWebView extends FrameLayout {

	private WebView mWebView;

	public AmazonWebView(Context context) {

		super(context);
	}

	void setWebView(WebView webView) {

		if (mWebView != null) {
			removeView(mWebView);
		}
		mWebView = webView;
		addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Hands the page's fullscreen requests on to the client.
	 */
	public void setWebChromeClient(final AmazonWebChromeClient client) {

		mWebView.setWebChromeClient(client == null ? null : new WebChromeClient() {

			@Override
			public void onShowCustomView(View view, final CustomViewCallback callback) {

				client.onShowCustomView(view, new AmazonWebChromeClient.CustomViewCallback() {

					@Override
					public void onCustomViewHidden() {

						callback.onCustomViewHidden();
					}
				});
			}

			@Override
			public void onHideCustomView() {

				client.onHideCustomView();
			}
		});
	}

	public AmazonWebSettings getSettings() {

		return new AmazonWebSettings(mWebView.getSettings());
	}

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public void addJavascriptInterface(Object object, String name) {

		mWebView.addJavascriptInterface(object, name);
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

		mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public void loadUrl(String url) {

		mWebView.loadUrl(url);
	}

	public void stopLoading() {

		mWebView.stopLoading();
	}

	public void onResume() {

		mWebView.onResume();
	}

	public void onPause() {

		mWebView.onPause();
	}
}
