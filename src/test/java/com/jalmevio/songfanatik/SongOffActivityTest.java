/*
 * Drives the song-off screen through Robolectric against the test server, either signed in as a
 * new Google account or signed out. Helpers post API forms directly to check what the server
 * recorded. They open the screen with a SongOff built from the server's own info answer, and read
 * the votes-left label and the network overlay. setUp resets the session and the static instance
 * count and registers the billing service for binding. tearDown puts back the server address and
 * clears settings, because tests change both.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.User;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The song-off screen against the server stand-in: "Cover Clash" (song-off 2, entries 103 and
 * 104) is voted in by users made for each test, so that no other test's votes count.
 */
@RunWith(RobolectricTestRunner.class)
public class SongOffActivityTest {

	private String server;
	private BillingServiceStandIn play;
	private SongOffActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Every test starts signed out, and the tests that need a user call signIn themselves.
		SfSession.getSession().disconnect();
		// The count is static, so it carries over between tests in the same JVM; zeroing it gives
		// every test the same starting point.
		BaseActivity.NumInstances = 0;
		play = Robolectric.buildService(BillingServiceStandIn.class).create().get();
		// A bind with the billing action and package now resolves to play's binder, so the
		// screen's billing setup reaches play and purchases can be finished through it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), play.onBind(null));
	}

	@After
	public void tearDown() {
		// The last test points the app at a closed port, so the address is put back here for the
		// tests that follow. Settings are cleared because some tests switch prettify or
		// interactive_mode off.
		System.setProperty("songfanatik.server", server);
		SfSession.getSession().disconnect();
		SfSettings.getSettings(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	private JSONObject post(String path, String form) throws Exception {
		JSONObject json = TestServer.post("/apiv1.4/" + path, form);
		// Fails with the whole answer as its message unless success is 1. The returned data is
		// null when the answer has none.
		assertEquals(json.toString(), 1, json.getInt("success"));
		return json.optJSONObject("data");
	}

	/** A new user of the Google account given, signed in as the app does. */
	private SfSession signIn(String email) throws Exception {
		// Each test passes a different email, so each gets a new user with a fresh allowance, and
		// votes cast in one test never show in another.
		JSONObject data = post("user/sign_in", "token=gtoken:" + email);
		SfSession session = new SfSession(data);
		SfSession.setSession(session);
		session.setInfo(new User(data.getJSONObject("user")));
		return session;
	}

	private SongOffActivity open(String songOffID) throws Exception {
		// Builds the SongOff from the server's info part, so the screen starts from the fields the
		// app gets, and passes it under the SongOff extra key. setup() takes the activity through
		// creation to resumed.
		SongOff songOff = new SongOff(post("public_songoff/retrieve_songoff_p", "songoff_id=" + songOffID + "&part=info")
				.getJSONObject("info"));
		activity = Robolectric.buildActivity(SongOffActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SongOffActivity.class)
						.putExtra("com.jalmevio.songfanatik.SongOff", songOff)).setup().get();
		return activity;
	}

	private JSONObject votes(SfSession session) throws Exception {
		// Song-off 2 is fixed here, so this only reads the user's votes in Cover Clash:
		// votes_used_1 and votes_free.
		return post("public_songoff/retrieve_songoff_p", "songoff_id=2&part=user&user_id=" + session.userID)
				.getJSONObject("user");
	}

	private String votesLeft() {
		return ((TextView) activity.findViewById(R.id.tVotesLeft)).getText().toString();
	}

	private View entry(int container, int id) {
		return activity.findViewById(container).findViewById(id);
	}

	/** The screen's own network overlay, added last over its content. */
	private View overlay() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Relies on the overlay being the content view's last child; anything added after it would
		// be taken for the overlay.
		return content.getChildAt(content.getChildCount() - 1);
	}

	private void awaitVotesLeft(final String text) throws Exception {
		// The overlay must be gone as well as the label matching. This makes the wait end only
		// after the request that changed the label has finished, so the server checks that follow
		// see its result.
		TestServer.await(() -> votesLeft().equals(text) && overlay().getVisibility() == View.GONE);
	}

	/**
	 * A new user starts with 5 votes. One tap on entry 1 spends one (5 → 4) and sets entry 1's
	 * count to 1, and a long press on that count returns it (4 → 5). Both steps are checked on
	 * screen and on the server.
	 */
	@Test
	public void aTapVotesForAnEntryAndALongPressTakesTheVoteBack() throws Exception {
		SfSession session = signIn("songoff.voter1@example.com");
		open("2");
		awaitVotesLeft("5 votes left");
		// Before any vote, entry 1 shows the tap target and no percentage.
		assertEquals(View.VISIBLE, entry(R.id.videoContainer1, R.id.imgNoVotesGiven).getVisibility());
		assertEquals(View.GONE, entry(R.id.videoContainer1, R.id.tPercentage).getVisibility());

		entry(R.id.videoContainer1, R.id.imgNoVotesGiven).performClick();
		awaitVotesLeft("4 votes left");
		TextView given = (TextView) entry(R.id.videoContainer1, R.id.tVotesGiven);
		assertEquals(View.VISIBLE, given.getVisibility());
		assertEquals("1", given.getText().toString());
		// Once the user has voted, percentages show; here they are checked on the other entry.
		assertEquals(View.VISIBLE, entry(R.id.videoContainer2, R.id.tPercentage).getVisibility());
		assertEquals(1, votes(session).getInt("votes_used_1"));
		// A vote sets RESULT_OK on the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		given.performLongClick();
		awaitVotesLeft("5 votes left");
		assertEquals(View.GONE, given.getVisibility());
		assertEquals(View.VISIBLE, entry(R.id.videoContainer1, R.id.imgNoVotesGiven).getVisibility());
		assertEquals(0, votes(session).getInt("votes_used_1"));
	}

	@Test
	public void withNoVotesLeftATapStartsABuyAndAnUnpaidBuyChangesNothing() throws Exception {
		SfSession session = signIn("songoff.voter2@example.com");
		// Spends all five votes on entry 104 straight through the API. The screen then opens with
		// none left, and entry 2 shows 5.
		for (int i = 0; i < 5; i++) {
			post("songoff_video_vote/vote", "songoff_video_id=104&user_id=" + session.userID + "&access_token="
					+ session.accessToken);
		}
		open("2");
		awaitVotesLeft("Buy votes");
		assertEquals("5", ((TextView) entry(R.id.videoContainer2, R.id.tVotesGiven)).getText().toString());

		for (View tap : new View[] {entry(R.id.videoContainer1, R.id.imgNoVotesGiven),
				activity.findViewById(R.id.tVotesLeft)}) {
			// Each tap opens Play's purchase screen anew.
			final Object before = shadowOf(activity).getLastIntentSenderRequest();
			// The request seen before the tap is kept so the wait can tell it apart from the new
			// one, since the two are compared by identity.
			tap.performClick();
			TestServer.await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
			ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
			// play was not told to let this purchase through, so the answer fed back is an unpaid
			// one.
			Intent data = play.finishPurchaseScreen();
			shadowOf(activity).callOnActivityResult(buy.requestCode, BillingServiceStandIn.resultCodeOf(data), data);
			// Runs the work the result handler posted to the main looper before the label is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Buy votes", votesLeft());
			// votes_free staying at 0 shows the server registered nothing.
			assertEquals(0, votes(session).getInt("votes_free"));
		}

		// A buy let through is registered with the server, which adds a pack of votes.
		play.letNextPurchaseThrough();
		// This buy is paid, so the free votes go from 0 to 10.
		activity.findViewById(R.id.tVotesLeft).performClick();
		Intent data = play.finishPurchaseScreen();
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				BillingServiceStandIn.resultCodeOf(data), data);
		awaitVotesLeft("10 votes left");
		assertEquals(10, votes(session).getInt("votes_free"));
	}

	@Test
	public void signedOutTheScreenShowsTheEntriesAndItsCommentsAndLeadsToSignIn() throws Exception {
		// No signIn call here, so the screen opens signed out.
		open("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Acoustic Night", ((TextView) activity.findViewById(R.id.tTitle)).getText().toString());
		assertEquals("mayalin", ((TextView) activity.findViewById(R.id.tArtist1)).getText().toString());
		assertEquals("kaisato", ((TextView) activity.findViewById(R.id.tArtist2)).getText().toString());
		// The comment stub lists the song-off's comments.
		final ViewGroup comments = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.commentStub)
				.getView().findViewById(android.R.id.list);
		// The comment list fills asynchronously; song-off 1 has two comments on the test server.
		TestServer.await(() -> comments.getChildCount() == 2);

		// Signed out, the label shows no count.
		assertEquals("Votes left", votesLeft());
		assertEquals(View.GONE, activity.findViewById(R.id.signInContainer).getVisibility());
		// A vote tap while signed out starts SignInActivity instead of voting.
		entry(R.id.videoContainer2, R.id.imgNoVotesGiven).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Plain screens show a sign-in prompt in place of the votes left.
		SfSettings.getSettings(activity).edit().putBoolean("prettify", false).commit();
		// open replaces activity, so the lookups that follow go to the new screen built with
		// prettify off.
		open("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.votesLeftContainer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
		activity.findViewById(R.id.signInButton).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEndedSongOffShowsItsResultAndTakesNoVotes() throws Exception {
		signIn("songoff.voter3@example.com");
		open("3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ended", ((TextView) activity.findViewById(R.id.tEndDate)).getText().toString());
		// Song-off 3 ended with 1 vote against 3, so entry 1 shows 25% and entry 2 shows 75%, each
		// with its result label.
		assertEquals("Nominee", ((TextView) entry(R.id.videoContainer1, R.id.tResult)).getText().toString());
		assertEquals("25%", ((TextView) entry(R.id.videoContainer1, R.id.tPercentage)).getText().toString());
		assertEquals("Winner", ((TextView) entry(R.id.videoContainer2, R.id.tResult)).getText().toString());
		assertEquals("75%", ((TextView) entry(R.id.videoContainer2, R.id.tPercentage)).getText().toString());
		// Once a song-off has ended, entry 2's vote controls are hidden.
		for (int id : new int[] {R.id.imgNoVotesGiven, R.id.tVotesGiven}) {
			assertEquals(View.GONE, entry(R.id.videoContainer2, id).getVisibility());
		}
		// The votes-left and buy areas give way to the expired one.
		assertEquals(View.GONE, activity.findViewById(R.id.votesLeftContainer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buyContainer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.expiredContainer).getVisibility());
	}

	@Test
	public void theGuideIsInteractiveOrAPlainPage() throws Exception {
		// Opened without signing in; the guide needs no user.
		open("2");
		shadowOf(activity).clickMenuItem(R.id.action_guide);
		View first = activity.findViewById(R.id.tGuide0);
		assertEquals(View.VISIBLE, first.getVisibility());
		View guide = (View) first.getParent();
		// Climbs from the first page to the content view's direct child. That view takes the taps
		// and is later checked to be still attached.
		while (guide.getParent() != activity.findViewById(android.R.id.content)) {
			guide = (View) guide.getParent();
		}
		// Six pages, each tap shows more; Back closes the guide before it leaves the screen.
		for (int page = 1; page <= 5; page++) {
			guide.performClick();
			// Index 0 of the id array is unused, so page numbers 1 to 5 index tGuide1 to tGuide5
			// directly.
			assertEquals(View.VISIBLE, activity.findViewById(new int[] {0, R.id.tGuide1, R.id.tGuide2, R.id.tGuide3,
					R.id.tGuide4, R.id.tGuide5}[page]).getVisibility());
		}
		assertEquals(View.GONE, first.getVisibility());
		// Back closes the guide rather than finishing the screen.
		activity.onBackPressed();
		assertTrue(!activity.isFinishing());
		// Opened again while it fades out, the guide stays, from its first page.
		shadowOf(activity).clickMenuItem(R.id.action_guide);
		// Two seconds of main-looper time lets a fade run out. The guide must still be attached
		// and be back on its first page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(activity.findViewById(android.R.id.content), guide.getParent());
		assertEquals(View.VISIBLE, first.getVisibility());
		activity.onBackPressed();
		assertTrue(!activity.isFinishing());
		// With the guide closed, Back finishes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// With interactive_mode off, the guide opens as LayoutViewerDialog showing
		// guide_song_off_ugly. Its up intent carries the same song-off.
		SfSettings.getSettings(activity).edit().putBoolean("interactive_mode", false).commit();
		open("2");
		shadowOf(activity).clickMenuItem(R.id.action_guide);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(LayoutViewerDialog.class.getName(), page.getComponent().getClassName());
		assertEquals(R.layout.guide_song_off_ugly, page.getIntExtra("com.jalmevio.songfanatik.Layout", 0));
		Intent up = page.getParcelableExtra("com.jalmevio.songfanatik.UpIntent");
		assertEquals("2", ((SongOff) up.getParcelableExtra("com.jalmevio.songfanatik.SongOff")).getSongOffID());
	}

	@Test
	public void afterARecoverableErrorRetryRepeatsTheRequestAndCancelHidesTheOverlay() throws Exception {
		// Sign-in is done before the server address is changed.
		signIn("songoff.voter4@example.com");
		// Binding port 0 gets a free port from the system; closing the socket at once leaves an
		// address that refuses connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The server can't be reached while the screen loads the user's votes.
		System.setProperty("songfanatik.server", "http://127.0.0.1:" + closed.getLocalPort());
		open("2");
		// The overlay's message view is kept and used again below for the failed vote's error.
		final TextView message = (TextView) overlay().findViewById(android.R.id.message);
		TestServer.await(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.error_connection), message.getText().toString());
		assertEquals(View.VISIBLE, overlay().findViewById(R.id.actionContainer).getVisibility());

		System.setProperty("songfanatik.server", server);
		// With the address put back, Retry repeats the failed load and the screen reaches 5 votes.
		overlay().findViewById(R.id.retryButton).performClick();
		awaitVotesLeft("5 votes left");

		// A vote that fails can be given up.
		System.setProperty("songfanatik.server", "http://127.0.0.1:" + closed.getLocalPort());
		entry(R.id.videoContainer1, R.id.imgNoVotesGiven).performClick();
		TestServer.await(() -> message.getVisibility() == View.VISIBLE);
		// Cancel hides the overlay and the count stays at 5, so the failed vote does not count on
		// screen.
		overlay().findViewById(R.id.cancelButton).performClick();
		assertEquals(View.GONE, overlay().getVisibility());
		assertEquals("5 votes left", votesLeft());
	}
}
