/*
 * Drives the main screen's search tab under Robolectric against the local test server. Before each
 * test the server is started, any session is dropped, the PROPERTY_PTR_SHOWN record is set and
 * stored video search terms are removed; then MainActivity opens on its fourth tab and the
 * fragment tagged "Search" is awaited. Queries go through submit, which types into the search box
 * and fires the keyboard's search action; the main looper is then idled so the results child
 * fragment is committed. reset closes every screen opened through Screens and removes the
 * record_searches setting, so the next test sees its default.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;

import indigo.android.widget.FragmentTabHost;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private MainActivity activity;
	private MainSearchFragment search;

	@Before
	public void openSearchTab() throws Exception {
		TestServer.start();
		SfSession.getSession().disconnect();
		// NumInstances is static, so without this reset it keeps the value left by earlier tests
		// in the same process.
		BaseActivity.NumInstances = 0;
		SfApplication.getRecords(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).remove("Video Search Terms").commit();
		activity = Screens.open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Switching tabs attaches the fragment later, so the lookup would return null without this
		// wait.
		TestServer.await(() -> activity.getSupportFragmentManager().findFragmentByTag("Search") != null);
		search = (MainSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("Search");
	}

	@After
	public void reset() {
		Screens.closeAll();
		SfSettings.getSettings(activity).edit().remove("record_searches").commit();
	}

	/**
	 * Shared with the other search and lyrics tests; it needs the fragment's view to exist and
	 * hold an AbsListView with id android.R.id.list, or it throws.
	 */
	static ListAdapter listOf(Fragment fragment) {
		return ((AbsListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
	}

	private void submit(String query) {
		AutoCompleteTextView box = (AutoCompleteTextView) search.getView().findViewById(R.id.searchBox);
		box.setText(query);
		// Fires the same action as the keyboard's search key, so the screen's own editor-action
		// handling runs the query.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchListsAppMatchesThenYoutubeAndOpensEach() throws Exception {
		Fragment artists = search.getChildFragmentManager().findFragmentByTag("Search_SuggestedArtists");
		// The search starts only once the suggested-artists list has loaded.
		TestServer.await(() -> listOf(artists).getCount() > 0);

		// The padding and capital are deliberate: the stored term checked below is "hallelujah",
		// so the query is trimmed and lowercased before it is recorded.
		submit("  Hallelujah ");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment results = search.getChildFragmentManager().findFragmentByTag("Search_Results");
		// More than one item is needed because app matches come first and YouTube matches follow;
		// the last item has no video ID, which marks it as a YouTube one.
		TestServer.await(() -> listOf(results).getCount() > 1);
		ListAdapter list = listOf(results);
		assertEquals("4", ((Video) list.getItem(0)).getVideoID());
		Video last = (Video) list.getItem(list.getCount() - 1);
		assertNull(last.getVideoID());
		assertTrue(SfApplication.getRecords(activity).getStringSet("Video Search Terms", null).contains("hallelujah"));
		// The search box offers the stored term as the user types it again.
		AutoCompleteTextView box = (AutoCompleteTextView) search.getView().findViewById(R.id.searchBox);
		box.setText("hal");
		// The suggestion list is filtered asynchronously, so the test waits until "hal" leaves
		// exactly the one stored term.
		TestServer.await(() -> box.getAdapter().getCount() == 1 && "hallelujah".equals(box.getAdapter().getItem(0)));

		AbsListView grid = (AbsListView) results.getView().findViewById(android.R.id.list);
		grid.performItemClick(list.getView(0, null, grid), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		int yt = list.getCount() - 1;
		// The YouTube item opens AddToSfActivity instead of VideoActivity and passes the same
		// video as a parcel, checked by its YouTube ID.
		grid.performItemClick(list.getView(yt, null, grid), yt, 0);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddToSfActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(last.getYoutubeID(), ((Video) intent.getParcelableExtra("com.jalmevio.songfanatik.Video")).getYoutubeID());
	}

	@Test
	public void recordingOffKeepsNoHistoryAndAnEmptyQueryBringsBackSuggestedArtists() throws Exception {
		// With recording off, no "Video Search Terms" key is written at all, not even an empty
		// set.
		SfSettings.getSettings(activity).edit().putBoolean("record_searches", false).commit();
		submit("skyline");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment results = search.getChildFragmentManager().findFragmentByTag("Search_Results");
		TestServer.await(() -> listOf(results).getCount() > 0);
		assertEquals("15", ((Video) listOf(results).getItem(0)).getVideoID());
		assertFalse(SfApplication.getRecords(activity).contains("Video Search Terms"));
		// The results do not remove the suggested artists; they detach them, so the same fragment
		// can be reattached later.
		assertTrue(search.getChildFragmentManager().findFragmentByTag("Search_SuggestedArtists").isDetached());

		// A blank query counts as empty: the results fragment is removed and the suggested artists
		// are attached again.
		submit(" ");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(search.getChildFragmentManager().findFragmentByTag("Search_Results"));
		assertFalse(search.getChildFragmentManager().findFragmentByTag("Search_SuggestedArtists").isDetached());
	}
}
