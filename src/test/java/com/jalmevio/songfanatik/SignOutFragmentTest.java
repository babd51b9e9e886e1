/*
 * Tests SignOutFragment's confirmation dialog. The setup builds a session in memory with no
 * server, stores a last user and a Google account name, and shows the dialog on a bare
 * FragmentActivity the way MainActivity shows it. Confirming ends the session, clears both stored
 * values and restarts the host with FLAG_ACTIVITY_SINGLE_TOP; cancelling changes nothing. The last
 * test signs out from MainActivity's side menu against the test server and delivers the restart
 * intent by hand to check the signed-out layout.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignOutFragmentTest {

	private FragmentActivity host;
	private AlertDialog dialog;

	@Before
	public void signInAndAsk() throws Exception {
		// The session is built directly from JSON, so the first two tests need no server.
		SfSession session = new SfSession(new JSONObject("{\"user_id\":\"7\",\"access_token\":\"at\",\"expires_in\":3600}"));
		session.setInfo(new User(new JSONObject("{\"user_id\":\"7\",\"firstname\":\"Ana\",\"account_type\":1}")));
		SfSession.setSession(session);
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SfApplication.getRecords(host).edit().putString(SfApplication.PROPERTY_LAST_USER, "7").apply();
		SfApplication.writeGoogleAccountName("ana.fan@example.com");

		// As MainActivity shows it.
		SignOutFragment fragment = new SignOutFragment();
		fragment.show(host.getSupportFragmentManager(), "Dialog");
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog exists only after the idle above has run the show transaction.
		dialog = (AlertDialog) fragment.getDialog();
	}

	@After
	public void signOut() {
		// Dropping the session here makes each test start signed in only through its own setup.
		SfSession.getSession().disconnect();
	}

	@Test
	public void confirmingEndsTheSessionAndForgetsTheUser() {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SfSession.getSession().isValid());
		assertFalse(SfApplication.getRecords(host).contains(SfApplication.PROPERTY_LAST_USER));
		assertNull(SfApplication.readGoogleAccountName());
		// The screen is brought back to the front, so it resumes and shows itself signed out.
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(FragmentActivity.class.getName(), next.getComponent().getClassName());
		// The flag is tested as a bit in the intent's flags, since other flags may also be set.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}

	@Test
	public void cancellingKeepsTheSession() {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(SfSession.getSession().isValid());
		assertEquals("7", SfApplication.getRecords(host).getString(SfApplication.PROPERTY_LAST_USER, null));
		assertEquals("ana.fan@example.com", SfApplication.readGoogleAccountName());
		// Null means cancelling started no activity at all.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void signingOutFromTheSideMenuShowsTheMainScreenSignedOut() throws Exception {
		TestServer.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The Me tab, from the side menu's profile button.
		main.findViewById(R.id.profileButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While signed in, the Me tab hides its sign-in placeholder and adds the ActivityLog
		// fragment.
		assertEquals(View.GONE, main.findViewById(R.id.signInPlaceholder).getVisibility());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ActivityLog"));

		main.findViewById(R.id.signOutButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SignOutFragment signOut = (SignOutFragment) main.getSupportFragmentManager().findFragmentByTag("Dialog");
		((AlertDialog) signOut.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The main screen comes back to the front with the intent sign-out started (single top).
		controller.pause().newIntent(shadowOf(main).getNextStartedActivity()).resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SfSession.getSession().isValid());
		assertEquals(View.VISIBLE, main.findViewById(R.id.signInButton).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.signOutButton).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.profileButton).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.signInPlaceholder).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logPlaceholder).getVisibility());
		// Once signed out, the ActivityLog fragment is removed and placeholders take its place.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ActivityLog"));
		// This controller is not registered with Screens, so the test destroys it itself.
		controller.pause().stop().destroy();
	}
}
