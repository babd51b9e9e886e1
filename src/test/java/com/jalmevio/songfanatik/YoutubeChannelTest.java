/*
 * Tests linking a YouTube channel and adding its uploads against the test server. signIn sets a
 * session, adds the Google account to the shadow account manager and saves its name, which the
 * channel screen uses; openChannel builds the screen and waits until the channel info replaces the
 * default title. The first test follows a user whose channel is free from the add button through
 * the uploads grid, renaming, picking and adding two videos, then checks the result on the server
 * directly and unlocks a locked upload. The second test shows the add button disabled when the
 * account's channel belongs to another user. After each test the session and saved account name
 * are cleared so they don't leak into the next.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.YoutubeVideo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Linking a YouTube channel (YoutubeChannelActivity) and adding its uploads (YoutubeUploadsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeChannelTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Runs before each test; only the first call in the run launches the server.
		TestServer.start();
	}

	@After
	public void signOut() {
		SfSession.getSession().disconnect();
		// The saved account name would otherwise be picked up by the next test's channel screen.
		SfApplication.clearGoogleAccountName();
	}

	private void signIn(String id, String token, String first, String googleAccount) throws Exception {
		SfSession session = new SfSession(new JSONObject().put("user_id", id).put("access_token", token)
				.put("expires_in", 3600));
		SfSession.setSession(session);
		// This user carries a first name and no username.
		session.setInfo(new User(new JSONObject().put("user_id", id).put("firstname", first).put("account_type", 1)));
		// The account has the Google account type so that the app's account lookup finds it in the
		// shadow manager.
		shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
		SfApplication.writeGoogleAccountName(googleAccount);
	}

	/** Opens the channel screen for the saved account and waits until it shows the channel. */
	private YoutubeChannelActivity openChannel() throws Exception {
		// Built with no intent; the screen works from the saved account name and the session.
		final YoutubeChannelActivity activity = Robolectric.buildActivity(YoutubeChannelActivity.class).setup().get();
		final TextView title = (TextView) activity.findViewById(R.id.tTitle);
		// The title starts as the default channel label and changes only when the channel answer
		// arrives, so any other text means it has loaded.
		TestServer.await(() -> !title.getText().toString().equals(activity.getString(R.string.label_def_channel)));
		return activity;
	}

	@Test
	public void benAddsTwoUploadsOfHisChannel() throws Exception {
		signIn("2", "at-ben-0002", "Ben", "ben.rivers@example.com");
		// Counts profile refresh broadcasts; registering before the screens open means none are
		// missed.
		final AtomicInteger refreshes = new AtomicInteger();
		BroadcastReceiver refresh = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.incrementAndGet();
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(refresh, new IntentFilter("com.jalmevio.songfanatik.RefreshProfile"));

		YoutubeChannelActivity channel = openChannel();
		TextView add = (TextView) channel.findViewById(R.id.addButton);
		assertTrue(add.isEnabled());
		assertEquals(channel.getString(R.string.label_btn_add_success), add.getText().toString());
		// The label is formatted with the upload count the server reports, here 4.
		assertEquals(channel.getString(R.string.label_uploads, "4"),
				((TextView) channel.findViewById(R.id.tUploads)).getText().toString());
		add.performClick();
		Intent next = shadowOf(channel).getNextStartedActivity();
		assertEquals(YoutubeUploadsActivity.class.getName(), next.getComponent().getClassName());

		// The uploads grid: 4 uploads, the private and the not embeddable one locked.
		final YoutubeUploadsActivity uploads = Robolectric.buildActivity(YoutubeUploadsActivity.class, next).setup().get();
		final GridView grid = (GridView) uploads.findViewById(android.R.id.list);
		// The adapter is set only once the uploads have loaded, so both the null check and the
		// count are needed.
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		ListAdapter adapter = grid.getAdapter();
		// Positions are mapped by YouTube ID because the test does not rely on the order the
		// server lists them in.
		Map<String, Integer> positions = new HashMap<>();
		int locked = 0;
		for (int i = 0; i < 4; ++i) {
			YoutubeVideo video = (YoutubeVideo) adapter.getItem(i);
			positions.put(video.getVideoID(), i);
			locked += video.isPublicAndEmbeddable() ? 0 : 1;
			// A database flag of 0 means the video has not been added yet; all four start that
			// way.
			assertEquals(0, video.getDatabaseFlag());
		}
		// Two of the four uploads are locked, the private one and the one that can't be embedded.
		assertEquals(2, locked);
		YoutubeUploadsFragment fragment = (YoutubeUploadsFragment) uploads.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent);

		// A long press renames a video before it is added.
		int campfire = positions.get("benCampfi01");
		// The listener is called directly with a null view, passing the position as the id as
		// well.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, campfire, campfire);
		// The condition is already true, so the loop exits at once and await only idles the main
		// looper once, enough for the dialog to show.
		TestServer.await(() -> true);
		// Dialogs are shown in the fragment's child manager under the tag "Dialog", which
		// clickDialog also relies on.
		DialogFragment rename = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Dialog");
		((EditText) rename.getDialog().findViewById(R.id.textBox)).setText("Campfire (live)");
		clickDialog(fragment, DialogInterface.BUTTON_POSITIVE);

		// Pick the two public videos and add them.
		int morning = positions.get("benMornin02");
		// Item clicks check the two public videos; the renamed one is picked after the rename.
		grid.performItemClick(null, campfire, campfire);
		grid.performItemClick(null, morning, morning);
		shadowOf(uploads).clickMenuItem(R.id.action_add);
		// The flag turns 1 once the add request is answered, so the test waits for it on one of
		// the two.
		TestServer.await(() -> ((YoutubeVideo) grid.getAdapter().getItem(morning)).getDatabaseFlag() == 1);

		assertEquals(1, ((YoutubeVideo) grid.getAdapter().getItem(campfire)).getDatabaseFlag());
		assertEquals(0, grid.getCheckedItemCount());
		// The add of both videos sends exactly one profile refresh broadcast, and the checks are
		// cleared afterwards.
		assertEquals(1, refreshes.get());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(refresh);
		Map<String, JSONObject> held = new HashMap<>();
		// Asks the server directly, outside the app, for what it now holds for user 2.
		JSONArray videos = userVideos("2").getJSONObject("data").getJSONArray("videos");
		for (int i = 0; i < videos.length(); ++i) {
			held.put(videos.getJSONObject(i).getString("youtube_id"), videos.getJSONObject(i));
		}
		assertEquals(2, held.size());
		assertEquals(1, held.get("benMornin02").getInt("database_flag"));
		// The new title from the long-press dialog reached the server along with the video.
		assertEquals("Campfire (live)", held.get("benCampfi01").getString("video_title"));

		// A locked video asks to be made public; backing out leaves it unpicked, and saying yes
		// unlocks it on YouTube.
		final int unfinished = positions.get("benUnfini03");
		grid.performItemClick(null, unfinished, unfinished);
		TestServer.await(() -> true);
		((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Dialog")).getDialog().cancel();
		TestServer.await(() -> true);
		// Backing out leaves the locked video unpicked.
		assertFalse(grid.isItemChecked(unfinished));
		grid.performItemClick(null, unfinished, unfinished);
		TestServer.await(() -> true);
		// Saying yes sends the request to make it public, and the grid item changes once the
		// answer arrives.
		clickDialog(fragment, DialogInterface.BUTTON_POSITIVE);
		TestServer.await(() -> ((YoutubeVideo) grid.getAdapter().getItem(unfinished)).isPublicAndEmbeddable());
	}

	@Test
	public void aChannelLinkedToAnotherUserIsRefused() throws Exception {
		// Ana signs in with Maya's Google account, whose channel Maya has linked.
		signIn("1", "at-ana-0001", "Ana", "maya.lin@example.com");

		YoutubeChannelActivity channel = openChannel();
		TextView add = (TextView) channel.findViewById(R.id.addButton);
		// The account's channel is linked to another user, so the add button is disabled and shows
		// the taken label.
		assertFalse(add.isEnabled());
		assertEquals(channel.getString(R.string.label_btn_add_taken), add.getText().toString());
		TextView message = (TextView) channel.findViewById(R.id.messageSpecial);
		assertEquals(View.VISIBLE, message.getVisibility());
		// The special message explains the refusal and is shown only in this case.
		assertEquals(channel.getString(R.string.msg_add_special), message.getText().toString());
	}

	private JSONObject userVideos(String userId) throws Exception {
		// Asks for the first page of up to 50 videos, with an empty page token.
		return TestServer.post("/apiv1.4/public_user_video/fetch_user_videos",
				"user_id=" + userId + "&offset=0&limit=50&page_token=");
	}

	/**
	 * Both the rename and the make-public dialogs sit under the tag "Dialog", so this presses a
	 * button of whichever is showing.
	 */
	private static void clickDialog(YoutubeUploadsFragment fragment, int which) {
		DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Dialog");
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
	}
}
