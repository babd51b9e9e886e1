// Stand-in for Google Play's In-app Billing v3 service (com.android.vending), with its purchase screen; it answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a small catalogue and holds no purchase. A buy ends cancelled unless a test calls
 * letNextPurchaseThrough on this instance; the host registers the binder with Robolectric as the
 * service bound for the BIND action.
 */
public class BillingServiceStandIn extends Service {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	/** Action of the purchase screen intent handed back by getBuyIntent. */
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
			ALREADY_OWNED = 7, NOT_OWNED = 8;

	/** The catalogue: SKU, type ("inapp" or "subs"), title, price. */
	private static final String[][] CATALOGUE = {
		{ "songfanatik_songoffvote", "inapp", "Song-off vote", "$0.99" },
		{ "songfanatik_100slots", "inapp", "100 video slots", "$1.99" },
		{ "songfanatik_premium", "subs", "Premium artist", "$4.99" },
	};

	/** Owned purchases by SKU, as their purchase data JSON. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private Intent pendingBuy;
	private boolean paying;
	private int orders;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {

			return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {

			Bundle out = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				out.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
				return out;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String[] p : CATALOGUE) {
				if (skus.contains(p[0]) && p[1].equals(type)) {
					details.add(json("productId", p[0], "type", p[1], "title", p[2], "price", p[3]).toString());
				}
			}
			out.putInt("RESPONSE_CODE", OK);
			out.putStringArrayList("DETAILS_LIST", details);
			return out;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {

			Bundle out = new Bundle();
			String[] product = find(sku);
			if (product == null || !product[1].equals(type)) {
				out.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			} else if (owned.containsKey(sku)) {
				out.putInt("RESPONSE_CODE", ALREADY_OWNED);
			} else {
				pendingBuy = new Intent(PURCHASE_ACTION).putExtra("packageName", packageName).putExtra("sku", sku)
						.putExtra("developerPayload", developerPayload);
				out.putInt("RESPONSE_CODE", OK);
				out.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, pendingBuy,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return out;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {

			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (JSONObject p : owned.values()) {
				if (type.equals(find(p.optString("productId"))[1])) {
					skus.add(p.optString("productId"));
					data.add(p.toString());
					signatures.add("");
				}
			}
			Bundle out = new Bundle();
			out.putInt("RESPONSE_CODE", OK);
			out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return out;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {

			for (JSONObject p : owned.values()) {
				if (p.optString("purchaseToken").equals(purchaseToken) && "inapp".equals(find(p.optString("productId"))[1])) {
					owned.remove(p.optString("productId"));
					return OK;
				}
			}
			return NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	/**
	 * Test-only: the purchase screen lets the next buy go through as paid.
	 */
	public void letNextPurchaseThrough() {

		paying = true;
	}

	/**
	 * The purchase screen's answer to the last buy intent: the data Play hands back to the
	 * activity. Unless a test let this purchase through, the user cancels and nothing is owned.
	 */
	public Intent finishPurchaseScreen() {

		Intent result = new Intent();
		if (pendingBuy == null || !paying) {
			result.putExtra("RESPONSE_CODE", USER_CANCELED);
		} else {
			paying = false;
			String sku = pendingBuy.getStringExtra("sku");
			JSONObject purchase = json("orderId", "GPA.standin." + (++orders), "packageName", pendingBuy.getStringExtra("packageName"),
					"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
					"developerPayload", pendingBuy.getStringExtra("developerPayload"), "purchaseToken", "ptoken:" + buyerOf(pendingBuy)
					+ ":" + UUID.randomUUID());
			owned.put(sku, purchase);
			result.putExtra("RESPONSE_CODE", OK);
			result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
			result.putExtra("INAPP_DATA_SIGNATURE", "");
		}
		pendingBuy = null;
		return result;
	}

	/**
	 * The activity result code going with finishPurchaseScreen's data.
	 */
	public static int resultCodeOf(Intent data) {

		return data.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	/**
	 * The buyer a Play purchase token leads the app's server to: the user_id of the developer payload, as Google's
	 * purchase record would show it. The server stand-in reads it from the token's "ptoken:<user_id>:" form.
	 */
	private static String buyerOf(Intent buy) {

		try {
			return new JSONObject(buy.getStringExtra("developerPayload")).optString("user_id");
		} catch (JSONException | NullPointerException e) {
			return "";
		}
	}

	private static String[] find(String sku) {

		for (String[] p : CATALOGUE) {
			if (p[0].equals(sku)) {
				return p;
			}
		}
		return null;
	}

	private static JSONObject json(Object... pairs) {

		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
