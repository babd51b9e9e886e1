/*
 * Opens the main screen's Song Off tab against the test server and checks the grid of song-offs it
 * loads. openTheTab waits until the grid holds the server's 3 song-offs. row renders a fresh view
 * for a title through the grid's adapter, and shown reads that view, returning null for hidden
 * text. One test checks order, results, percentages and the tap that opens a song-off. The other
 * installs a session directly and reloads the tab to show percentages for the song-offs voted in.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Song Off tab of the main screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SongOffTabTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GridView grid;

	@Before
	public void openTheTab() throws Exception {
		TestServer.start();
		SfSession.getSession().disconnect();
		BaseActivity.NumInstances = 0;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The tab is reached by tapping its button. Its fragment is then found by the "SongOff"
		// tag after the looper has run the transaction.
		activity.findViewById(R.id.songOffButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("SongOff").getView()
				.findViewById(android.R.id.list);
		TestServer.await(() -> grid.getAdapter().getCount() == 3);
	}

	@After
	public void signOut() {
		SfSession.getSession().disconnect();
		// Its push receiver stays registered with the app-wide broadcaster until it is destroyed.
		controller.pause().stop().destroy();
	}

	private View row(String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((SongOff) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
				// Asks the adapter for a new view with nothing to recycle, so each call gives a
				// view bound to the item's current data.
				return grid.getAdapter().getView(i, null, grid);
			}
		}
		// A missing title fails the test and names the title.
		throw new AssertionError(title);
	}

	private static String shown(View row, int container, int id) {
		TextView view = (TextView) row.findViewById(container).findViewById(id);
		// Hidden text comes back as null, so assertEquals(null, ...) checks that a field is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theGridShowsSongOffsWithResultsAndATapOpensOne() throws Exception {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((SongOff) grid.getAdapter().getItem(i)).getTitle());
		}
		// Ongoing ones first, the one ending soonest first.
		assertEquals(Arrays.asList("Cover Clash", "Acoustic Night", "Summer Showdown"), titles);

		// The ended one: 1 vote against 3.
		View ended = row("Summer Showdown");
		assertEquals("Ended", ((TextView) ended.findViewById(R.id.tEndDate)).getText().toString());
		assertEquals("kaisato", shown(ended, R.id.videoContainer1, R.id.tArtist));
		assertEquals("Nominee", shown(ended, R.id.videoContainer1, R.id.tResult));
		assertEquals("25%", shown(ended, R.id.videoContainer1, R.id.tPercentage));
		assertEquals("zoepark", shown(ended, R.id.videoContainer2, R.id.tArtist));
		assertEquals("Winner", shown(ended, R.id.videoContainer2, R.id.tResult));
		assertEquals("75%", shown(ended, R.id.videoContainer2, R.id.tPercentage));

		// Close results are read from the votes: 199 against 201 both round to 50%.
		String entry = "{\"artist\":{\"username\":\"%s\"},\"no_of_songoff_votes\":%d}";
		((ArrayAdapter<SongOff>) grid.getAdapter()).add(new SongOff(new JSONObject("{\"songoff_title\":\"Close Call\","
				+ "\"videos\":{\"video_1\":" + String.format(entry, "ana", 199) + ",\"video_2\":" + String.format(entry, "ben", 201) + "}}")));
		// Of 400 votes, 199 is 49.75% and 201 is 50.25%. Entry 2 is still marked Winner from its
		// count.
		View close = row("Close Call");
		assertEquals("Nominee", shown(close, R.id.videoContainer1, R.id.tResult));
		assertEquals("50%", shown(close, R.id.videoContainer1, R.id.tPercentage));
		assertEquals("Winner", shown(close, R.id.videoContainer2, R.id.tResult));

		// An ongoing one shows no result, and no percentages to someone who has not voted in it.
		View ongoing = row("Acoustic Night");
		// An ongoing song-off has no result yet, and this user is signed out, so no percentages
		// are shown.
		assertEquals(null, shown(ongoing, R.id.videoContainer1, R.id.tResult));
		assertEquals(null, shown(ongoing, R.id.videoContainer1, R.id.tPercentage));
		assertEquals(null, shown(ongoing, R.id.videoContainer2, R.id.tPercentage));

		// Position 1 in the sorted grid is Acoustic Night, which is song-off 1.
		grid.performItemClick(ongoing, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SongOffActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", ((SongOff) next.getParcelableExtra("com.jalmevio.songfanatik.SongOff")).getSongOffID());
	}

	@Test
	public void signingInReloadsWithPercentagesOfTheSongOffsVotedIn() throws Exception {
		// The session is built locally for user 1 instead of signing in through the server.
		SfSession session = new SfSession(new JSONObject().put("user_id", "1").put("access_token", "at-ana-0001")
				.put("expires_in", 3600));
		SfSession.setSession(session);
		session.setInfo(new User(new JSONObject().put("user_id", "1").put("username", "anafan")
				.put("firstname", "Ana").put("account_type", 1)));
		// Pausing and resuming makes the tab reload for the new session.
		controller.pause().resume();
		// Ana voted in both ongoing song-offs.
		TestServer.await(() -> grid.getAdapter().getCount() == 3 && ((SongOff) grid.getAdapter().getItem(0)).hasVotedThis());
		assertEquals(true, shown(row("Acoustic Night"), R.id.videoContainer1, R.id.tPercentage).endsWith("%"));
		assertEquals(null, shown(row("Acoustic Night"), R.id.videoContainer1, R.id.tResult));

		// A tap hands the song-off on parcelled, as between screens on a device, still voted in.
		grid.performItemClick(row("Acoustic Night"), 1, 1);
		Parcel parcel = Parcel.obtain();
		shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the intent written above.
		parcel.setDataPosition(0);
		Intent next = Intent.CREATOR.createFromParcel(parcel);
		// Without SongOff's class loader, the extras could not be read back as a SongOff.
		next.setExtrasClassLoader(SongOff.class.getClassLoader());
		assertEquals(true, ((SongOff) next.getParcelableExtra("com.jalmevio.songfanatik.SongOff")).hasVotedThis());
	}
}
