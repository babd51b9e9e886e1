// Stand-in for Amazon WebView's factory registry: one process-wide factory built on
// android.webkit.WebView.
package com.amazon.android.webkit;

public final class AmazonWebKitFactories {

	private static final AmazonWebKitFactory DEFAULT = new AmazonWebKitFactory();

	private AmazonWebKitFactories() {

	}

	public static AmazonWebKitFactory getDefaultFactory() {

		return DEFAULT;
	}
}
