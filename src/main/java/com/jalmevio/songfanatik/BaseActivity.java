package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.jalmevio.songfanatik.etc.Utils;

/**
 * Base of the app's screens: counts the live activities and shows the banner ad.
 */
public class BaseActivity extends ActionBarActivity {

	/**
	 * Activities created and not yet destroyed; 0 means no screen of the app is alive.
	 */
	public static int NumInstances;
	/**
	 * Set by SfSession.setInfo: premium accounts see no ads.
	 */
	public static boolean ShowAds = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		++NumInstances;
	}

	@Override
	protected void onDestroy() {

		--NumInstances;
		super.onDestroy();
	}

	protected void setupBannerAd(ViewGroup container, String... keywords) {

		if (ShowAds) {

			AdView adView = new AdView(this);
			container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adView.loadAd(Utils.makeAdRequest(keywords));
		}
	}
}
