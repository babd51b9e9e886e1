/*
 * startSetup binds the service and, once it checks out, stores it in mService; the query and
 * consume calls copy mService when called and do their service work on the single worker thread,
 * while launchPurchaseFlow calls the service directly and parks its request code, type and
 * listener until handleActivityResult answers them. startSetup's listener must report success
 * before the other operations can work, since until then mService is null and they fail with
 * billing unavailable. After dispose, queued work is dropped and callbacks sent through post are
 * skipped.
 */
package com.jalmevio.songfanatik.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Google Play In-app Billing v3 for a screen: binds Play's billing service, queries products and
 * purchases, runs the buy flow and consumes purchases. Service calls of the async operations run
 * one after another on a worker thread; every listener is called on the main thread.
 */
public class IabHelper {

	/**
	 * 0 is Play's success code; the negative IABHELPER_ codes are made up here to report local
	 * failures such as a remote exception or a malformed answer.
	 */
	static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_INVALID_CONSUMPTION = -1010;
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {

		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {

		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {

		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {

		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {

		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	/**
	 * Every async result goes through post on this main-looper handler, so listeners run on the
	 * main thread even though the work ran on mWorker.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so async operations run strictly in the order they were asked, e.g. a consume
	 * queued after an inventory query waits for it.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private ServiceConnection mConnection;
	/**
	 * Null until setup succeeds and again after unbind or a disconnect; volatile so a caller on
	 * another thread reads the latest value.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * Gates the subs pass of the inventory query and the subscription buy flow.
	 */
	private boolean mSubscriptionsSupported;
	/**
	 * Set only by dispose and never reset, so a disposed helper stays silent.
	 */
	private boolean mDisposed;

	/**
	 * State of the one pending purchase: a second launch before the first answers overwrites it.
	 */
	private int mRequestCode;
	private String mPurchaseType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {

		mContext = context;
	}

	/**
	 * Binds Play's billing service and checks that it bills in-app items; the listener hears
	 * the outcome on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {

		// Drops any earlier binding so a repeated startSetup holds one connection.
		unbind();
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {

				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service == null ? RESPONSE_BILLING_UNAVAILABLE
							: service.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
					if (response == RESPONSE_OK) {
						// Checked only after in-app billing passes; a non-OK answer here leaves
						// subscriptions off without failing setup.
						mSubscriptionsSupported = service.isBillingSupported(API_VERSION, mContext.getPackageName(), "subs") == RESPONSE_OK;
						// Published only on success, so after a failed setup the other operations
						// still see null.
						mService = service;
					}
					result = new IabResult(response, "Billing setup");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing setup: " + e);
				}
				if (result.isFailure()) {
					// A failed check releases the binding rather than leaving the service bound.
					unbind();
				}
				// dispose may have run while the bind was pending; then nobody is told.
				if (!mDisposed) {
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When the bind is refused the listener hears the failure at once, before startSetup
		// returns.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			mConnection = null;
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Unbinds the service; the helper answers no listener afterwards.
	 */
	public void dispose() {

		mDisposed = true;
		unbind();
		mPurchaseListener = null;
		// Interrupts the worker and drops queued operations; their results would be skipped by
		// post anyway.
		mWorker.shutdownNow();
	}

	private void unbind() {

		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
	}

	/**
	 * Lists the purchases owned and, if querySkuDetails, the details of moreSkus and of the
	 * products owned.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {

		// Captured on the caller's thread so the worker uses the binder of the moment the query
		// was asked.
		final IInAppBillingService service = mService;
		mWorker.execute(new Runnable() {

			@Override
			public void run() {

				Inventory inv = new Inventory();
				IabResult result = new IabResult(RESPONSE_OK, "Inventory");
				try {
					if (service == null) {
						result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up");
					}
					// Pass 0 reads in-app items, pass 1 subscriptions; the loop stops at the first
					// failure, and the subs pass is skipped when setup found them unsupported.
					for (int i = 0; i < 2 && result.isSuccess(); ++i) {
						String type = i == 0 ? "inapp" : "subs";
						if (i == 1 && !mSubscriptionsSupported) {
							break;
						}
						result = queryPurchases(service, type, inv);
						if (result.isSuccess() && querySkuDetails) {
							result = querySkuDetails(service, type, moreSkus, inv);
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory: " + e);
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Inventory: " + e);
				}

				final IabResult r = result;
				// A failure hands the listener no inventory, even if the in-app pass had already
				// filled part of it.
				final Inventory in = r.isSuccess() ? inv : null;
				post(new Runnable() {

					@Override
					public void run() {

						listener.onQueryInventoryFinished(r, in);
					}
				});
			}
		});
	}

	private IabResult queryPurchases(IInAppBillingService service, String type, Inventory inv) throws RemoteException, JSONException {

		String continuation = null;
		do {
			// Play pages the owned items: each answer may carry a continuation token for the next
			// call, and a null or empty token ends the loop, e.g. three pages take three calls.
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), type, continuation);
			int response = responseCode(owned);
			if (response != RESPONSE_OK) {
				return new IabResult(response, "Owned items of type " + type);
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items of type " + type + " lack their data");
			}
			for (int i = 0; i < data.size(); ++i) {
				Purchase p = new Purchase(type, data.get(i), signatures.get(i));
				// Keyed by SKU, so a SKU seen twice keeps its later purchase.
				inv.mPurchaseMap.put(p.getSku(), p);
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null && continuation.length() > 0);
		return new IabResult(RESPONSE_OK, "Owned items");
	}

	private IabResult querySkuDetails(IInAppBillingService service, String type, List<String> moreSkus, Inventory inv)
			throws RemoteException, JSONException {

		// The owned SKUs of this type plus moreSkus without repeats: owned [a, b] and moreSkus [b,
		// c] give [a, b, c]. moreSkus is added on both the in-app and the subs pass.
		ArrayList<String> skus = new ArrayList<String>();
		for (Purchase p : inv.mPurchaseMap.values()) {
			if (p.mItemType.equals(type)) {
				skus.add(p.getSku());
			}
		}
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		// Play answers at most 20 products a call.
		for (int from = 0; from < skus.size(); from += 20) {
			Bundle query = new Bundle();
			// 45 SKUs take three calls, for 0 to 19, 20 to 39 and 40 to 44; the sublist is copied
			// because the bundle needs an ArrayList.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
			int response = responseCode(details);
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (response != RESPONSE_OK || list == null) {
				// An OK answer without a details list is reported as a bad response.
				return new IabResult(response != RESPONSE_OK ? response : IABHELPER_BAD_RESPONSE, "Details of type " + type);
			}
			for (String json : list) {
				SkuDetails d = new SkuDetails(json);
				inv.mSkuMap.put(d.getSku(), d);
			}
		}
		return new IabResult(RESPONSE_OK, "Details");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {

		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, payload);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String payload) {

		launchPurchaseFlow(act, sku, "subs", requestCode, listener, payload);
	}

	/**
	 * Opens Play's purchase screen for sku; its answer arrives through handleActivityResult.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener,
			String payload) {

		IabResult failure;
		try {
			// Setup and subscription support are checked before Play is asked for a buy intent.
			if (mService == null) {
				failure = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up");
			} else if ("subs".equals(type) && !mSubscriptionsSupported) {
				failure = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Subscriptions are not available");
			} else {
				Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, type, payload);
				int response = responseCode(buy);
				if (response == RESPONSE_OK) {
					PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
					// Saved before the screen opens so handleActivityResult can match its answer
					// to this flow.
					mRequestCode = requestCode;
					mPurchaseType = type;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Buy intent of " + sku);
			}
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Buy intent: " + e);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so the listener just saved is dropped and told directly
			// below.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase screen: " + e);
		}
		// Every failure reaches the listener synchronously on the caller's thread, not through
		// post.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the purchase screen's answer from the activity's onActivityResult; returns false if
	 * the result is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for other request codes, or with no purchase pending, are left to the activity's
		// own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call so each flow is answered only once.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A missing result intent counts as a bad response; extras without RESPONSE_CODE read as
		// OK through responseCode.
		int response = data == null ? IABHELPER_BAD_RESPONSE : responseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			try {
				purchase = new Purchase(mPurchaseType, data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(RESPONSE_OK, "Purchase");
			} catch (JSONException | NullPointerException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data: " + e);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(response, "Purchase failed");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel with no intent is reported as the user cancelling, so null data gives
			// RESPONSE_USER_CANCELED, while a cancel carrying a code keeps it.
			result = new IabResult(response == IABHELPER_BAD_RESPONSE ? RESPONSE_USER_CANCELED : response, "Purchase cancelled");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase result " + resultCode);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes a bought in-app item so it can be bought again; listener may be null.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {

		// Captured now, as in queryInventoryAsync; with listener null the result is computed and
		// discarded.
		final IInAppBillingService service = mService;
		mWorker.execute(new Runnable() {

			@Override
			public void run() {

				final IabResult result = consume(service, purchase);
				if (listener != null) {
					post(new Runnable() {

						@Override
						public void run() {

							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		});
	}

	/**
	 * Consumes each purchase in turn; listener may be null.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {

		final IInAppBillingService service = mService;
		mWorker.execute(new Runnable() {

			@Override
			public void run() {

				final List<IabResult> results = new ArrayList<IabResult>(purchases.size());
				for (Purchase p : purchases) {
					results.add(consume(service, p));
				}
				if (listener != null) {
					post(new Runnable() {

						@Override
						public void run() {

							listener.onConsumeMultiFinished(purchases, results);
						}
					});
				}
			}
		});
	}

	private IabResult consume(IInAppBillingService service, Purchase purchase) {

		if (service == null) {
			return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up");
		}
		// Only in-app items are consumable; a subscription gets an invalid-consumption result
		// without calling Play.
		if (!"inapp".equals(purchase.mItemType)) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type " + purchase.mItemType + " can't be consumed");
		}
		try {
			return new IabResult(service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()),
					"Consume " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume: " + e);
		}
	}

	/**
	 * RESPONSE_CODE of a Play answer: absent means OK, and some Play versions send it as a long.
	 */
	private static int responseCode(Bundle b) {

		// A null bundle and a missing code both read as OK.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return RESPONSE_OK;
		}
		// Any Number is accepted, e.g. a Long 0L gives 0; a value of another type counts as a bad
		// response.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private void post(final Runnable r) {

		mMainHandler.post(new Runnable() {

			@Override
			public void run() {

				// Checked when the callback runs on the main thread, so one posted before dispose
				// but run after is dropped.
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}
}
