/*
 * Checks the settings screen and the static SfSettings helpers that read it. The first test
 * applies the XML defaults, checks what the helpers return, flips every preference through the
 * screen's Preference objects and checks the helpers read the new values. The second seeds both
 * search-term records and a last user, hosts a MainSearchFragment in a bare FragmentActivity, and
 * runs the clear-history preference. Only the two term sets are cleared; the last user stays, and
 * the open search box loses its suggestions.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.AutoCompleteTextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SfSettingsTest {

	/**
	 * findPreference on a PreferenceActivity is deprecated API, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void changesOnTheScreenAreReadBackByTheHelpers() {
		Context context = RuntimeEnvironment.getApplication();
		// As PreloadActivity does on first start.
		PreferenceManager.setDefaultValues(context, R.xml.pref_settings, false);
		assertTrue(SfSettings.prettify(context));
		assertTrue(SfSettings.calculateColumns(context));
		assertTrue(SfSettings.recordSearches(context));
		assertTrue(SfSettings.isInteractiveModeEnabled(context));
		assertFalse(SfSettings.showFontExtras(context));
		// List preferences keep their values as strings, so the interval is compared as "5" rather
		// than a number.
		assertEquals("5", SfSettings.getSettings(context).getString("refresh_interval_new", null));

		// setChecked and setValue store the new value in shared preferences at once, so the
		// helpers below see it with no further save step.
		SfSettings screen = Robolectric.buildActivity(SfSettings.class).setup().get();
		((CheckBoxPreference) screen.findPreference("prettify")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("calculate_columns")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("record_searches")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("interactive_mode")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("show_font_extras")).setChecked(true);
		((ListPreference) screen.findPreference("refresh_interval_featured")).setValue("-1");
		((ListPreference) screen.findPreference("refresh_interval_new")).setValue("15");
		((ListPreference) screen.findPreference("refresh_interval_song_off")).setValue("60");

		assertFalse(SfSettings.prettify(context));
		assertFalse(SfSettings.calculateColumns(context));
		assertFalse(SfSettings.recordSearches(context));
		assertFalse(SfSettings.isInteractiveModeEnabled(context));
		assertTrue(SfSettings.showFontExtras(context));
		// The fallback "5" is not the expected value, so a missing key would fail the check
		// instead of passing by default.
		assertEquals("-1", SfSettings.getSettings(context).getString("refresh_interval_featured", "5"));
		assertEquals("15", SfSettings.getSettings(context).getString("refresh_interval_new", "5"));
		assertEquals("60", SfSettings.getSettings(context).getString("refresh_interval_song_off", "5"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void clearingHistoryEmptiesBothRecordsAndTellsTheSearchScreen() throws Exception {
		TestServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// apply writes to disk later, but the in-memory preferences change at once, so the
		// fragment created next already sees these sets.
		SfApplication.getRecords(context).edit()
				.putStringSet(SfApplication.PROPERTY_TERMS_VIDEO, new HashSet<String>(Arrays.asList("rock", "pop")))
				.putStringSet(SfApplication.PROPERTY_TERMS_USER, new HashSet<String>(Arrays.asList("ana")))
				.putString(SfApplication.PROPERTY_LAST_USER, "7").apply();
		// The search screen offers the history in its search box.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		// A bare FragmentActivity hosts the fragment so that no tab host is involved.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainSearchFragment(), "Search")
				.commit();
		// Runs the add now so the fragment's view, and with it the search box, exists before the
		// lookup.
		host.getSupportFragmentManager().executePendingTransactions();
		AutoCompleteTextView searchBox = (AutoCompleteTextView) host.findViewById(R.id.searchBox);
		// Two suggestions: the two video terms only, not the user term "ana".
		assertEquals(2, searchBox.getAdapter().getCount());

		SfSettings screen = Robolectric.buildActivity(SfSettings.class).setup().get();
		Preference clear = screen.findPreference("clear_search_history");
		// Calls the preference's click listener directly, as a tap on it would.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// The search box empties only after this idle, so the change reaches it through the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, searchBox.getAdapter().getCount());
		assertFalse(SfApplication.getRecords(context).contains(SfApplication.PROPERTY_TERMS_VIDEO));
		assertFalse(SfApplication.getRecords(context).contains(SfApplication.PROPERTY_TERMS_USER));
		assertEquals("7", SfApplication.getRecords(context).getString(SfApplication.PROPERTY_LAST_USER, null));
		// This controller is not registered with Screens, so the test destroys it itself.
		controller.pause().stop().destroy();
	}
}
