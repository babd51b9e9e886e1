/*
 * Runs the Google sign-in flow of SignInActivity against the test server. signInAs registers an
 * account with the shadow AccountManager, taps the sign-in button, answers the account chooser
 * with that account's name and then waits for the server's answer. In the success case the session
 * becomes valid, the user ID is stored as the last user, the account name is kept, and a push
 * registration ID is sent to the server. An account with no e-mail address is refused, which
 * leaves the user signed out with an error message and the button enabled.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {


	@Before
	public void startServer() throws Exception {
		TestServer.start();
	}

	@After
	public void signOut() {
		SfSession.getSession().disconnect();
	}

	/**
	 * Taps the button, picks the account in the chooser and waits for the answer.
	 */
	private SignInActivity signInAs(String accountName) throws InterruptedException {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account(accountName, "com.google"));
		ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
		SignInActivity activity = controller.get();
		activity.findViewById(R.id.googleSignInButton).performClick();

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Robolectric starts no real chooser, so its result is delivered by hand with the picked
		// account's name.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
		View progress = activity.findViewById(android.R.id.progress);
		// Polls every 20 ms for at most 500 rounds, about ten seconds; it stops early when the
		// activity finishes (success) or when the progress view is no longer visible (failure).
		for (int i = 0; i < 500 && !activity.isFinishing() && progress.getVisibility() == View.VISIBLE; ++i) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void theServerSignsInThePickedAccount() throws Exception {
		SignInActivity activity = signInAs("ana.fan@example.com");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		SfSession session = SfSession.getSession();
		assertTrue(session.isValid());
		assertEquals("Ana", session.getInfo().getFirstName());
		// The signed-in user's ID is stored as the last user.
		assertEquals(session.userID, SfApplication.getRecords(activity)
				.getString(SfApplication.PROPERTY_LAST_USER, null));
		assertEquals("ana.fan@example.com", SfApplication.readGoogleAccountName());

		// The push id is kept and the server holds it for this user: removing another id lists it.
		String registrationId = SfApplication.readRegistrationID();
		assertFalse(registrationId.isEmpty());
		// Asking to remove an ID that is not held, "none", makes the server answer with the IDs it
		// still holds for this user; the first must be the one the app registered.
		JSONObject ids = TestServer.post("/apiv1.4/user/reg_id", "user_id=" + session.userID + "&access_token="
				+ session.accessToken + "&ids=none&action=remove").getJSONObject("data");
		assertEquals(registrationId, ids.getJSONArray("ids").getString(0));
	}

	@Test
	public void aRefusalLeavesTheUserSignedOutAndSaysSo() throws Exception {
		// No e-mail address: the server refuses the token.
		SignInActivity activity = signInAs("nobody");

		assertFalse(activity.isFinishing());
		assertFalse(SfSession.getSession().isValid());
		assertFalse(SfApplication.getRecords(activity).contains(SfApplication.PROPERTY_LAST_USER));
		assertEquals(activity.getString(R.string.error_unexpected),
				((TextView) activity.findViewById(android.R.id.message)).getText().toString());
		// The user can try again.
		assertTrue(activity.findViewById(R.id.googleSignInButton).isEnabled());
	}
}
