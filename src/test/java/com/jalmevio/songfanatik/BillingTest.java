/*
 * Tests billing as wired into BaseActivity: Google Play billing through IabHelper, and Amazon's
 * PurchasingService with the activity as listener. BuyActivity stores each callback's argument in
 * a field, and the tests wait by idling the main looper until the field they expect is filled.
 * setUp creates BillingServiceStandIn and registers its binder for the Play billing bind intent,
 * so the activity's helper binds to it. It then waits for the first inventory query to finish. A
 * purchase ends unpaid by default, and letNextPurchaseThrough makes the next one succeed on either
 * store.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.BillingServiceStandIn;
import com.jalmevio.songfanatik.iab.IabHelper;
import com.jalmevio.songfanatik.iab.IabResult;
import com.jalmevio.songfanatik.iab.Inventory;
import com.jalmevio.songfanatik.iab.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Billing through BaseActivity: Google Play's through IabHelper against Play's billing stand-in
 * bound as the service, and Amazon's through its stand-in with the activity as listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/** A plain screen on BaseActivity that keeps what billing hands it. */
	public static class BuyActivity extends BaseActivity implements IabHelper.OnIabPurchaseFinishedListener,
			IabHelper.OnConsumeFinishedListener {

		/**
		 * Each field is null until its callback fires. query() resets inventory to null before
		 * asking, so a loop can tell a new answer from an old one.
		 */
		Inventory inventory;
		IabResult purchaseResult;
		Purchase purchase;
		IabResult consumeResult;
		ProductDataResponse productData;
		PurchaseResponse amazonPurchase;
		PurchaseUpdatesResponse amazonUpdates;

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			// The theme must be applied before super.onCreate to take effect on the views the
			// screen builds.
			setTheme(R.style.Theme_AppCompat);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			// Calling super keeps BaseActivity's own handling of the inventory. The assert fails
			// the test on any failed query, including the one made during setup.
			super.onQueryInventoryFinished(result, inv);
			assertTrue(result.isSuccess());
			inventory = inv;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {

			purchaseResult = result;
			purchase = info;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			consumeResult = result;
		}

		@Override
		public void onProductDataResponse(ProductDataResponse productDataResponse) {

			productData = productDataResponse;
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

			amazonPurchase = purchaseResponse;
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

			amazonUpdates = purchaseUpdatesResponse;
		}
	}

	private BillingServiceStandIn play;
	private BuyActivity activity;

	@Before
	public void setUp() {

		play = Robolectric.buildService(BillingServiceStandIn.class).create().get();
		// The intent must match the one IabHelper binds with: the service's action restricted to
		// the com.android.vending package. Robolectric then hands back play's binder rather than
		// starting a service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), play.onBind(null));
		activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
		// The setup query answers from billing's worker thread by posting to the main looper, so
		// this loop idles until the answer lands. idle() fails the test once the deadline passes.
		while (activity.inventory == null) {
			idle();
		}
	}

	@Test
	public void setupQueriesInventoryWithCatalogueAndNoPurchase() {

		// After the first query, BaseActivity's flags show the helper set up with no operation
		// running, so the test's next async call can start.
		assertTrue(activity.mIabSetupped);
		assertTrue(!activity.mIabOperationInProgress);
		assertNull(activity.inventory.getPurchase("songfanatik_songoffvote"));

		// Asking with details for three SKUs fills their SkuDetails. The title and price come from
		// the catalogue that BillingServiceStandIn serves.
		query(true, Arrays.asList("songfanatik_songoffvote", "songfanatik_100slots", "songfanatik_premium"));
		assertEquals("Song-off vote", activity.inventory.getSkuDetails("songfanatik_songoffvote").getTitle());
		assertEquals("$4.99", activity.inventory.getSkuDetails("songfanatik_premium").getPrice());
		assertNull(activity.inventory.getPurchase("songfanatik_premium"));
	}

	@Test
	public void purchaseEndsUnpaidByDefault() {

		buy("songfanatik_songoffvote");
		assertTrue(activity.purchaseResult.isFailure());
		assertNull(activity.purchase);

		// Asking without details and with no SKU list returns only owned purchases, which is
		// enough to see that the failed purchase left nothing owned.
		query(false, null);
		assertNull(activity.inventory.getPurchase("songfanatik_songoffvote"));
	}

	@Test
	public void purchaseLetThroughIsOwnedUntilConsumed() {

		play.letNextPurchaseThrough();
		buy("songfanatik_songoffvote");
		assertTrue(activity.purchaseResult.isSuccess());
		// A purchase state of 0 means purchased in Play billing's purchase data. The developer
		// payload is the string buy() passed to launchPurchaseFlow, returned unchanged.
		assertEquals(0, activity.purchase.getPurchaseState());
		assertEquals("songfanatik_songoffvote", activity.purchase.getSku());
		assertEquals("{\"user_id\":\"7\"}", activity.purchase.getDeveloperPayload());

		query(false, null);
		Purchase owned = activity.inventory.getPurchase("songfanatik_songoffvote");
		// Matching tokens show that the owned entry is the purchase just made. Consuming it
		// removes it from the next query.
		assertEquals(activity.purchase.getToken(), owned.getToken());

		activity.mIabHelper.consumeAsync(owned, activity);
		while (activity.consumeResult == null) {
			idle();
		}
		assertTrue(activity.consumeResult.isSuccess());
		query(false, null);
		assertNull(activity.inventory.getPurchase("songfanatik_songoffvote"));
	}

	@Test
	public void amazonListsPricesAndPurchaseEndsUnpaidByDefault() {

		// The activity serves as both context and listener, so the Amazon responses land in
		// BuyActivity's fields.
		PurchasingService.registerListener(activity, activity);
		PurchasingService.getProductData(Collections.singleton("com.jalmevio.songfanatik.video_slots"));
		idle();
		Product slots = activity.productData.getProductData().get("com.jalmevio.songfanatik.video_slots");
		assertEquals("$", slots.getPrice().getCurrency().getSymbol());
		// toPlainString renders the BigDecimal as "1.99" without exponent notation.
		assertEquals("1.99", slots.getPrice().getValue().toPlainString());

		PurchasingService.purchase("com.jalmevio.songfanatik.video_slots");
		idle();
		assertEquals(PurchaseResponse.RequestStatus.FAILED, activity.amazonPurchase.getRequestStatus());
	}

	@Test
	public void amazonPurchaseLetThroughIsHeldUntilFulfilled() {

		PurchasingService.registerListener(activity, activity);
		PurchasingService.letNextPurchaseThrough();
		PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
		idle();
		assertEquals(PurchaseResponse.RequestStatus.SUCCESSFUL, activity.amazonPurchase.getRequestStatus());
		Receipt receipt = activity.amazonPurchase.getReceipt();

		PurchasingService.getPurchaseUpdates(true);
		idle();
		// Before fulfillment, the updates request still returns the receipt. After
		// notifyFulfillment with FULFILLED, the same request returns none.
		assertEquals(receipt.getReceiptId(), activity.amazonUpdates.getReceipts().get(0).getReceiptId());

		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		PurchasingService.getPurchaseUpdates(true);
		idle();
		assertTrue(activity.amazonUpdates.getReceipts().isEmpty());
	}

	private void buy(String sku) {

		// Request code 17 is checked on the shadow and passed back to callOnActivityResult.
		// IabHelper matches the returning result by this code.
		activity.mIabHelper.launchPurchaseFlow(activity, sku, 17, activity, "{\"user_id\":\"7\"}");
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(17, shadow.getLastIntentSenderRequest().requestCode);
		// The shadow only records the IntentSender launch and never runs it. So the service
		// supplies the intent its purchase screen returns, resultCodeOf derives a result code from
		// it, and both are fed to the activity by hand.
		Intent data = play.finishPurchaseScreen();
		shadow.callOnActivityResult(17, BillingServiceStandIn.resultCodeOf(data), data);
		assertNotNull(activity.purchaseResult);
	}

	private void query(boolean details, List<String> skus) {

		// Clearing inventory first is what lets the loop below tell this answer from setUp's or an
		// earlier query's.
		activity.inventory = null;
		activity.mIabHelper.queryInventoryAsync(details, skus, activity);
		while (activity.inventory == null) {
			idle();
		}
	}

	/**
	 * The deadline is set once per test instance, so all waits in a test share the 10 seconds;
	 * they do not get 10 seconds each.
	 */
	private long deadline = System.currentTimeMillis() + 10000;

	/**
	 * Runs the main looper's tasks, giving billing's worker thread time to post more.
	 */
	private void idle() {

		assertTrue("billing did not answer in time", System.currentTimeMillis() < deadline);
		// idle runs only the tasks already posted. The 5 ms sleep gives the worker thread time to
		// post its answer before the caller checks again.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// idle declares no checked exceptions, so an interrupt fails the test as an
			// AssertionError.
			throw new AssertionError(e);
		}
	}
}
