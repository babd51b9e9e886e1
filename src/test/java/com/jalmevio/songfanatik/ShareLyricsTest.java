/*
 * Tests the share-lyrics tab of MainActivity against the test server while signed in as user 2,
 * with font extras switched on. Native graphics mode makes Robolectric really draw bitmaps, so the
 * preview comparisons detect real pixel changes. openTab keeps the live bitmap behind the preview
 * view in shown; changedFrom waits until that bitmap differs from a given copy and returns a fresh
 * copy, so each styling step must visibly change the image. sub switches the inner tab host and
 * returns the fragment of that tab, and shares reads a lyric's share count from the server.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Lyric;

import indigo.android.widget.FragmentTabHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLyricsTest {

	private String base;
	private MainActivity activity;
	private MainShareLyricsFragment lyrics;
	private FragmentTabHost subTabs;
	/**
	 * The live preview bitmap, redrawn in place, so tests compare against copies taken from it and
	 * never against the field itself.
	 */
	private Bitmap shown;

	@Before
	public void openTab() throws Exception {
		base = TestServer.start();
		BaseActivity.NumInstances = 0;
		SfApplication.getRecords(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).commit();
		// Extras are switched on here so that the font tab shows its extras body in the share
		// test.
		SfSettings.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("show_font_extras", true).commit();
		SearchUsersTest.signIn("2", "at-ben-0002", "Ben", 1);
		activity = Screens.open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		lyrics = (MainShareLyricsFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareLyrics");
		subTabs = (FragmentTabHost) lyrics.getView().findViewById(android.R.id.tabhost);
		shown = ((BitmapDrawable) lyrics.getView().findViewById(R.id.output).getBackground()).getBitmap();
	}

	@After
	public void reset() {
		Screens.closeAll();
		SfSession.getSession().disconnect();
		// The setting is removed rather than reset, so the next test gets the XML default.
		SfSettings.getSettings(RuntimeEnvironment.getApplication()).edit().remove("show_font_extras").commit();
	}

	/**
	 * Waits until the preview differs from the given copy and returns a new copy.
	 */
	private Bitmap changedFrom(Bitmap before) throws Exception {
		// The redraw is posted 50 ms ahead on the preview's own thread; let the clock pass that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The wait ends at the first changed pixel, which can be mid-redraw; the sleep lets the
		// drawing finish before the copy is taken.
		TestServer.await(() -> !shown.sameAs(before));
		Thread.sleep(200);
		// A copy is needed because shown keeps changing with every later redraw.
		return shown.copy(Bitmap.Config.ARGB_8888, false);
	}

	private Fragment sub(int tab, String tag) {
		subTabs.setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return lyrics.getChildFragmentManager().findFragmentByTag(tag);
	}

	private int shares(String lyricID) throws Exception {
		InputStream in = new URL(base + "/apiv1.4/lyric/fetch_lyrics?limit=100").openStream();
		JSONArray all = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getJSONArray("lyrics");
		for (int i = 0; i < all.length(); i++) {
			// optInt gives 0 when a lyric has no "shares" field.
			if (all.getJSONObject(i).getString("lyric_id").equals(lyricID)) return all.getJSONObject(i).optInt("shares");
		}
		throw new AssertionError("no lyric " + lyricID);
	}

	@Test
	public void pickStyleAndShareALyric() throws Exception {
		// An empty bitmap of the same size as the preview, so this waits for the first drawn
		// preview.
		Bitmap image = changedFrom(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888));

		Fragment list = lyrics.getChildFragmentManager().findFragmentByTag("ShareLyrics_Lyrics");
		TestServer.await(() -> SearchTest.listOf(list).getCount() > 0);
		AbsListView lyricList = (AbsListView) list.getView().findViewById(android.R.id.list);
		Lyric lyric = (Lyric) lyricList.getAdapter().getItem(0);
		lyricList.performItemClick(lyricList.getAdapter().getView(0, null, lyricList), 0, 0);
		image = changedFrom(image);

		Fragment font = sub(1, "ShareLyrics_Font");
		View fontView = font.getView();
		assertEquals(View.VISIBLE, fontView.findViewById(R.id.fontExtrasBody).getVisibility());
		SeekBar size = (SeekBar) fontView.findViewById(R.id.fontResizer);
		size.setProgress(30);
		((MSLFontFragment) font).onStopTrackingTouch(size);
		image = changedFrom(image);
		((ToggleButton) fontView.findViewById(R.id.boldToggle)).performClick();
		image = changedFrom(image);
		((ToggleButton) fontView.findViewById(R.id.italicToggle)).performClick();
		image = changedFrom(image);
		((ToggleButton) fontView.findViewById(R.id.underlineToggle)).performClick();
		image = changedFrom(image);
		fontView.findViewById(R.id.fontColorButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ((DialogFragment) font.getChildFragmentManager().findFragmentByTag("Dialog")).getDialog();
		((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).setProgress(220);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		image = changedFrom(image);

		Fragment background = sub(2, "ShareLyrics_Background");
		GridView tiles = (GridView) background.getView();
		TestServer.await(() -> tiles.getAdapter().getCount() > 0);
		tiles.performItemClick(tiles.getAdapter().getView(0, null, tiles), 0, 0);
		image = changedFrom(image);

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Song Fanatik");
		int before = shares(lyric.getLyricID());
		// The folder may not exist before the first share, which counts as zero files.
		int files = dir.exists() ? dir.list().length : 0;
		assertTrue(android.support.v4.view.MenuItemCompat.getActionProvider(shadowOf(activity).getOptionsMenu()
				.findItem(R.id.action_share)) instanceof android.support.v7.widget.ShareActionProvider);
		// Called directly, as the toolbar's share provider would call it when a target is picked.
		lyrics.onShareTargetSelected(null, new Intent(Intent.ACTION_SEND));
		File[] written = dir.listFiles();
		assertEquals(files + 1, written.length);
		// Files are sorted by path name and the last one is taken as the image just written.
		Arrays.sort(written);
		Bitmap png = BitmapFactory.decodeStream(new java.io.FileInputStream(written[written.length - 1]));
		// The written image must match the last preview copy pixel for pixel.
		assertTrue(png.sameAs(image));
		// Sharing also reports to the server, which raises the lyric's count by exactly one.
		TestServer.await(() -> shares(lyric.getLyricID()) == before + 1);
	}

	@Test
	public void leavingWhileTheTilesDecodeDropsThem() {
		// The tiles' task is held until the screen is gone, as on a slow device.
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are collected in the list instead of run, so the task can be started after
		// the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		sub(2, "ShareLyrics_Background");
		assertEquals(1, held.size());
		// The held task runs only after every screen is destroyed; the test passes as long as
		// finishing the task and delivering its result throw nothing.
		Screens.closeAll();
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fontExtrasFollowTheSetting() {
		// Changed after the activity opens but before the font tab is first shown, so the fragment
		// reads the setting when it builds its view.
		SfSettings.getSettings(activity).edit().putBoolean("show_font_extras", false).commit();
		View fontView = sub(1, "ShareLyrics_Font").getView();
		assertEquals(View.GONE, fontView.findViewById(R.id.fontExtrasHeader).getVisibility());
		assertEquals(View.GONE, fontView.findViewById(R.id.fontExtrasBody).getVisibility());
	}
}
