package com.jalmevio.songfanatik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.jalmevio.songfanatik.etc.App;

/**
 * The settings screen over res/xml/pref_settings, and the helpers that read its values. The
 * defaults here match the ones in the XML, which PreloadActivity writes on first start.
 */
public class SfSettings extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	public static SharedPreferences getSettings(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Whether screens use their designed placeholders and guides rather than the plain ones.
	 */
	public static boolean prettify(Context context) {

		return getSettings(context).getBoolean("prettify", true);
	}

	/**
	 * Whether grids fit their columns to the screen width rather than use a fixed count.
	 */
	public static boolean calculateColumns(Context context) {

		return getSettings(context).getBoolean("calculate_columns", true);
	}

	public static boolean recordSearches(Context context) {

		return getSettings(context).getBoolean("record_searches", true);
	}

	public static boolean showFontExtras(Context context) {

		return getSettings(context).getBoolean("show_font_extras", false);
	}

	public static boolean isInteractiveModeEnabled(Context context) {

		return getSettings(context).getBoolean("interactive_mode", true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_settings);
		findPreference("clear_search_history").setOnPreferenceClickListener(this);
		findPreference("contact").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if ("clear_search_history".equals(preference.getKey())) {

			SfApplication.getRecords(this).edit().remove(SfApplication.PROPERTY_TERMS_VIDEO)
					.remove(SfApplication.PROPERTY_TERMS_USER).apply();
			// The search screen listens for this and reloads its (now empty) history.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(App.ACTION_CLEAR_SEARCH_HISTORY));
			Toast.makeText(this, R.string.msg_search_history_cleared, Toast.LENGTH_SHORT).show();

		} else {

			startActivity(new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", getString(R.string.pref_desc_email), null)));
		}
		return true;
	}
}
