/*
 * Checks the video screen against the test server: a Video built from JSON in the server's listing
 * format is put into an intent, VideoActivity is built from it, and the test waits until the
 * awards, the comments and the votes button have all been filled from their server requests. It
 * then checks the title, the page loaded into the player's web view and the counts, and follows
 * the votes button into the voters list. The static helpers video, open and signIn are reused by
 * the other test classes, and setUp runs before each test so every test starts with the server up
 * and no session.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.android.webkit.AmazonWebView;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The video screen with its player, awards, newest comments and voters.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	/**
	 * A video as the server lists it (the parcel the grids hand on carries no stats).
	 */
	static Video video(String id, String youtubeID, String title, String artistID, String artist) throws Exception {

		// The artist is a nested object with account_type 2, and no stats fields are set, so
		// anything the screen shows of awards or comments must come from its own server requests.
		return new Video(new JSONObject().put("video_id", id).put("youtube_id", youtubeID).put("video_title", title)
				.put("artist", new JSONObject().put("user_id", artistID).put("username", artist).put("account_type", 2)));
	}

	static VideoActivity open(Video video) {

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra(App.EXTRA_VIDEO, video);
		// setup() takes the activity through create, start and resume, so its views exist and its
		// first requests are sent when this returns.
		return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	/**
	 * Sets the session as the app does after signing in.
	 */
	static void signIn(String id, String token, String username) throws Exception {

		// The JSON has the fields a sign-in answer carries; expires_in is in seconds, so the
		// session stays valid for an hour, well past any test.
		SfSession session = new SfSession(new JSONObject().put("user_id", id).put("access_token", token).put("expires_in", 3600));
		SfSession.setSession(session);
		// The user info is attached after the session is set, to the same session object, with
		// account_type 1 as opposed to the artists' 2.
		session.setInfo(new User(new JSONObject().put("user_id", id).put("username", username).put("account_type", 1)));
	}

	@Before
	public void setUp() throws Exception {

		// start only launches the server on its first call; later calls just set the server
		// property again and return the same address.
		TestServer.start();
		// Disconnects whatever session an earlier test left, so a test is signed out unless it
		// calls signIn.
		SfSession.getSession().disconnect();
		// The counter is static, so without this reset it would carry over between tests run in
		// the same JVM.
		BaseActivity.NumInstances = 0;
	}

	@Test
	public void videoScreenPlaysShowsAwardsCommentsAndListsVoters() throws Exception {

		final VideoActivity activity = open(video("4", "mayaHalle04", "Hallelujah Cover", "3", "mayalin"));
		final ViewGroup awards = (ViewGroup) activity.findViewById(R.id.awardList);
		final ViewGroup comments = (ViewGroup) activity.findViewById(R.id.commentStub).findViewById(android.R.id.list);
		final View votes = activity.findViewById(R.id.votesButton);
		// All three parts are filled by separate server answers, so the test waits for all of them
		// before asserting anything.
		TestServer.await(() -> awards.getChildCount() > 0 && comments.getChildCount() > 0 && votes.getVisibility() == View.VISIBLE);

		assertEquals("Hallelujah Cover", activity.getTitle().toString());
		YoutubeWebviewFragment player = (YoutubeWebviewFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.playerContainer);
		// The player's root holds the wrapping web view as its first child, and that in turn holds
		// the platform WebView whose shadow records the last page loaded.
		WebView web = (WebView) ((AmazonWebView) ((ViewGroup) player.getView()).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId: 'mayaHalle04'"));
		// Hot Cover and Best Female were given to it; three of its comments and "more" show.
		assertTrue(awards.getChildCount() >= 2);
		// Exactly three comments show although the video has more, and the "more" link below
		// stands for the rest.
		assertEquals(3, comments.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.moreSmall).getVisibility());

		votes.performClick();
		// Robolectric does not launch the activity; the shadow records the intent so the test can
		// build the next screen from it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListVideoUsersActivity.class.getName(), started.getComponent().getClassName());
		ListVideoUsersActivity list = Robolectric.buildActivity(ListVideoUsersActivity.class, started).setup().get();
		assertEquals("Fans who voted for Hallelujah Cover", list.getTitle().toString());
		final BasePaginationUserFragment voters = (BasePaginationUserFragment) list.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent);
		// The voters fragment sits in tabcontent and its adapter fills only when the first page
		// comes back from the server.
		TestServer.await(() -> voters.getDataAdapter().getCount() >= 2);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < voters.getDataAdapter().getCount(); i++)
			names.add(voters.getDataAdapter().getItem(i).getUserName());
		// The list is the failure message, so a miss shows which names were loaded.
		assertTrue(names.toString(), names.contains("anafan") && names.contains("leogrant"));
	}
}
