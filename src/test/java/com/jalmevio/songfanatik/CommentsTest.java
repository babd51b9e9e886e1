/*
 * Tests the comments UI against TestServer: the comment stub on VideoActivity,
 * VideoCommentsActivity and SongOffCommentsActivity, plus Comment2's voting and reply paging
 * called directly. The helpers open a comments screen with its source type and parcel in the
 * intent, and switch FragmentTabHost tabs, waiting until the tab's adapter has items. They also
 * build a fresh row view for a position and fill in and send the "Comment_Reply" dialog. Server
 * answers are awaited with TestServer.await on a condition the test can observe. setUp starts the
 * server, signs out and resets the instance count, and each test signs in through
 * VideoActivityTest.signIn when it needs a user.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import indigo.android.widget.FragmentTabHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The comment stub on the video screen and the comments screens of a video and a song-off.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {

		// start returns the server's base URL. Tests that call Comment2 directly build their
		// request URLs from it.
		mBase = TestServer.start();
		SfSession.getSession().disconnect();
		BaseActivity.NumInstances = 0;
	}

	private static void idle() {

		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types into the open comment dialog and sends it.
	 */
	private static void post(FragmentManager fm, String text) throws Exception {

		// Idling first runs the pending transaction that shows the dialog, so the tag lookup finds
		// it. The await ends once the fragment no longer holds a dialog.
		idle();
		final DialogFragment reply = (DialogFragment) fm.findFragmentByTag("Comment_Reply");
		AlertDialog dialog = (AlertDialog) reply.getDialog();
		((TextView) dialog.findViewById(R.id.textArea)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.await(() -> reply.getDialog() == null);
	}

	private static CommentsActivity openComments(Class<? extends CommentsActivity> type, int sourceType, String key,
			android.os.Parcelable source) {

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra(App.EXTRA_SOURCE_TYPE, sourceType);
		intent.putExtra(key, source);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static BasePaginationCommentFragment tab(CommentsActivity activity, String tag) throws Exception {

		FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		// Only two tags are used: "Comments_Recent" selects tab 0, and any other tag selects tab
		// 1.
		host.setCurrentTab(tag.equals("Comments_Recent") ? 0 : 1);
		idle();
		final BasePaginationCommentFragment frag = (BasePaginationCommentFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(tag);
		// A tab loads its first page from the server after it is shown, so the helper returns only
		// once at least one comment is in its adapter.
		TestServer.await(() -> frag.getDataAdapter().getCount() > 0);
		return frag;
	}

	/**
	 * The row a user sees for one comment of a tab.
	 */
	private static View row(BasePaginationCommentFragment frag, int position) {

		ListView list = (ListView) frag.getView().findViewById(android.R.id.list);
		// A null convertView makes the adapter build and bind a new row from the item's current
		// state. That is why the tests call row() again after each click rather than reusing an
		// older view.
		return frag.getDataAdapter().getView(position, null, list);
	}

	private static int find(ArrayAdapter<Comment2> adapter, String text) {

		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getText().equals(text))
				return i;
		// -1 means no loaded comment has exactly that text. Only pages already in the adapter are
		// searched.
		return -1;
	}

	@Test
	public void stubSwitchesOrderPostsFirstAndOpensAllComments() throws Exception {

		// The prettify setting is committed as false before the video screen is created.
		SfSettings.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("prettify", false).commit();
		VideoActivityTest.signIn("1", "at-ana-0001", "anafan");
		VideoActivity activity = VideoActivityTest.open(VideoActivityTest.video("4", "mayaHalle04", "Hallelujah Cover", "3", "mayalin"));
		CommentStubFragment stub = (CommentStubFragment) activity.getSupportFragmentManager().findFragmentById(R.id.commentStub);
		final ViewGroup shown = (ViewGroup) stub.getView().findViewById(android.R.id.list);
		// The stub shows three comments, and its large more control is visible.
		TestServer.await(() -> shown.getChildCount() == 3);
		assertEquals(View.VISIBLE, stub.getView().findViewById(R.id.moreLarge).getVisibility());

		// Popular puts the most upvoted comment first.
		stub.getView().findViewById(R.id.popular).performClick();
		TestServer.await(() -> text(shown, 0).equals("Goosebumps every time."));
		stub.getView().findViewById(R.id.recent).performClick();
		// Back on recent, the wait ends as soon as the top row no longer holds the most upvoted
		// comment.
		TestServer.await(() -> !text(shown, 0).equals("Goosebumps every time."));

		stub.getView().findViewById(R.id.commentBox).performClick();
		post(stub.getChildFragmentManager(), "Sang along the whole way.");
		// The posted comment goes to the top while the stub still shows three rows.
		assertEquals("Sang along the whole way.", text(shown, 0));
		assertEquals(3, shown.getChildCount());

		stub.getView().findViewById(R.id.moreLarge).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoCommentsActivity.class.getName(), more.getComponent().getClassName());
		// The started intent is fed into a new VideoCommentsActivity, so the full screen opens
		// with the same extras the stub sent.
		CommentsActivity all = Robolectric.buildActivity(VideoCommentsActivity.class, more).setup().get();
		assertEquals("Comments on Hallelujah Cover", all.getTitle().toString());
		assertEquals("Sang along the whole way.", tab(all, "Comments_Recent").getDataAdapter().getItem(0).getText());
		assertEquals("Goosebumps every time.", tab(all, "Comments_Popular").getDataAdapter().getItem(0).getText());
	}

	private static String text(ViewGroup shown, int index) {

		// Returns "" while the row does not exist yet, so await conditions can poll before the
		// list fills.
		return shown.getChildCount() <= index ? "" :
				((TextView) shown.getChildAt(index).findViewById(R.id.tComment)).getText().toString();
	}

	@Test
	public void songOffCommentsPostReplyVoteAndLoadReplies() throws Exception {

		VideoActivityTest.signIn("2", "at-ben-0002", "benrivers");
		// The song-off carries its id, title and two videos with their artists. The title becomes
		// the screen title, and id 1 is what userAction asks the server about.
		SongOff songOff = new SongOff(new JSONObject("{\"songoff_id\":\"1\",\"songoff_title\":\"Acoustic Night\",\"videos\":{"
				+ "\"video_1\":{\"songoff_video_id\":\"101\",\"video_id\":\"2\",\"artist\":{\"user_id\":\"3\"}},"
				+ "\"video_2\":{\"songoff_video_id\":\"102\",\"video_id\":\"10\",\"artist\":{\"user_id\":\"4\"}}}}"));
		CommentsActivity activity = openComments(SongOffCommentsActivity.class, App.VAL_SOURCE_TYPE_SONG_OFF, App.EXTRA_SONG_OFF, songOff);
		assertEquals("Comments on Acoustic Night", activity.getTitle().toString());
		BasePaginationCommentFragment recent = tab(activity, "Comments_Recent");
		assertTrue(find(recent.getDataAdapter(), "Piano all the way.") >= 0);

		activity.findViewById(R.id.commentBox).performClick();
		post(activity.getSupportFragmentManager(), "Both were lovely.");
		// The posted comment lands at position 0 of the recent tab. The test keeps this Comment2
		// object to watch its counts change.
		Comment2 mine = recent.getDataAdapter().getItem(0);
		assertEquals("Both were lovely.", mine.getText());

		// A reply is counted on its parent and loads with "view replies".
		row(recent, 0).findViewById(R.id.replyButton).performClick();
		post(activity.getSupportFragmentManager(), "Agreed, a tie.");
		assertEquals(1, mine.getNumReplies());
		View row = row(recent, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.earlierControls).getVisibility());
		row.findViewById(R.id.earlierButton).performClick();
		// The earlier button fetches the replies from the server, so the test waits until the
		// parent reports one reply loaded before reading the child rows.
		TestServer.await(() -> mine.numRepliesLoaded() == 1);
		ViewGroup children = (ViewGroup) row(recent, 0).findViewById(R.id.childComments);
		assertEquals("Agreed, a tie.", ((TextView) children.getChildAt(0).findViewById(R.id.tComment)).getText().toString());

		// Votes show at once and reach the server; a second tap takes the vote back.
		CheckedTextView up = (CheckedTextView) row(recent, 0).findViewById(R.id.upvoteButton);
		up.performClick();
		assertTrue(up.isChecked());
		// The count goes from 0 to 1 right after the click, before the server answers. The await
		// then confirms the server stored the upvote as 1.
		assertEquals("1", up.getText().toString());
		TestServer.await(() -> userAction(mine) == 1);
		// Switching to a downvote moves the vote at once: upvotes go from 1 to 0, downvotes from 0
		// to 1, and the server then holds -1.
		row(recent, 0).findViewById(R.id.downvoteButton).performClick();
		assertEquals(0, mine.getNumUpvotes());
		assertEquals(1, mine.getNumDownvotes());
		TestServer.await(() -> userAction(mine) == -1);
		CheckedTextView down = (CheckedTextView) row(recent, 0).findViewById(R.id.downvoteButton);
		assertTrue(down.isChecked());
		down.performClick();
		// A second tap on the checked downvote withdraws it: downvotes go from 1 to 0, and the
		// server's value returns to 0.
		assertFalse(mine.isDownvoted());
		assertEquals(0, mine.getNumDownvotes());
		TestServer.await(() -> userAction(mine) == 0);

		BasePaginationCommentFragment popular = tab(activity, "Comments_Popular");
		assertTrue(find(popular.getDataAdapter(), "Both were lovely.") >= 0);
	}

	/**
	 * The vote the server holds from the signed-in user on a song-off comment.
	 */
	private int userAction(Comment2 comment) throws Exception {

		// Asks for up to 100 comments of song-off 1, passing the signed-in user's id. Each comment
		// then carries that user's user_action: 1 for up, -1 for down, 0 for none.
		JSONObject json = TestServer.post("/apiv1.4/public_songoff_video_comment/fetch_video_comments",
				"songoff_id=1&limit=100&user_id=" + SfSession.getSession().userID);
		org.json.JSONArray comments = json.getJSONObject("data").getJSONArray("comments");
		for (int i = 0; i < comments.length(); i++)
			if (comments.getJSONObject(i).getString("comment_id").equals(comment.getCommentID()))
				return comments.getJSONObject(i).getInt("user_action");
		// Failing here, rather than returning 0, keeps a missing comment from passing as a
		// withdrawn vote.
		throw new AssertionError("no comment " + comment.getCommentID());
	}

	@Test
	public void aFailedVoteRollsBackAndRepliesLoadByPages() throws Exception {

		VideoActivityTest.signIn("6", "at-leo-0006", "leogrant");
		// The comment starts with 2 upvotes, 1 downvote and a user_action of -1, meaning this user
		// has downvoted it.
		final Comment2 comment = new Comment2(new JSONObject().put("comment_id", "1").put("no_of_upvotes", 2)
				.put("no_of_downvotes", 1).put("no_of_replies", 2).put("user_action", -1)
				.put("commentator", new JSONObject().put("user_id", "1")), true);
		// Trace: upvoting a downvoted comment takes the downvote back at once, so upvotes go from
		// 2 to 3 and downvotes from 1 to 0. The path does not exist on the server, so the request
		// fails and the counts return to 2 and 1 with the downvote restored.
		comment.upVote(mBase + "/apiv1.4/video_comment_vote/no_such_vote");
		assertEquals(3, comment.getNumUpvotes());
		assertEquals(0, comment.getNumDownvotes());
		TestServer.await(() -> !comment.isUpvoted());
		assertTrue(comment.isDownvoted());
		assertEquals(2, comment.getNumUpvotes());
		assertEquals(1, comment.getNumDownvotes());

		// The first page asks for two replies; both of comment 1's come, oldest last.
		java.util.Map<String, String> params = new android.support.v4.util.ArrayMap<String, String>();
		params.put("video_id", "4");
		// No listener is passed. The server holds two replies to comment 1 of video 4, so one page
		// brings them all and hasMoreReplies becomes false.
		comment.loadMoreReplies(mBase + "/apiv1.4/public_video_comment/fetch_video_comments?is_android=1", params, null);
		// The loading flag is already set when loadMoreReplies returns, before any answer arrives.
		assertTrue(comment.isLoadingReplies());
		TestServer.await(() -> !comment.isLoadingReplies());
		assertEquals(2, comment.numRepliesLoaded());
		assertFalse(comment.hasMoreReplies());

		// Three replies come in two pages, the second asked for when the first arrives.
		for (String reply : new String[] {"One", "Two", "Three"}) {
			// Adds three replies to comment 9 of video 13 directly on the server, so that summer's
			// reply count of 3 matches what the server holds.
			TestServer.post("/apiv1.4/video_comment/add_comment", "user_id=6&access_token=at-leo-0006&video_id=13&parent_id=9&comment=" + reply);
		}
		final Comment2 summer = new Comment2(new JSONObject().put("comment_id", "9").put("no_of_replies", 3)
				.put("commentator", new JSONObject().put("user_id", "1")), true);
		final String url = mBase + "/apiv1.4/public_video_comment/fetch_video_comments?is_android=1";
		final java.util.Map<String, String> video13 = java.util.Collections.singletonMap("video_id", "13");
		// A one-element array lets the anonymous listener count the pages.
		final int[] pages = {0};
		summer.loadMoreReplies(url, video13, new ApiJsonObjectRequest.Listener() {
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
				// Only the first answer asks for another page, from inside the listener, so
				// exactly two requests go out. With two replies per page, three replies need both.
				if (++pages[0] == 1) {
					summer.loadMoreReplies(url, video13, this);
				}
			}

			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, com.android.volley.VolleyError error) {
			}
		});
		TestServer.await(() -> pages[0] == 2);
		assertEquals(3, summer.numRepliesLoaded());
	}

	@Test
	public void signedOutActionsGoToSignInAndNamesOpenProfiles() throws Exception {

		Video video = VideoActivityTest.video("4", "mayaHalle04", "Hallelujah Cover", "3", "mayalin");
		CommentsActivity activity = openComments(VideoCommentsActivity.class, App.VAL_SOURCE_TYPE_VIDEO, App.EXTRA_VIDEO, video);
		BasePaginationCommentFragment recent = tab(activity, "Comments_Recent");
		View row = row(recent, 0);
		// getNextStartedActivity removes each intent it returns, so each assert sees only the
		// intent from its own click.
		for (int id : new int[] { R.id.upvoteButton, R.id.downvoteButton, R.id.replyButton }) {
			row.findViewById(id).performClick();
			assertEquals(SignInActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.commentBox).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Tapping the name opens ProfileActivity, with the commentator's User under
		// App.EXTRA_USER. That user's id must equal the row's commentator.
		row.findViewById(R.id.tUsername).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(recent.getDataAdapter().getItem(0).getCommentator().getUserID(),
				((User) profile.getParcelableExtra(App.EXTRA_USER)).getUserID());
	}
}
