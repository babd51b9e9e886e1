package com.jalmevio.songfanatik.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: product details and the purchases owned, each by SKU.
 */
public class Inventory {

	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * The store's details of a product, or null if it was not asked for or the store lacks it.
	 */
	public SkuDetails getSkuDetails(String sku) {

		return mSkuMap.get(sku);
	}

	/**
	 * The purchase of a product owned and not yet consumed, or null.
	 */
	public Purchase getPurchase(String sku) {

		return mPurchaseMap.get(sku);
	}
}
