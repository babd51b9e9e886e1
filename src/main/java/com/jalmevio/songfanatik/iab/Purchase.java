package com.jalmevio.songfanatik.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase Play reports: its INAPP_PURCHASE_DATA JSON and signature, with the item type it was
 * bought as ("inapp" or "subs").
 */
public class Purchase {

	final String mItemType;
	private final String mJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;
	private final int mPurchaseState;

	Purchase(String itemType, String json, String signature) throws JSONException {

		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mJson = json;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
		mPurchaseState = o.optInt("purchaseState");
	}

	/**
	 * 0 purchased, 1 cancelled, 2 refunded.
	 */
	public int getPurchaseState() {

		return mPurchaseState;
	}

	public String getSku() {

		return mSku;
	}

	public String getToken() {

		return mToken;
	}

	public String getDeveloperPayload() {

		return mDeveloperPayload;
	}

	@Override
	public String toString() {

		return "Purchase(" + mItemType + "): " + mJson + " signature: " + mSignature;
	}
}
