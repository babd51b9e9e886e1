/*
 * Buys song-off votes for a new user, through Play's billing service and through Amazon's
 * PurchasingService. It reuses StoreActivityTest's helpers to register the billing service and
 * sign in. open waits until the votes have loaded and billing is set up and idle. buy taps the buy
 * button and feeds the billing answer back into the screen. A paid buy adds a pack of 10 votes to
 * the new user's 5, giving 15.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.BillingServiceStandIn;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.SongOff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Buying votes on the song-off screen through Play's billing stand-in; the screen registers the
 * purchase with its token alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SongOffBuyVotesTest {

	private BillingServiceStandIn play;
	private ActivityController<SongOffActivity> controller;
	private SongOffActivity screen;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		play = StoreActivityTest.registerPlay();
		StoreActivityTest.signInNewUser();
	}

	@After
	public void tearDown() {
		SfSession.getSession().disconnect();
	}

	@Test
	public void unpaidBuyLeavesTheVotesAndAPaidOneAddsThem() throws Exception {
		open();
		buy();
		assertEquals("5 votes left", votesLeft());
		// The busy flag clears even when the buy ends unpaid.
		assertFalse(screen.mIabOperationInProgress);

		play.letNextPurchaseThrough();
		buy();
		TestServer.await(() -> "15 votes left".equals(votesLeft()));
		assertFalse(screen.mIabOperationInProgress);
	}

	@Test
	public void paidPurchaseLeftOnTheDeviceIsRegisteredWhenTheScreenOpens() throws Exception {
		open();
		play.letNextPurchaseThrough();
		screen.findViewById(R.id.buyButton).performClick();
		// Paid, but the screen is gone before Play's answer reaches it.
		play.finishPurchaseScreen();
		controller.pause().stop().destroy();

		open();
		// The reopened screen must register the purchase Play still holds and consume it, leaving
		// no in-app purchase owned.
		TestServer.await(() -> StoreActivityTest.owned(play, "inapp") == 0);
		controller.pause().stop().destroy();
		// A third screen reads the votes after registration: 5 + 10 = 15.
		open();
		assertEquals("15 votes left", votesLeft());
	}

	/**
	 * Amazon's path: the test registers the screen as IAP's listener, as BaseActivity does on
	 * Amazon devices, and buys what buyVote buys there.
	 */
	@Test
	public void amazonVotesAreRegisteredAndShown() throws Exception {
		open();
		PurchasingService.registerListener(screen, screen);
		PurchasingService.letNextPurchaseThrough();
		PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
		// The wait also requires the busy flag to be clear, which marks the end of the Amazon
		// purchase.
		TestServer.await(() -> "15 votes left".equals(votesLeft()) && !screen.mIabOperationInProgress);
	}

	private void open() throws Exception {
		SongOff songOff = new SongOff(StoreActivityTest.call("public_songoff/retrieve_songoff_p", "songoff_id", "1", "part", "info")
				.getJSONObject("info"));
		controller = Robolectric.buildActivity(SongOffActivity.class,
				new Intent().putExtra("com.jalmevio.songfanatik.SongOff", songOff)).setup();
		screen = controller.get();
		// A label ending in "left" means the user's votes have loaded. mIabSetupped and the clear
		// busy flag make sure a buy does not start before billing setup has finished.
		TestServer.await(() -> votesLeft().endsWith("left") && screen.mIabSetupped && !screen.mIabOperationInProgress);
	}

	/**
	 * Taps the buy button and has Play's purchase screen answer.
	 */
	private void buy() {
		screen.findViewById(R.id.buyButton).performClick();
		// The purchase screen must have been started before its answer is fed back under that
		// request's code.
		assertEquals(BillingServiceStandIn.PURCHASE_ACTION, shadowOf(screen).getNextStartedActivity().getAction());
		Intent data = play.finishPurchaseScreen();
		shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode,
				BillingServiceStandIn.resultCodeOf(data), data);
	}

	private String votesLeft() {
		return ((TextView) screen.findViewById(R.id.tVotesLeft)).getText().toString();
	}
}
