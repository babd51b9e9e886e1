/*
 * Checks profile editing. The form is opened from the Me tab's edit menu item and loads the
 * signed-in user's info. A save sends the changed fields to the test server, updates the session's
 * info and makes the Me profile show the new values. A save with a wrong token leaves the server's
 * data alone and shows a toast. Each test starts the server, resets the activity count and marks
 * the pull-to-refresh guide as shown; Screens keeps the opened activities so the teardown can
 * close them all before signing out.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Gender;

import indigo.android.widget.FragmentTabHost;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	/**
	 * The server's base URL, returned by TestServer.start(), used to read the saved user info
	 * straight from its API.
	 */
	private String base;

	@Before
	public void start() throws Exception {
		base = TestServer.start();
		// NumInstances is static, so it is reset here to keep a count left by earlier tests from
		// carrying over.
		BaseActivity.NumInstances = 0;
		SfApplication.getRecords(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).commit();
	}

	@After
	public void signOut() {
		Screens.closeAll();
		SfSession.getSession().disconnect();
	}

	private JSONObject info(String id) throws Exception {
		// The \A delimiter makes Scanner return the whole response as one token; the user's info
		// sits under data.info.
		InputStream in = new URL(base + "/apiv1.4/public_user/retrieve_user_p?part=info&user_id=" + id).openStream();
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getJSONObject("info");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void editFromTheMeTabSavesUpdatesTheSessionAndRefreshesTheProfile() throws Exception {
		// Signs in as user 6 with first name Leo as a regular account; tab index 4 is Me.
		SearchUsersTest.signIn("6", "at-leo-0006", "Leo", 1);
		MainActivity main = Screens.open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment profile = main.getSupportFragmentManager().findFragmentByTag("Me").getChildFragmentManager()
				.findFragmentByTag("Me_Profile");
		// The profile's name reads first name, a space, then last name, so this passes once the
		// server's info has arrived.
		TestServer.await(() -> text(profile.getView(), R.id.tName).startsWith("Leo "));

		shadowOf(main).clickMenuItem(R.id.action_edit);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileEditActivity.class.getName(), intent.getComponent().getClassName());
		ProfileEditActivity edit = Screens.open(Robolectric.buildActivity(ProfileEditActivity.class, intent).setup()).get();
		// Reading the stored info first lets the test choose a last name that differs from it, so
		// repeated runs against the same server still make a change.
		JSONObject before = info("6");
		// The ok button stays disabled until the form has loaded the user's info.
		TestServer.await(() -> edit.findViewById(R.id.okButton).isEnabled());
		assertEquals("Leo", text(edit.getWindow().getDecorView(), R.id.tfFirstName));
		assertEquals(before.optString("lastname"), text(edit.getWindow().getDecorView(), R.id.tfLastName));
		// Only a premium account gets the extra link fields.
		assertEquals(View.GONE, edit.findViewById(R.id.tfLink2).getVisibility());

		// The new last name is typed with spaces around it; the stored value asserted below is the
		// bare name, so the save trims it.
		String last = before.optString("lastname").equals("Grant") ? "Grantham" : "Grant";
		((TextView) edit.findViewById(R.id.tfLastName)).setText(" " + last + " ");
		((TextView) edit.findViewById(R.id.tfLocation)).setText("York");
		((TextView) edit.findViewById(R.id.tfDescription)).setText("Listens a lot.");
		((TextView) edit.findViewById(R.id.tfLink)).setText("http://leo.example");
		((Spinner) edit.findViewById(R.id.genderSelector)).setSelection(Gender.MALE.ordinal());
		edit.findViewById(R.id.okButton).performClick();
		// While a save is in flight, cancel is disabled; ok becoming enabled again marks the end
		// of the save.
		assertFalse(edit.findViewById(R.id.cancelButton).isEnabled());
		TestServer.await(() -> edit.findViewById(R.id.okButton).isEnabled());

		JSONObject after = info("6");
		assertEquals(last, after.getString("lastname"));
		assertEquals("York", after.getString("location"));
		assertEquals("Listens a lot.", after.getString("description"));
		assertEquals("http://leo.example", after.getString("link"));
		assertEquals("male", after.getString("gender"));
		// Leo gave no birth date and picked none, so none is saved.
		assertEquals("", after.getString("birthdate"));
		// The session's user info carries the new last name too, and the Me profile then shows the
		// new location and name.
		assertEquals(last, SfSession.getSession().getInfo().getLastName());
		TestServer.await(() -> text(profile.getView(), R.id.tLocation).equals("York"));
		assertEquals("Leo " + last, text(profile.getView(), R.id.tName));
	}

	@Test
	public void aRefusedSaveKeepsTheFormOpenWithTheMessage() throws Exception {
		SearchUsersTest.signIn("6", "at-leo-0006", "Leo", 1);
		ProfileEditActivity edit = Screens.open(Robolectric.buildActivity(ProfileEditActivity.class).setup()).get();
		TestServer.await(() -> edit.findViewById(R.id.okButton).isEnabled());
		// Signing in again with a wrong token after the form has loaded makes the save fail; the
		// test then waits for a non-empty toast.
		SearchUsersTest.signIn("6", "at-wrong", "Leo", 1);
		((TextView) edit.findViewById(R.id.tfLocation)).setText("Nowhere");
		edit.findViewById(R.id.okButton).performClick();
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		// The typed location was not stored on the server.
		assertFalse("Nowhere".equals(info("6").optString("location")));
	}
}
