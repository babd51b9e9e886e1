package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Featured tab of the main screen: its Featured and New sub-tabs against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FeaturedTabTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		SfSession.getSession().disconnect();
		BaseActivity.NumInstances = 0;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		SfSettings.getSettings(activity).edit().clear().commit();
		// Its push receiver stays registered with the app-wide broadcaster until it is destroyed.
		controller.pause().stop().destroy();
	}

	private Fragment subTab(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag("Featured").getChildFragmentManager()
				.findFragmentByTag(tag);
	}

	private static GridView grid(Fragment fragment) {
		return (GridView) fragment.getView().findViewById(android.R.id.list);
	}

	/** The videos the grid holds (header rows aside), in order, by id. */
	private static List<String> ids(GridView grid) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof Video) ids.add(((Video) item).getVideoID());
		}
		return ids;
	}

	private static void awaitCount(final GridView grid, final int count) throws Exception {
		TestServer.await(() -> ids(grid).size() == count);
	}

	@Test
	public void featuredShowsValidVideosWithGenreStickersAndATapOpensTheVideo() throws Exception {
		GridView grid = grid(subTab("Featured_Featured"));
		// Latest featured first, both pages as the grid scrolls; video 6 (private) and 12 (not
		// embeddable) are dropped after the YouTube check.
		TestServer.await(() -> ids(grid).size() >= 10);
		// Scrolling to the end loads the next page.
		grid.setSelection(9);
		awaitCount(grid, 14);
		assertEquals(Arrays.asList("18", "16", "15", "14", "5", "10", "13", "9", "4", "8", "3", "2", "7", "1"), ids(grid));

		int hallelujah = ids(grid).indexOf("4");
		View card = grid.getAdapter().getView(hallelujah, null, grid);
		assertEquals("Hallelujah Cover", ((TextView) card.findViewById(R.id.tTitle)).getText().toString());
		ViewGroup stickers = (ViewGroup) card.findViewById(R.id.genreContainer);
		assertEquals(2, stickers.getChildCount());
		assertEquals("Pop", ((TextView) stickers.getChildAt(0)).getText().toString());
		assertEquals("Acoustic", ((TextView) stickers.getChildAt(1)).getText().toString());

		grid.performItemClick(card, hallelujah, hallelujah);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4", ((Video) next.getParcelableExtra("com.jalmevio.songfanatik.Video")).getVideoID());
	}

	@Test
	public void newShowsTrendingAndFiltersByTheGenrePicked() throws Exception {
		// The side menu's New button picks the sub-tab.
		activity.findViewById(R.id.newButton).performClick();
		Fragment tab = subTab("Featured_New");
		final GridView grid = grid(tab);
		final ViewGroup trending = (ViewGroup) tab.getView().findViewById(R.id.trendingContainer);
		final Spinner genres = (Spinner) tab.getView().findViewById(R.id.genreSelector);
		TestServer.await(() -> ids(grid).size() >= 10 && trending.getChildAt(0).getTag() instanceof Video
				&& genres.getAdapter().getCount() == 6);
		// Newest first, the videos not featured as well; the invalid ones are dropped.
		assertTrue(ids(grid).containsAll(Arrays.asList("18", "17", "11")));
		assertTrue(!ids(grid).contains("12") && !ids(grid).contains("6"));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < trending.getChildCount(); i++) {
			titles.add(((TextView) trending.getChildAt(i).findViewById(R.id.tTitle)).getText().toString());
		}
		// One page of the most voted, then most visited.
		assertEquals(12, titles.size());
		assertTrue(titles.contains("Hallelujah Cover"));

		// A trending video opens on a tap.
		View first = trending.getChildAt(0);
		first.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(((Video) first.getTag()).getVideoID(),
				((Video) next.getParcelableExtra("com.jalmevio.songfanatik.Video")).getVideoID());

		// Picking a genre reloads the grid with it.
		assertEquals("Indie", ((TextView) genres.getAdapter().getView(2, null, genres)).getText().toString());
		genres.setSelection(2);
		TestServer.await(() -> !ids(grid).isEmpty() && !ids(grid).contains("18"));
		assertEquals(Arrays.asList("11", "14", "3", "1"), ids(grid));

		// The side menu's Featured button goes back.
		activity.findViewById(R.id.featuredButton).performClick();
		assertTrue(subTab("Featured_Featured").isVisible() && !tab.isVisible());
	}

	@Test
	public void pullingDownReloadsTheGridAndTheTrendingStrip() throws Exception {
		activity.findViewById(R.id.newButton).performClick();
		Fragment tab = subTab("Featured_New");
		final GridView grid = grid(tab);
		final ViewGroup trending = (ViewGroup) tab.getView().findViewById(R.id.trendingContainer);
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) tab.getView().findViewById(R.id.refreshLayout);
		TestServer.await(() -> ids(grid).size() >= 10 && trending.getChildAt(0).getTag() instanceof Video
				&& !refresh.isRefreshing());
		final Object shown = trending.getChildAt(0).getTag();

		// What the refresh layout calls when the user pulls the grid down (its settle animation,
		// which hands the pull on, runs only as the screen is drawn).
		((MFNewFragment) tab).onRefresh();
		assertTrue(ids(grid).isEmpty());
		TestServer.await(() -> ids(grid).size() >= 10 && trending.getChildAt(0).getTag() instanceof Video
				&& trending.getChildAt(0).getTag() != shown);
	}

	/** Leaves the app for a while and comes back; tells whether the grid was emptied to reload. */
	private boolean reloadsAfter(GridView grid, Duration away) throws Exception {
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((View) grid.getParent());
		TestServer.await(() -> ids(grid).size() >= 10 && !refresh.isRefreshing());
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(away);
		controller.restart().resume();
		return ids(grid).isEmpty();
	}

	@Test
	public void aTabComingBackReloadsOnceItsRefreshIntervalHasPassed() throws Exception {
		GridView featured = grid(subTab("Featured_Featured"));
		// 5 minutes unless set.
		assertTrue(!reloadsAfter(featured, Duration.ofMinutes(2)));
		SfSettings.getSettings(activity).edit().putString("refresh_interval_featured", "1").commit();
		assertTrue(reloadsAfter(featured, Duration.ofMinutes(2)));
		SfSettings.getSettings(activity).edit().putString("refresh_interval_featured", "-1").commit();
		assertTrue(!reloadsAfter(featured, Duration.ofHours(2)));

		// New has its own setting.
		SfSettings.getSettings(activity).edit().putString("refresh_interval_new", "1").commit();
		activity.findViewById(R.id.newButton).performClick();
		assertTrue(reloadsAfter(grid(subTab("Featured_New")), Duration.ofMinutes(2)));
	}
}
