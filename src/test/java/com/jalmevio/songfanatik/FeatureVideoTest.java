/*
 * Tests the feature button on the signed-in artist's own video grid in ProfileActivity.
 * openOwnVideos opens the profile with the session's user info, switches to the video pane and
 * waits for the grid to load. feature then finds the row whose Video has the given id and clicks
 * its feature button. Screens.open keeps the controller, so signOut can close every screen before
 * disconnecting the session after each test. One test features as the artist the tests treat as
 * premium and also recreates the screen while the check runs. The other test, as a non-premium
 * artist, is sent to the store.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeatureVideoTest {

	private ActivityController<ProfileActivity> controller;
	private ProfileActivity activity;
	private AbsListView grid;

	@Before
	public void start() throws Exception {
		TestServer.start();
		BaseActivity.NumInstances = 0;
		// Resetting the toast record makes getLatestToast null until this test shows a toast,
		// which the await conditions rely on.
		ShadowToast.reset();
	}

	@After
	public void signOut() {
		// Screens are closed before the session is disconnected.
		Screens.closeAll();
		SfSession.getSession().disconnect();
	}

	/**
	 * Opens the signed-in artist's own profile on its video pane.
	 */
	private void openOwnVideos() throws Exception {
		controller = Screens.open(Robolectric.buildActivity(ProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
						.putExtra("com.jalmevio.songfanatik.User", SfSession.getSession().getInfo())).setup());
		activity = controller.get();
		// Idling lets the fragment transactions run before the profile fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment profile = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		assertTrue(profile instanceof ProfileMeFragment);
		profile.getView().findViewById(R.id.videoToggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment videos = profile.getChildFragmentManager().findFragmentByTag("Profile_UserVideos");
		grid = (AbsListView) videos.getView().findViewById(android.R.id.list);
		// The adapter may hold entries that are not a Video, which feature skips. So the wait is
		// for more than one item rather than any item.
		TestServer.await(() -> SearchTest.listOf(videos).getCount() > 1);
	}

	private void feature(String videoID) {
		ListAdapter list = grid.getAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItem(i);
			if (item instanceof Video && videoID.equals(((Video) item).getVideoID())) {
				// A fresh row view is built for the matched position, so the click goes through
				// the adapter's current binding for that video.
				list.getView(i, null, grid).findViewById(R.id.featureButton).performClick();
				return;
			}
		}
		throw new AssertionError("no video " + videoID);
	}

	private static String string(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	@Test
	public void aPremiumArtistFeaturesOneVideoAndIsToldWhenTheNextMayBe() throws Exception {
		SearchUsersTest.signIn("5", "at-zoe-0005", "Zoe", 3);
		openOwnVideos();

		feature("17");
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		String success = string(R.string.msg_feature_success);
		// The success message is a format string. Only the text before "%s" is compared, because
		// the rest is filled in when the toast is shown.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(success.substring(0, success.indexOf("%s"))));
		// A successful feature leaves no fragment tagged "Dialog" behind.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog") == null);

		// Turned while the check runs, the screen comes back with its one profile, and the one
		// check's answer is told.
		ShadowToast.reset();
		feature("16");
		// Pending transactions are run before and after recreate, so the fragments are all settled
		// when the ProfileFragment instances are counted. The count must be exactly 1 after the
		// restore.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity = controller.recreate().get();
		activity.getSupportFragmentManager().executePendingTransactions();
		int profiles = 0;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			profiles += fragment instanceof ProfileFragment ? 1 : 0;
		}
		assertEquals(1, profiles);
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(string(R.string.msg_feature_featured), ShadowToast.getTextOfLatestToast());
		// The sleep and idle give a second answer time to arrive. A toast count of one shows that
		// the already-featured answer was shown only once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog") == null);
	}

	@Test
	public void aNonPremiumArtistIsSentToTheStore() throws Exception {
		SearchUsersTest.signIn("4", "at-kai-0004", "Kai", 2);
		openOwnVideos();
		feature("8");
		// For this artist the click opens StoreActivity and shows the subscribe message instead of
		// asking the server.
		assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(string(R.string.msg_subscribe_feature), ShadowToast.getTextOfLatestToast());
	}
}
