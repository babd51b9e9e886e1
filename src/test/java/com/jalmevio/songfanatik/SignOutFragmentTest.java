package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutFragmentTest {

	private FragmentActivity host;
	private AlertDialog dialog;

	@Before
	public void signInAndAsk() throws Exception {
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
		dialog = (AlertDialog) fragment.getDialog();
	}

	@After
	public void signOut() {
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
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}

	@Test
	public void cancellingKeepsTheSession() {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(SfSession.getSession().isValid());
		assertEquals("7", SfApplication.getRecords(host).getString(SfApplication.PROPERTY_LAST_USER, null));
		assertEquals("ana.fan@example.com", SfApplication.readGoogleAccountName());
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
