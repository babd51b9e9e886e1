/*
 * Searches for users in SearchUsersActivity while signed in as user "6", and checks following
 * against the server's own record. signIn builds and installs a session the way the app does after
 * sign-in, and follows asks the server's check_following endpoint. Before each test the stored
 * user search terms are cleared, so any terms found afterwards were written by the test's own
 * search. One test follows and unfollows a found user and opens the profile; the other checks that
 * a refused follow is undone and that a signed-out tap asks for sign-in.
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
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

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

@RunWith(RobolectricTestRunner.class)
public class SearchUsersTest {

	private String base;
	private SearchUsersActivity activity;

	/**
	 * Sets the session as the app does after sign-in.
	 */
	static void signIn(String id, String token, String first, int type) throws Exception {
		// The session is set before setInfo so that the user info is attached to the session that
		// is current.
		SfSession session = new SfSession(new JSONObject().put("user_id", id).put("access_token", token).put("expires_in", 3600));
		SfSession.setSession(session);
		// The username is the first name in lowercase, and the last name is left empty.
		session.setInfo(new User(new JSONObject().put("user_id", id).put("username", first.toLowerCase())
				.put("firstname", first).put("lastname", "").put("account_type", type)));
	}

	/**
	 * Whether a follows b, as the server holds it.
	 */
	static boolean follows(String base, String a, String b) throws Exception {
		InputStream in = new URL(base + "/apiv1.4/public_user/check_following?user_id_a=" + a + "&user_id_b=" + b).openStream();
		// The "\\A" delimiter makes Scanner return the whole response as one token; only an
		// is_following_b of exactly 1 counts as following.
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getInt("is_following_b") == 1;
	}

	@Before
	public void open() throws Exception {
		base = TestServer.start();
		SfApplication.getRecords(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.remove(SfApplication.PROPERTY_TERMS_USER).commit();
		signIn("6", "at-leo-0006", "Leo", 1);
		activity = Screens.open(Robolectric.buildActivity(SearchUsersActivity.class).setup()).get();
	}

	@After
	public void signOut() {
		Screens.closeAll();
		SfSession.getSession().disconnect();
	}

	private Fragment search(String query) {
		AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.searchBox);
		box.setText(query);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Idling runs the fragment transaction the search commits; without it the lookup below can
		// return null.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag("Search_Results");
	}

	@Test
	public void findFollowUnfollowAndOpenAUser() throws Exception {
		Fragment artists = activity.getSupportFragmentManager().findFragmentByTag("Search_SuggestedArtists");
		TestServer.await(() -> SearchTest.listOf(artists).getCount() > 0);

		Fragment results = search(" Kai ");
		TestServer.await(() -> SearchTest.listOf(results).getCount() == 1);
		assertTrue(SfApplication.getRecords(activity).getStringSet(SfApplication.PROPERTY_TERMS_USER, null).contains("kai"));
		AbsListView grid = (AbsListView) results.getView().findViewById(android.R.id.list);
		ListAdapter list = grid.getAdapter();
		User kai = (User) list.getItem(0);
		assertEquals("4", kai.getUserID());
		// The expected state is read from the server, so the test holds whether or not user 6
		// already follows user 4 in the fixture.
		boolean before = follows(base, "6", "4");
		assertEquals(before, kai.amFollowing());

		View tile = list.getView(0, null, grid);
		CheckedTextView button = (CheckedTextView) tile.findViewById(R.id.followButton);
		button.performClick();
		// The button flips at once, before the server answers; the server change is awaited
		// separately.
		assertEquals(!before, button.isChecked());
		TestServer.await(() -> follows(base, "6", "4") != before);
		button.performClick();
		// The second tap undoes the first, so the server ends in its starting state and the
		// model's amFollowing agrees.
		TestServer.await(() -> follows(base, "6", "4") == before);
		assertEquals(before, kai.amFollowing());

		// Tapping the tile itself rather than its follow button opens ProfileActivity with the
		// user as a parcel.
		grid.performItemClick(tile, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("4", ((User) intent.getParcelableExtra("com.jalmevio.songfanatik.User")).getUserID());
	}

	@Test
	public void aRefusedFollowIsRolledBackAndSignedOutTilesAskForSignIn() throws Exception {
		Fragment results = search("maya");
		TestServer.await(() -> SearchTest.listOf(results).getCount() == 1);
		AbsListView grid = (AbsListView) results.getView().findViewById(android.R.id.list);
		User maya = (User) grid.getAdapter().getItem(0);
		boolean before = maya.amFollowing();

		// Same user but a token the server refuses, so the follow request fails.
		signIn("6", "at-wrong", "Leo", 1);
		View tile = grid.getAdapter().getView(0, null, grid);
		tile.findViewById(R.id.followButton).performClick();
		assertEquals(!before, maya.amFollowing());
		// The model flips at once on the tap and, after the refusal, is set back to its earlier
		// value; the server record for user 3 stays unchanged.
		TestServer.await(() -> maya.amFollowing() == before);
		assertEquals(before, follows(base, "6", "3"));

		SfSession.getSession().disconnect();
		tile.findViewById(R.id.followButton).performClick();
		// With no session, the tap starts SignInActivity and leaves the follow state untouched.
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(before, maya.amFollowing());
	}
}
