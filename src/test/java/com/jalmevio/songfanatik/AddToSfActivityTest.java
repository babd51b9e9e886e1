/*
 * Tests AddToSfActivity end to end against TestServer. Each test takes the first YouTube search
 * result from the server, wraps it as a Video and launches the screen with it in the intent. The
 * first test checks the title, the artist and the HTML given to the player, presses add and then
 * looks the video up through the app's own search. setUp starts the server, disconnects the shared
 * session and resets BaseActivity.NumInstances, so each test begins signed out. Sign-in goes
 * through VideoActivityTest.signIn, and the add button acts differently depending on whether it
 * has run.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.android.webkit.AmazonWebView;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A YouTube-only search result is added to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToSfActivityTest {


	@Before
	public void setUp() throws Exception {

		TestServer.start();
		// Disconnecting here is what makes the signed-out click in the second test reach
		// SignInActivity, whatever session an earlier test left behind.
		SfSession.getSession().disconnect();
		BaseActivity.NumInstances = 0;
	}

	/**
	 * The first YouTube search result, made into a video as the search tab makes it.
	 */
	private Video youtubeResult(String query) throws Exception {

		// Spaces become plus signs for the URL query, and only the first of up to 12 items is
		// kept. Its id object supplies the videoId, "scLetItBe03" for "Let It Be Duet".
		JSONObject item = TestServer.post("/youtube/v3/search?part=snippet&type=video&maxResults=12&q=" + query.replace(' ', '+'), null)
				.getJSONArray("items").getJSONObject(0);
		return new Video(item, item.getJSONObject("id").getString("videoId"));
	}

	private AddToSfActivity open(Video video) {

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddToSfActivity.class);
		intent.putExtra(App.EXTRA_VIDEO, video);
		// setup() runs the activity through create, start and resume, so its views and player
		// fragment exist when this returns.
		return Robolectric.buildActivity(AddToSfActivity.class, intent).setup().get();
	}

	private JSONArray appSearch(String query) throws Exception {

		// Unlike the YouTube search, the query goes in the form body here, and the test counts the
		// videos array under data.
		return TestServer.post("/apiv1.4/public_video/search_videos?is_android=1", "query=" + query.replace(' ', '+'))
				.getJSONObject("data").getJSONArray("videos");
	}

	@Test
	public void addingAYoutubeResultMakesItFindable() throws Exception {

		// Counting zero first shows that the single hit found later comes from this add and not
		// from the server's starting data.
		assertEquals(0, appSearch("Let It Be Duet").length());
		Video video = youtubeResult("Let It Be Duet");
		assertEquals("scLetItBe03", video.getYoutubeID());
		VideoActivityTest.signIn("2", "at-ben-0002", "benrivers");
		AddToSfActivity activity = open(video);
		assertEquals("Let It Be Cover Duet", ((TextView) activity.findViewById(R.id.tTitle)).getText().toString());
		assertEquals("Studio Covers", ((TextView) activity.findViewById(R.id.tArtist)).getText().toString());
		YoutubeWebviewFragment player = (YoutubeWebviewFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.playerContainer);
		// The player fragment's root holds an AmazonWebView whose first child is the platform
		// WebView. Its shadow records the last loadDataWithBaseURL call, and that HTML must name
		// the video's YouTube id.
		WebView web = (WebView) ((AmazonWebView) ((ViewGroup) player.getView()).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId: 'scLetItBe03'"));

		final TextView add = (TextView) activity.findViewById(R.id.addButton);
		add.performClick();
		// The button is already disabled right after the click, before any answer. The await then
		// polls until its label reads the added text.
		assertFalse(add.isEnabled());
		TestServer.await(() -> add.getText().toString().equals(activity.getString(R.string.label_btn_added)));
		assertEquals(activity.getString(R.string.msg_video_added), ShadowToast.getTextOfLatestToast());

		JSONArray found = appSearch("Let It Be Duet");
		assertEquals(1, found.length());
		assertEquals("scLetItBe03", found.getJSONObject(0).getString("youtube_id"));
	}

	@Test
	public void signedOutGoesToSignInAndARefusalLetsTheUserTryAgain() throws Exception {

		AddToSfActivity activity = open(youtubeResult("Yesterday Cover"));
		activity.findViewById(R.id.addButton).performClick();
		// The activity stays open after sending the user to sign in, so the same instance is
		// clicked again once signed in.
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Already in the app: the server refuses, the message shows and the button comes back.
		VideoActivityTest.signIn("6", "at-leo-0006", "leogrant");
		final TextView add = (TextView) activity.findViewById(R.id.addButton);
		add.performClick();
		// The button being enabled again marks the end of the refused request. The label then
		// returns to the add text.
		TestServer.await(() -> add.isEnabled());
		assertEquals(activity.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.label_btn_add_video), add.getText().toString());
	}
}
