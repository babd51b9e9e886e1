package com.jalmevio.songfanatik.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from one entry of getSkuDetails' DETAILS_LIST.
 */
public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {

		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	String getSku() {

		return mSku;
	}

	public String getTitle() {

		return mTitle;
	}

	/**
	 * The price formatted for display, with its currency, e.g. "$0.99".
	 */
	public String getPrice() {

		return mPrice;
	}
}
