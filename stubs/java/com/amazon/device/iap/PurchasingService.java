// Stand-in for Amazon In-App Purchasing 2.0's PurchasingService (com.amazon.device.iap); it answers unpaid.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon's purchasing calls, answered on the main thread through the registered listener. The
 * catalogue lists products with prices; no receipt is held, and a purchase fails (the user backed
 * out) unless a test called letNextPurchaseThrough first.
 */
public final class PurchasingService {

	/** The stand-in is Amazon's sandbox. */
	public static final boolean IS_SANDBOX_MODE = true;

	/**
	 * The catalogue: SKU, type, title, price in US dollars and, for a subscription, the SKU its
	 * receipts carry: it is bought by its term SKU and its receipts name the parent subscription's SKU.
	 */
	private static final Object[][] CATALOGUE = {
		{ "com.jalmevio.songfanatik.purchase_songoff_vot", ProductType.CONSUMABLE, "Song-off vote", "0.99" },
		{ "com.jalmevio.songfanatik.video_slots", ProductType.ENTITLED, "100 video slots", "1.99" },
		{ "SF_Premium", ProductType.SUBSCRIPTION, "Premium artist", "4.99", "com.jalmevio.songfanatik.premium_artist" },
	};

	private static final UserData USER = new UserData("amzn1.account.standin");
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** Receipts bought and not cancelled; a consumable's leaves once its fulfilment is reported. */
	private static final List<Receipt> RECEIPTS = new ArrayList<Receipt>();
	private static PurchasingListener listener;
	private static boolean paying;
	private static int receipts;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {

		listener = purchasingListener;
	}

	/**
	 * Test-only: the next purchase goes through as paid.
	 */
	public static void letNextPurchaseThrough() {

		paying = true;
	}

	public static void getProductData(final Set<String> skus) {

		final Map<String, Product> products = new HashMap<String, Product>();
		for (Object[] p : CATALOGUE) {
			if (skus.contains(p[0])) {
				products.put((String) p[0], new Product((String) p[2],
						new Price(Currency.getInstance("USD"), new BigDecimal((String) p[3]))));
			}
		}
		answer(new Runnable() {

			@Override
			public void run() {

				listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
			}
		});
	}

	/**
	 * All receipts on one page; reset makes no difference here.
	 */
	public static void getPurchaseUpdates(boolean reset) {

		final List<Receipt> list = new ArrayList<Receipt>(RECEIPTS);
		answer(new Runnable() {

			@Override
			public void run() {

				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER,
						list, false));
			}
		});
	}

	public static void purchase(String sku) {

		ProductType type = null;
		String receiptSku = null;
		for (Object[] p : CATALOGUE) {
			if (p[0].equals(sku)) {
				type = (ProductType) p[1];
				receiptSku = (String) p[p.length > 4 ? 4 : 0];
			}
		}
		PurchaseResponse.RequestStatus status;
		Receipt receipt = null;
		if (type == null) {
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		} else if (type != ProductType.CONSUMABLE && owns(receiptSku)) {
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		} else if (!paying) {
			status = PurchaseResponse.RequestStatus.FAILED;
		} else {
			paying = false;
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
			receipt = new Receipt("receipt.standin." + (++receipts), receiptSku, type, false);
			RECEIPTS.add(receipt);
		}
		final PurchaseResponse response = new PurchaseResponse(status, USER, receipt);
		answer(new Runnable() {

			@Override
			public void run() {

				listener.onPurchaseResponse(response);
			}
		});
	}

	/**
	 * A fulfilled or unavailable consumable is used up; entitlements and subscriptions stay.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {

		for (Iterator<Receipt> it = RECEIPTS.iterator(); it.hasNext();) {
			Receipt r = it.next();
			if (r.getReceiptId().equals(receiptId) && r.getProductType() == ProductType.CONSUMABLE) {
				it.remove();
			}
		}
	}

	private static boolean owns(String sku) {

		for (Receipt r : RECEIPTS) {
			if (r.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private static void answer(Runnable r) {

		if (listener != null) {
			MAIN.post(r);
		}
	}
}
