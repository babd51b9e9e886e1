package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.User;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The store against Play's billing stand-in (bound as the service IabHelper binds) and the server
 * stand-in; each test buys as a new user of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

	private BillingServiceStandIn play;
	private String userId;
	private ActivityController<StoreActivity> controller;
	private StoreActivity store;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		play = registerPlay();
		userId = signInNewUser();
	}

	@After
	public void tearDown() {
		SfSession.getSession().disconnect();
	}

	@Test
	public void listsPlayProductsAndABuyEndsUnpaid() throws Exception {
		open();
		assertEquals("Song-off vote", text(R.id.skuTitleSongOff));
		assertEquals("$0.99", text(R.id.skuDescSongOff));
		assertEquals("100 video slots", text(R.id.skuTitleSlots));
		assertEquals("$1.99", text(R.id.skuDescSlots));
		assertEquals("Premium artist", text(R.id.skuTitlePremium));
		assertEquals("$4.99", text(R.id.skuDescPremium));

		buy(R.id.skuButtonSlots);
		assertFalse(store.mIabOperationInProgress);
		assertEquals(View.VISIBLE, store.findViewById(R.id.skuContSlots).getVisibility());
		assertEquals(0, inventory().getInt("has_purchased_slots"));
	}

	@Test
	public void paidSlotsAreRegisteredConsumedAndNoLongerOffered() throws Exception {
		open();
		play.letNextPurchaseThrough();
		buy(R.id.skuButtonSlots);
		TestServer.await(() -> store.findViewById(R.id.skuContSlots).getVisibility() == View.GONE);

		assertEquals(1, inventory().getInt("has_purchased_slots"));
		TestServer.await(() -> owned("inapp") == 0);
		assertFalse(store.mIabOperationInProgress);
	}

	@Test
	public void paidPremiumIsRegisteredKeptAndMakesThePremiumAccount() throws Exception {
		open();
		play.letNextPurchaseThrough();
		buy(R.id.skuButtonPremium);
		TestServer.await(() -> shadowOf(store).peekNextStartedActivity() != null);

		Intent main = shadowOf(store).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(AccountType.PREMIUM, SfSession.getSession().getInfo().getAccountType());
		assertEquals(1, inventory().getInt("has_subscribed_premium"));
		assertEquals(1, owned("subs"));
	}

	@Test
	public void purchaseLeftOnTheDeviceIsRegisteredAndConsumedWhenTheStoreOpens() throws Exception {
		open();
		play.letNextPurchaseThrough();
		store.findViewById(R.id.skuButtonSongOff).performClick();
		// Paid, but the screen is gone before Play's answer reaches it.
		play.finishPurchaseScreen();
		controller.pause().stop().destroy();

		open();
		TestServer.await(() -> owned("inapp") == 0);
		assertEquals(View.VISIBLE, store.findViewById(R.id.skuContSongOff).getVisibility());
	}

	/**
	 * On Amazon devices BaseActivity registers the screen as IAP's listener and the buttons buy
	 * through PurchasingService; Utils.isAmazon is fixed from the device maker, so the test does
	 * those two steps itself and the screen's own listener methods handle the answers.
	 */
	@Test
	public void amazonPurchaseIsRegisteredAndAnUnpaidOneIsReported() throws Exception {
		open();
		PurchasingService.registerListener(store, store);
		PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
		TestServer.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(store.getString(R.string.msg_purchase_failed), ShadowToast.getTextOfLatestToast());

		PurchasingService.letNextPurchaseThrough();
		PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
		// Registered (the free votes grow) and then fulfilled, which ends the busy state.
		TestServer.await(() -> call("public_songoff/retrieve_songoff_p", "songoff_id", "1", "part", "user", "user_id", userId)
				.getJSONObject("user").getInt("votes_free") == 15 && !store.mIabOperationInProgress);
	}

	private void open() throws Exception {
		controller = Robolectric.buildActivity(StoreActivity.class).setup();
		store = controller.get();
		// The store is populated once the server has answered its inventory check.
		TestServer.await(() -> store.findViewById(R.id.skuContPremium).getVisibility() == View.VISIBLE
				&& !store.mIabOperationInProgress);
	}

	/**
	 * Taps a product's button and has Play's purchase screen answer.
	 */
	private void buy(int button) {
		store.findViewById(button).performClick();
		assertEquals(BillingServiceStandIn.PURCHASE_ACTION, shadowOf(store).getNextStartedActivity().getAction());
		Intent data = play.finishPurchaseScreen();
		shadowOf(store).callOnActivityResult(shadowOf(store).getLastIntentSenderRequest().requestCode,
				BillingServiceStandIn.resultCodeOf(data), data);
	}

	private String text(int id) {
		return ((TextView) store.findViewById(id)).getText().toString();
	}

	private int owned(String type) throws Exception {
		return owned(play, type);
	}

	/**
	 * How many purchases of the type Play holds for the app.
	 */
	static int owned(BillingServiceStandIn play, String type) throws Exception {
		return IInAppBillingService.Stub.asInterface(play.onBind(null)).getPurchases(3, "com.jalmevio.songfanatik", type, null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	private JSONObject inventory() throws Exception {
		return call("shop/check_inventory_ps", "user_id", userId);
	}

	/**
	 * Play's billing stand-in as the service IabHelper binds (the host's part).
	 */
	static BillingServiceStandIn registerPlay() {
		BillingServiceStandIn play = Robolectric.buildService(BillingServiceStandIn.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), play.onBind(null));
		return play;
	}

	/**
	 * Signs a Google account new to the server in and sets the session as the app does; returns
	 * the new user's id.
	 */
	static String signInNewUser() throws Exception {
		JSONObject data = call("user/sign_in", "token", "gtoken:buyer." + UUID.randomUUID() + "@example.com");
		SfSession session = new SfSession(data);
		SfSession.setSession(session);
		session.setInfo(new User(data.getJSONObject("user")));
		return data.getString("user_id");
	}

	/**
	 * Posts a form to the server stand-in and returns the answer's data.
	 */
	static JSONObject call(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		JSONObject answer = TestServer.post("/apiv1.4/" + path, body.toString());
		assertTrue(answer.toString(), answer.getInt("success") == 1);
		return answer.getJSONObject("data");
	}
}
