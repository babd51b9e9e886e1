package com.jalmevio.songfanatik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.gms.ads.AdView;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.iab.IabHelper;
import com.jalmevio.songfanatik.iab.IabResult;
import com.jalmevio.songfanatik.iab.Inventory;

/**
 * Base of the app's screens: counts the live activities, shows the banner ad and sets up billing
 * (Google Play's through mIabHelper, or Amazon's on Amazon devices, with this as its listener).
 */
public class BaseActivity extends ActionBarActivity implements IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, PurchasingListener {

	/**
	 * Activities created and not yet destroyed; 0 means no screen of the app is alive.
	 */
	public static int NumInstances;
	/**
	 * Set by SfSession.setInfo: premium accounts see no ads.
	 */
	public static boolean ShowAds = true;

	/**
	 * Google Play billing; null on Amazon devices.
	 */
	protected IabHelper mIabHelper;
	/**
	 * Set once the helper's setup succeeded.
	 */
	protected boolean mIabSetupped;
	/**
	 * Set while a billing operation and the server work that follows it run.
	 */
	protected boolean mIabOperationInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		++NumInstances;

		if (Utils.isAmazon) {
			PurchasingService.registerListener(this, this);
		} else {
			mIabHelper = new IabHelper(this);
			mIabHelper.startSetup(this);
		}
	}

	@Override
	protected void onDestroy() {

		--NumInstances;
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Once billing is set up, queries the purchases owned; a failed setup leaves billing off.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {

		if (result.isSuccess()) {
			mIabSetupped = true;
			mIabOperationInProgress = true;
			mIabHelper.queryInventoryAsync(false, null, this);
		}
	}

	/**
	 * Ends the busy state of the inventory query; subclasses handle what it found.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

		mIabOperationInProgress = false;
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {

	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

	}

	protected void setupBannerAd(ViewGroup container, String... keywords) {

		if (ShowAds) {

			AdView adView = new AdView(this);
			container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adView.loadAd(Utils.makeAdRequest(keywords));
		}
	}
}
