/*
 * Checks the profile screens. Signed out, the Me tab shows a sign-in placeholder and starts
 * sign-in; signed in, it shows the user's own profile. Another user's profile shows info, stats,
 * awards and achievements, and its follow button changes the follow on the server. Its buttons
 * open the list screens, the guides and the video pane. A signed-out follow asks for sign-in for a
 * result. Setup and teardown match the edit tests: server started, activity count reset, guide
 * marked shown, every Screens activity closed and the session signed out.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.AchieveDescDialog;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import indigo.android.widget.FragmentTabHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The server's base URL, which SearchUsersTest.follows uses to read the follow state directly.
	 */
	private String base;

	@Before
	public void start() throws Exception {
		base = TestServer.start();
		BaseActivity.NumInstances = 0;
		SfApplication.getRecords(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).commit();
	}

	@After
	public void signOut() {
		Screens.closeAll();
		SfSession.getSession().disconnect();
	}

	/**
	 * Only the id, names and account type go in the extra; location, description and stats appear
	 * only after the screen fetches them, as the waits below show.
	 */
	private static User kai() throws Exception {
		return new User(new JSONObject().put("user_id", "4").put("username", "kaisato").put("firstname", "Kai")
				.put("lastname", "Sato").put("account_type", 2));
	}

	/**
	 * Screens.open records the activity for the teardown, and idling runs the pending fragment
	 * transactions so the profile fragment exists on return.
	 */
	private static ProfileActivity open(User user) {
		ProfileActivity activity = Screens.open(Robolectric.buildActivity(ProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
						.putExtra("com.jalmevio.songfanatik.User", user)).setup()).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void meTabShowsSignInWhenSignedOutAndOwnProfileWhenSignedIn() throws Exception {
		// With no session the Me tab shows the placeholder and starts SignInActivity on its own.
		SfSession.getSession().disconnect();
		MainActivity main = Screens.open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment me = main.getSupportFragmentManager().findFragmentByTag("Me");
		assertEquals(View.VISIBLE, me.getView().findViewById(R.id.signInPlaceholder).getVisibility());
		assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		SearchUsersTest.signIn("6", "at-leo-0006", "Leo", 1);
		// A fresh MainActivity is built after signing in, because the first one set up its Me tab
		// while signed out.
		main = Screens.open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment profile = main.getSupportFragmentManager().findFragmentByTag("Me").getChildFragmentManager()
				.findFragmentByTag("Me_Profile");
		assertTrue(profile instanceof ProfileMeFragment);
		View root = profile.getView();
		TestServer.await(() -> text(root, R.id.tName).startsWith("Leo "));
		// For a regular account the video toggle reads "recently watched" and the discovered
		// button is shown.
		assertEquals(getString(R.string.label_recently_watched), text(root, R.id.videoToggle));
		assertEquals(View.VISIBLE, root.findViewById(R.id.discoveredButton).getVisibility());

		// The video pane of a regular account is the recently watched list.
		root.findViewById(R.id.videoToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(profile.getChildFragmentManager().findFragmentByTag("Profile_RecentlyWatched")
				instanceof ProfileFragment.ProfileRWFragment);
	}

	private static String getString(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	@Test
	public void anotherUsersProfileShowsInfoStatsAwardsAndFollows() throws Exception {
		// User 1 views user 4, so the profile is the other-user fragment with a follow button as
		// its action.
		SearchUsersTest.signIn("1", "at-ana-0001", "Ana", 1);
		ProfileActivity activity = open(kai());
		assertEquals("kaisato", activity.getTitle().toString());
		// The profile fragment sits in the tabcontent container; for someone else's profile it is
		// a ProfileOtherFragment.
		Fragment profile = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		assertTrue(profile instanceof ProfileOtherFragment);
		View root = profile.getView();
		CheckedTextView follow = (CheckedTextView) root.findViewById(R.id.actionButton);
		// Also waits for the follow button's text, since its checked state is only meaningful once
		// the follow state has loaded.
		TestServer.await(() -> text(root, R.id.tName).equals("Kai Sato") && follow.getText().length() > 0);
		assertEquals("Osaka", text(root, R.id.tLocation));
		assertEquals("Piano and synths.", text(root, R.id.tDescription));
		assertEquals(View.VISIBLE, root.findViewById(R.id.userVideosButton).getVisibility());
		// The videos button text starts with the user's video count, 6.
		assertTrue(text(root, R.id.userVideosButton).startsWith("6"));
		assertTrue(((ViewGroup) root.findViewById(R.id.awardList)).getChildCount() > 0);
		assertTrue(((ViewGroup) root.findViewById(R.id.achieveList)).getChildCount() > 0);

		// The relation is read straight from the server so the test works whatever state an
		// earlier run left. Each click must flip both the button and the server, and the second
		// click restores both.
		boolean before = SearchUsersTest.follows(base, "1", "4");
		assertEquals(before, follow.isChecked());
		follow.performClick();
		TestServer.await(() -> follow.isChecked() != before);
		assertEquals(!before, SearchUsersTest.follows(base, "1", "4"));
		follow.performClick();
		TestServer.await(() -> follow.isChecked() == before);
		assertEquals(before, SearchUsersTest.follows(base, "1", "4"));

		// Stat buttons, guides and the video pane.
		root.findViewById(R.id.followersButton).performClick();
		// Each stat button starts a list activity; opening it checks that it builds from that
		// intent, and the followers one titles itself from the user's name.
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals("kaisato's followers",
				Screens.open(Robolectric.buildActivity(ListProfileUsersActivity.class, list).setup()).get().getTitle().toString());
		root.findViewById(R.id.withVotesButton).performClick();
		list = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListProfileVideosActivity.class.getName(), list.getComponent().getClassName());
		Screens.open(Robolectric.buildActivity(ListProfileVideosActivity.class, list).setup());
		((ViewGroup) root.findViewById(R.id.awardList)).getChildAt(0).performClick();
		list = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListProfileAwardsActivity.class.getName(), list.getComponent().getClassName());
		Screens.open(Robolectric.buildActivity(ListProfileAwardsActivity.class, list).setup());
		// The two guide buttons open different dialogs: the achievements one lists entries, and
		// the awards one is a LayoutViewerDialog.
		root.findViewById(R.id.achieveGuideButton).performClick();
		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(AchieveDescDialog.class.getName(), guide.getComponent().getClassName());
		AchieveDescDialog achievements = Screens.open(Robolectric.buildActivity(AchieveDescDialog.class, guide).setup()).get();
		assertTrue(((android.widget.ListView) achievements.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
		root.findViewById(R.id.awardGuideButton).performClick();
		guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(LayoutViewerDialog.class.getName(), guide.getComponent().getClassName());
		Screens.open(Robolectric.buildActivity(LayoutViewerDialog.class, guide).setup());

		// For another user the toggle reads the others-videos label and opens that user's uploads
		// under Profile_UserVideos.
		assertEquals(getString(R.string.label_videos_others), text(root, R.id.videoToggle));
		root.findViewById(R.id.videoToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment videos = profile.getChildFragmentManager().findFragmentByTag("Profile_UserVideos");
		// SearchTest.listOf gives the list adapter of the fragment.
		TestServer.await(() -> SearchTest.listOf(videos).getCount() > 0);
		// Six videos, less the one YouTube says may not be embedded.
		assertEquals(5, SearchTest.listOf(videos).getCount());
	}

	@Test
	public void signedOutFollowAsksForSignInForResult() throws Exception {
		// Nothing signs in here, so the follow button on this profile has no session to act with.
		ProfileActivity activity = open(kai());
		Fragment profile = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		View root = profile.getView();
		TestServer.await(() -> text(root, R.id.tName).equals("Kai Sato"));
		root.findViewById(R.id.actionButton).performClick();
		// The sign-in is started for a result, which Robolectric records apart from plain starts,
		// so this returns it while getNextStartedActivity would not.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(signIn);
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
	}
}
