/*
 * Runs the in-app store screen for two billing back ends, chosen by Utils.isAmazon: the IabHelper
 * path and the Amazon PurchasingService path. Each path first fills three offer panels (song-off
 * vote, slots, premium) with titles and prices and records purchases already on the device. A
 * StoreThread then posts those purchases to the server, asks the server which upgrades the user
 * owns, and hides panels for owned upgrades through success(). New purchases started from the
 * buttons are registered through queued ApiJsonObjectRequests whose listeners consume or fulfil
 * them. mIabOperationInProgress, mRequest and the network overlay are shared by all these flows.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.iab.IabHelper;
import com.jalmevio.songfanatik.iab.IabResult;
import com.jalmevio.songfanatik.iab.Inventory;
import com.jalmevio.songfanatik.iab.Purchase;
import com.jalmevio.songfanatik.iab.SkuDetails;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.net.ApiException;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.NetworkThread;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the three buy buttons and the retry button, and receives IabHelper purchase
 * results; the setup, inventory and Amazon callbacks below are overrides inherited through
 * BaseActivity.
 */
public class StoreActivity extends BaseActivity implements View.OnClickListener, IabHelper.OnIabPurchaseFinishedListener {
	
	/**
	 * Request code handed to both IabHelper launch methods so the purchase result can be matched
	 * back to this screen.
	 */
	private static final int RC_BUY = 2977;
	
	/**
	 * Amazon user ID from the first successful purchase-updates response; StoreThread sends it as
	 * amazon_id when registering receipts, and later responses are only checked against it.
	 */
	private String mAmazonID;
	
	private View mProgress;
	private TextView mNetworkLabel;
	
	private View mSongOff;
	private TextView mSongOffTitle;
	private TextView mSongOffDesc;
	private TextView mSongOffButton;
	
	private View mSlots;
	private TextView mSlotsTitle;
	private TextView mSlotsDesc;
	private TextView mSlotsButton;
	
	private View mPremium;
	private TextView mPremiumTitle;
	private TextView mPremiumDesc;
	private TextView mPremiumButton;
	
	private View mRetryButton;
	private View mNetworkLayer;
	
	/**
	 * Purchases the IabHelper inventory reports as owned, or null; pSongOff and pSlots are
	 * consumed and cleared in success() once the server has registered them.
	 */
	private Purchase pSongOff;
	private Purchase pSlots;
	private Purchase pPremium;
	/**
	 * Non-cancelled entitlement receipts for slots and premium found in purchase history; when one
	 * is set, StoreThread registers it and success() hides the matching panel.
	 */
	private Receipt rSlots;
	private Receipt rPremium;
	
	/**
	 * Background sync with the server; a new one is created on each run and the current one is
	 * cancelled in onDestroy.
	 */
	private StoreThread mStoreThread;
	/**
	 * Last queued registration request; it stays set after an error so retry can resend it, and is
	 * cleared to null once the server accepts it.
	 */
	private ApiJsonObjectRequest mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		// Each panel starts hidden and only appears once product details with a price arrive for
		// its SKU.
		mSongOff = findViewById(R.id.skuContSongOff);
		mSongOffTitle = (TextView)mSongOff.findViewById(R.id.skuTitleSongOff);
		mSongOffDesc = (TextView)mSongOff.findViewById(R.id.skuDescSongOff);
		mSongOffButton = (TextView)mSongOff.findViewById(R.id.skuButtonSongOff);
		mSongOffButton.setOnClickListener(this);
		mSongOff.setVisibility(View.GONE);
		
		mSlots = findViewById(R.id.skuContSlots);
		mSlotsTitle = (TextView)mSlots.findViewById(R.id.skuTitleSlots);
		mSlotsDesc = (TextView)mSlots.findViewById(R.id.skuDescSlots);
		mSlotsButton = (TextView)mSlots.findViewById(R.id.skuButtonSlots);
		mSlotsButton.setOnClickListener(this);
		mSlots.setVisibility(View.GONE);
		
		mPremium = findViewById(R.id.skuContPremium);
		mPremiumTitle = (TextView)mPremium.findViewById(R.id.skuTitlePremium);
		mPremiumDesc = (TextView)mPremium.findViewById(R.id.skuDescPremium);
		mPremiumButton = (TextView)mPremium.findViewById(R.id.skuButtonPremium);
		mPremiumButton.setOnClickListener(this);
		mPremium.setVisibility(View.GONE);
		
		mRetryButton = findViewById(R.id.retryButton);
		mRetryButton.setOnClickListener(this);
		mRetryButton.setVisibility(View.GONE);
		
		setupBannerAd((ViewGroup)findViewById(R.id.adContainer), "shop", "store", "upgrades");
		
		// On the Amazon path the full purchase history is requested (reset true) so entitlements
		// bought earlier are found; the chain continues in onPurchaseUpdatesResponse.
		if (Utils.isAmazon)
			PurchasingService.getPurchaseUpdates(true);
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		// On success, details and owned purchases for the three SKUs are queried; on failure setup
		// is simply started again.
		if (result.isSuccess()) {
			List<String> skus = Arrays.asList("songfanatik_songoffvote", "songfanatik_100slots", "songfanatik_premium");
			mIabSetupped = true;
			// Marks a billing operation as running until success(), fail() or a purchase callback
			// clears it.
			mIabOperationInProgress = true;
			mIabHelper.queryInventoryAsync(true, skus, this);
		} else {
			mIabHelper.startSetup(this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		super.onQueryInventoryFinished(result, inv);
		// A failed query stops here, so no panel is shown and no server sync starts; the
		// description field shows the price rather than a description.
		if (!result.isFailure()) {
			SkuDetails s;
			
			s = inv.getSkuDetails("songfanatik_songoffvote");
			if (s != null) {
				mSongOff.setVisibility(View.VISIBLE);
				mSongOffTitle.setText(s.getTitle());
				mSongOffDesc.setText(s.getPrice());
			}
			
			s = inv.getSkuDetails("songfanatik_100slots");
			if (s != null) {
				mSlots.setVisibility(View.VISIBLE);
				mSlotsTitle.setText(s.getTitle());
				mSlotsDesc.setText(s.getPrice());
			}
			
			s = inv.getSkuDetails("songfanatik_premium");
			if (s != null) {
				mPremium.setVisibility(View.VISIBLE);
				mPremiumTitle.setText(s.getTitle());
				mPremiumDesc.setText(s.getPrice());
			}
			
			// Owned purchases are kept so StoreThread can register them with the server before
			// asking for the user's inventory.
			pSongOff = inv.getPurchase("songfanatik_songoffvote");
			if (pSongOff != null)
			    Log.d("SfUiTracer", pSongOff.toString());
			
			pSlots = inv.getPurchase("songfanatik_100slots");
			if (pSlots != null)
				Log.d("SfUiTracer", pSlots.toString());
			
			pPremium = inv.getPurchase("songfanatik_premium");
			if (pPremium != null)
				Log.d("SfUiTracer", pPremium.toString());
			
			mIabOperationInProgress = true;
			showNetworkIndicator(getString(R.string.msg_populating_store));
			mStoreThread = new StoreThread();
			mStoreThread.start();
		}
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// Any status other than SUCCESSFUL is ignored, so on that path product data is never
		// requested.
		if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			if (mAmazonID == null) {
				mAmazonID = purchaseUpdatesResponse.getUserData().getUserId();
			} else {
				if (!mAmazonID.equals(purchaseUpdatesResponse.getUserData().getUserId())) {
					Log.wtf("SfUiTracer", "Different User ID possible?");
				}
			}
			
			// Cancelled receipts are skipped and leftover consumable receipts are reported
			// UNAVAILABLE instead of granted; of the rest only slots and premium receipts are
			// kept, the last one seen winning when a SKU appears twice.
			for (Receipt r : purchaseUpdatesResponse.getReceipts()) {
				if (r.isCanceled())
					continue;
					
				if (r.getProductType() == ProductType.CONSUMABLE) {
					PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.UNAVAILABLE);
					Log.d("SfUiTracer", "Cancelled Receipt " + r.getReceiptId());
					continue;
				}
				
				if ("com.jalmevio.songfanatik.video_slots".equals(r.getSku())) {
					rSlots = r;
					continue;
				}
				
				if ("com.jalmevio.songfanatik.premium_artist".equals(r.getSku())) {
					rPremium = r;
				}
			}
			
			// Results are paged: while hasMore is true the next page is requested with reset false
			// and this method runs again, and only after the last page are the three products'
			// details requested.
			if (purchaseUpdatesResponse.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			} else {
				Set<String> skus = new HashSet<String>(3);
				skus.add("com.jalmevio.songfanatik.purchase_songoff_vot");
				skus.add("com.jalmevio.songfanatik.video_slots");
				skus.add("SF_Premium");
				PurchasingService.getProductData(skus);
			}
		}
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			Map<String, Product> products = productDataResponse.getProductData();
			
			Product s;
			String desc;
			
			s = products.get("com.jalmevio.songfanatik.purchase_songoff_vot");
			if (s != null) {
				// The price is shown as currency symbol, a space, then the plain decimal value, so
				// a price of 0.99 in US dollars becomes "$ 0.99".
				desc = s.getPrice().getCurrency().getSymbol()+' '+s.getPrice().getValue().toPlainString();
				mSongOff.setVisibility(View.VISIBLE);
				mSongOffTitle.setText(s.getTitle());
				mSongOffDesc.setText(desc);
			}
			
			s = products.get("com.jalmevio.songfanatik.video_slots");
			if (s != null) {
				desc = s.getPrice().getCurrency().getSymbol()+' '+s.getPrice().getValue().toPlainString();
				mSlots.setVisibility(View.VISIBLE);
				mSlotsTitle.setText(s.getTitle());
				mSlotsDesc.setText(desc);
			}
			
			s = products.get("SF_Premium");
			if (s != null) {
				desc = s.getPrice().getCurrency().getSymbol()+' '+s.getPrice().getValue().toPlainString();
				mPremium.setVisibility(View.VISIBLE);
				mPremiumTitle.setText(s.getTitle());
				mPremiumDesc.setText(desc);
			}
			
			// Starts the same server sync as the inventory path, now using any receipts gathered
			// earlier.
			mIabOperationInProgress = true;
			showNetworkIndicator(getString(R.string.msg_populating_store));
			mStoreThread = new StoreThread();
			mStoreThread.start();
		}
	}
	
	/**
	 * Called from StoreThread with the server's ownership flags; the work is posted to the UI
	 * thread because it touches views.
	 */
	private void success(final boolean hasSlots, final boolean hasPremium) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Utils.isAmazon) {
					// On the IabHelper path the song-off and slots purchases the thread just
					// registered are handed to consumeAsync, and the fields are cleared so a later
					// sync does not register them again.
					List<Purchase> consumables = new ArrayList<Purchase>(2);
                    if (pSongOff != null)
                        consumables.add(pSongOff);
                    if (pSlots != null)
                        consumables.add(pSlots);
					pSlots = null;
					pSongOff = null;
                    mIabHelper.consumeAsync(consumables, null);
					
					// Slots are hidden only when the server reports them bought; premium is also
					// hidden when the device holds the subscription.
					if (hasSlots)
						mSlots.setVisibility(View.GONE);
                    if (hasPremium || pPremium != null)
                        mPremium.setVisibility(View.GONE);
				} else {
					// On the Amazon path either the server flag or a receipt found on the device
					// hides the panel.
					if (hasSlots || rSlots != null)
						mSlots.setVisibility(View.GONE);
					if (hasPremium || rPremium != null)
						mPremium.setVisibility(View.GONE);
				}

				hideNetworkIndicator();
				mIabOperationInProgress = false;
			}
		});
	}
	
	/**
	 * Logs on the calling thread, then on the UI thread replaces the spinner with a failure
	 * message and shows retry; mRequest is left alone, so retry reruns the sync when it is null.
	 */
	private void fail(Exception e) {
		Log.e("SfHttpTracer", "Store Error", e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mIabOperationInProgress = false;
				showMessage(getString(R.string.msg_populate_failed));
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Each button maps to the SKU of the active back end; only premium goes through the
		// subscription flow.
		if (v == mSongOffButton) {
			if (!Utils.isAmazon)
				purchaseSku("songfanatik_songoffvote", false);
			else
				PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
		} else if (v == mSlotsButton) {
			if (!Utils.isAmazon)
				purchaseSku("songfanatik_100slots", false);
			else
				PurchasingService.purchase("com.jalmevio.songfanatik.video_slots");
		} else if (v == mPremiumButton) {
			if (!Utils.isAmazon)
				purchaseSku("songfanatik_premium", true);
			else
				PurchasingService.purchase("SF_Premium");
		} else if (v == mRetryButton) {
			// With no pending request the whole sync is rerun; otherwise a clone of the failed
			// request is queued and becomes mRequest.
			if (mRequest == null) {
				mIabOperationInProgress = true;
				showNetworkIndicator(getString(R.string.msg_populating_store));
				mStoreThread = new StoreThread();
				mStoreThread.start();
			} else {
				mIabOperationInProgress = true;
				showNetworkIndicator(null);
				mRequest = mRequest.clone();
				SfApplication.queue(mRequest);
			}
		}
	}
	
	/**
	 * Stores the session user ID as JSON developer payload; both registerPurchase methods for
	 * Purchase read it back under user_id, so the key must stay the same on both sides.
	 */
	private void purchaseSku(String sku, boolean subs) {
		try {
			JSONObject developerPayload = new JSONObject();
			developerPayload.put("user_id", SfSession.getSession().userID);
			
			mIabOperationInProgress = true;
			if (!subs) {
				mIabHelper.launchPurchaseFlow(this, sku, RC_BUY, this, developerPayload.toString());
			} else {
				mIabHelper.launchSubscriptionPurchaseFlow(this, sku, RC_BUY, this, developerPayload.toString());
			}
		} catch (JSONException e) {
			// never happens
			throw new AssertionError(e);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// A null purchase or any purchase state other than 0 ends the operation without
		// registering anything.
		if (info == null || info.getPurchaseState() != 0) {
			mIabOperationInProgress = false;
			return;
		}
		
		// Each SKU is registered at its own endpoint through the queued request path.
		if ("songfanatik_songoffvote".equals(info.getSku())) {
			registerPurchase(info, "https://api.sample.example/apiv1.4/shop/register_songoff_vote_purchase_ps");
		} else if ("songfanatik_100slots".equals(info.getSku())) {
			registerPurchase(info, "https://api.sample.example/apiv1.4/shop/register_slot_purchase_ps");
		} else if ("songfanatik_premium".equals(info.getSku())) {
			registerPurchase(info, "https://api.sample.example/apiv1.4/shop/register_premium_purchase_ps");
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// A non-successful response only shows a toast; no request is made.
		if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			String sku = purchaseResponse.getReceipt().getSku();
			if ("com.jalmevio.songfanatik.purchase_songoff_vot".equals(sku)) {
				registerPurchase(purchaseResponse, "https://api.sample.example/apiv1.4/shop/register_songoff_vote_purchase_aa");
			} else if ("com.jalmevio.songfanatik.video_slots".equals(sku)) {
				registerPurchase(purchaseResponse, "https://api.sample.example/apiv1.4/shop/register_slot_purchase_aa");
			} else if ("com.jalmevio.songfanatik.premium_artist".equals(sku)) {
				registerPurchase(purchaseResponse, "https://api.sample.example/apiv1.4/shop/register_premium_purchase_aa");
			}
		} else {
			Toast.makeText(this, R.string.msg_purchase_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Registers a purchase from the UI thread via the request queue; the developer payload must
	 * parse as JSON or an AssertionError is thrown, while optString does not throw when user_id is
	 * missing.
	 */
	private void registerPurchase(final Purchase purchase, String url) {
		try {
			Log.d("SfUiTracer", purchase.toString());
			JSONObject developerPayload = new JSONObject(purchase.getDeveloperPayload());
			
			Map<String, String> params = new ArrayMap<String, String>(1);
			params.put("token", purchase.getToken());
			params.put("user_id", developerPayload.optString("user_id"));
			
			ApiJsonObjectRequest asShiz = new ApiJsonObjectRequest(url, params);
			asShiz.setListener(new ApiJsonObjectRequest.Listener() {
				@Override
				public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
					// The purchase is consumed only after the server accepted it, so a failed
					// registration leaves it unconsumed and retry can resend the same token.
					hideNetworkIndicator();
					
					mIabHelper.consumeAsync(purchase, null);
					
					mIabOperationInProgress = false;
					mRequest = null;
					
					if ("songfanatik_100slots".equals(purchase.getSku())) {
						mSlots.setVisibility(View.GONE);
					} else if ("songfanatik_premium".equals(purchase.getSku())) {
						// Premium updates the local account type, then restarts MainActivity in a
						// fresh task so the app rebuilds with the new account.
						SfSession.getSession().getInfo().setAccountType(AccountType.PREMIUM);
						
						Intent mainIntent = new Intent(StoreActivity.this, MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						StoreActivity.this.startActivity(mainIntent);
					}
				}
				
				@Override
				public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
					mIabOperationInProgress = false;
					showMessage(Utils.getMessage(error, getResources()));
				}
			});
			
			// mRequest is set before queueing so retry and onDestroy can reach the request while
			// it is in flight.
			mIabOperationInProgress = true;
			mRequest = asShiz;
			showNetworkIndicator(null);
			SfApplication.queue(asShiz);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Amazon counterpart: sends the Amazon user ID, receipt ID, sandbox flag as 1 or 0, and the
	 * session user ID.
	 */
	private void registerPurchase(PurchaseResponse purchase, String url) {
		Log.d("SfUiTracer", purchase.getReceipt().getReceiptId());

		final String amez = purchase.getUserData().getUserId();
		final String rId = purchase.getReceipt().getReceiptId();
		final String sku = purchase.getReceipt().getSku();

		Map<String, String> params = new ArrayMap<String, String>(4);
		params.put("amazon_id", amez);
		params.put("receipt_id", rId);
		params.put("is_sandbox", Integer.toString(PurchasingService.IS_SANDBOX_MODE ? 1 : 0));
		params.put("user_id", SfSession.getSession().userID);

		ApiJsonObjectRequest asShiz = new ApiJsonObjectRequest(url, params);
		asShiz.setListener(new ApiJsonObjectRequest.Listener() {
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
				hideNetworkIndicator();
				// Fulfillment is reported only after the server has accepted the receipt.
				PurchasingService.notifyFulfillment(rId, FulfillmentResult.FULFILLED);

				mIabOperationInProgress = false;
				mRequest = null;
				
				if ("com.jalmevio.songfanatik.video_slots".equals(sku)) {
					mSlots.setVisibility(View.GONE);
				} else if ("com.jalmevio.songfanatik.premium_artist".equals(sku)) {
					Intent mainIntent = new Intent(StoreActivity.this, MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					StoreActivity.this.startActivity(mainIntent);
				}
			}
			
			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
				mIabOperationInProgress = false;
				showMessage(Utils.getMessage(error, getResources()));
			}
		});
		
		mIabOperationInProgress = true;
		mRequest = asShiz;
		showNetworkIndicator(null);
		SfApplication.queue(asShiz);
	}
	
	@SuppressLint("InflateParams")
	private void showNetworkIndicator(String text) {
		// The overlay is inflated once on first use and added to storeContainer; later calls only
		// reuse it.
		if (mNetworkLayer == null) {
			mNetworkLayer = getLayoutInflater().inflate(R.layout.net_indicator_w_text, null);
			mProgress = mNetworkLayer.findViewById(android.R.id.progress);
			mNetworkLabel = (TextView)mNetworkLayer.findViewById(android.R.id.message);
			
			((ViewGroup)findViewById(R.id.storeContainer)).addView(mNetworkLayer);
		}
		
		mProgress.setVisibility(View.VISIBLE);
		// A null text hides the label so only the spinner shows.
		if (text != null) {
			mNetworkLabel.setText(text);
			mNetworkLabel.setVisibility(View.VISIBLE);
		} else {
			mNetworkLabel.setVisibility(View.GONE);
		}
		
		mNetworkLayer.setVisibility(View.VISIBLE);
		// Retry is hidden while work is running and reappears only through showMessage.
		mRetryButton.setVisibility(View.GONE);
		
	}
	
	private void hideNetworkIndicator() {
		// Relies on showNetworkIndicator having run first, since the overlay is created there.
		mNetworkLayer.setVisibility(View.GONE);
	}
	
	private void showMessage(String message) {
		// Keeps the overlay visible but swaps the spinner for the message and offers retry; like
		// hideNetworkIndicator it needs the overlay to exist.
		mProgress.setVisibility(View.GONE);
		mNetworkLabel.setText(message);
		mNetworkLabel.setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both are cancelled so no callback updates this screen after it is destroyed.
		if (mStoreThread != null) {
			mStoreThread.cancel();
			mStoreThread = null;
		}
		
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
	}
	
	/**
	 * Runs off the UI thread; before each step isCancelled is checked, and the result is reported
	 * back only when the run was not cancelled.
	 */
	private class StoreThread extends NetworkThread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			try {
				Log.d("SfUiTracer", "Device Slots: "+Boolean.toString(pSlots != null || rSlots != null));
				Log.d("SfUiTracer", "Device Premium: "+Boolean.toString(pPremium != null || rPremium != null));
				
				// post purchases found on the device to the server
				if (pSongOff != null && !isCancelled()) {
					// Registers each device purchase in order with a blocking request; the first
					// failure throws and skips every later step, including the inventory check.
					setTag("Store Thread - SongOff");
					registerPurchase(pSongOff, "https://api.sample.example/apiv1.4/shop/register_songoff_vote_purchase_ps");
				}
				if (pSlots != null && !isCancelled()) {
					setTag("Store Thread - Slots");
					registerPurchase(pSlots, "https://api.sample.example/apiv1.4/shop/register_slot_purchase_ps");
				}
				if (pPremium != null && !isCancelled()) {
					setTag("Store Thread - Premium");
					registerPurchase(pPremium, "https://api.sample.example/apiv1.4/shop/register_premium_purchase_ps");
				}
				// A receipt is marked FULFILLED only once its registration returned success,
				// because a failed registration throws first.
				if (rSlots != null && !isCancelled()) {
					setTag("Store Thread - Slots");
					registerPurchase(rSlots, "https://api.sample.example/apiv1.4/shop/register_slot_purchase_aa");
					PurchasingService.notifyFulfillment(rSlots.getReceiptId(), FulfillmentResult.FULFILLED);
				}
				if (rPremium != null && !isCancelled()) {
					setTag("Store Thread - Premium");
					registerPurchase(rPremium, "https://api.sample.example/apiv1.4/shop/register_premium_purchase_aa");
					PurchasingService.notifyFulfillment(rPremium.getReceiptId(), FulfillmentResult.FULFILLED);
				}
				
				
				// Asks the server what the user owns; a flag of 1 means owned and any other value
				// counts as not owned.
				setTag("Store Thread");
				JSONObject data = getRegistered();
				boolean hasSlots = (data.getInt("has_purchased_slots") == 1);
				boolean hasPremium = (data.getInt("has_subscribed_premium") == 1);
				Log.d("SfUiTracer", "SF Slots: "+hasSlots);
				Log.d("SfUiTracer", "SF Premium: "+hasPremium);
				
				if (!isCancelled()) {
					success(hasSlots, hasPremium);
				}
			} catch (IOException e) {
				// Errors from any step end the run through fail(), which shows retry; none are
				// reported after cancellation.
				if (!isCancelled()) {
					fail(e);
				}
			} catch (JSONException e) {
				if (!isCancelled()) {
					fail(e);
				}
			}
		}
		
		/**
		 * Blocking version for device purchases: unlike the UI-side method, getString throws when
		 * user_id is missing, and a success value other than 1 becomes an ApiException.
		 */
		private void registerPurchase(Purchase purchase, String url) throws IOException, JSONException {
			JSONObject developerPayload = new JSONObject(purchase.getDeveloperPayload());
			
			FormEncodingBuilder form = new FormEncodingBuilder();
			form.add("token", purchase.getToken());
			form.add("user_id", developerPayload.getString("user_id"));
			
			JSONObject json = performRequest(new URL(url), form.build());
			if (json.getInt("success") != 1)
				throw new ApiException(json);
		}
		
		/**
		 * Uses mAmazonID from the purchase-updates response, so it must run after that response
		 * has been handled.
		 */
		private void registerPurchase(Receipt receipt, String url) throws IOException, JSONException {
			FormEncodingBuilder form = new FormEncodingBuilder();
			form.add("amazon_id", mAmazonID);
			form.add("receipt_id", receipt.getReceiptId());
			form.add("is_sandbox", Integer.toString(PurchasingService.IS_SANDBOX_MODE ? 1 : 0));
			form.add("user_id", SfSession.getSession().userID);

			JSONObject json = performRequest(new URL(url), form.build());
			if (json.getInt("success") != 1)
				throw new ApiException(json);
		}
		
		/**
		 * Returns the data object holding has_purchased_slots and has_subscribed_premium; a
		 * success value other than 1 becomes an ApiException.
		 */
		private JSONObject getRegistered() throws IOException, JSONException {
			FormEncodingBuilder form = new FormEncodingBuilder();
			form.add("user_id", SfSession.getSession().userID);
			
			JSONObject json = performRequest(new URL("https://api.sample.example/apiv1.4/shop/check_inventory_ps"), form.build());
			if (json.getInt("success") != 1)
				throw new ApiException(json);
			
			return json.getJSONObject("data");
		}
	}

}
