/*
 * Runs a user search screen: a search box suggests past queries, and a result container shows
 * either a suggested-artists list or a search-results list, never both attached. Pressing the
 * search action with a query puts a fresh results fragment in the container and saves the query to
 * history when the setting allows it. An empty query brings the suggestions back instead.
 * onResumeFragments repeats this swap based on the last submitted query, so the container matches
 * it after a resume. Both fragments are found by their tags, "Search_SuggestedArtists" and
 * "Search_Results".
 */
package com.jalmevio.songfanatik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.net.FuseBoxx;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SearchUsersActivity extends BaseActivity implements OnEditorActionListener {

	/**
	 * Starts empty, and empty means the suggestions should be shown. It is updated only when a
	 * search action is handled.
	 */
	private String mLastSearch = "";
	/**
	 * Mirrors the adapter's entries for fast duplicate checks, so both must be updated together.
	 */
	private Set<String> mSearchHistory;
	private ArrayAdapter<String> mSearchAdapter;

	private InputMethodManager mImm;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mSearchHistory = new HashSet<String>();
		mSearchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		SharedPreferences records = SfApplication.getRecords(this);
		Set<String> set = records.getStringSet(SfApplication.PROPERTY_TERMS_USER, Collections.EMPTY_SET);
		// Copied into a new HashSet, so later additions change mSearchHistory and not the set read
		// from preferences.
		mSearchHistory.addAll(set);
		mSearchAdapter.addAll(set);
		// Sorted once after the bulk add, and sorted again after each new query.
		mSearchAdapter.sort(Utils.STRING_COMPARATOR);

		mImm = Utils.inputMethodManager(this);

		setContentView(R.layout.activity_user_search);

		AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.searchBox);
		searchBox.setAdapter(mSearchAdapter);
		searchBox.setOnEditorActionListener(this);

		findViewById(R.id.tLegend).setVisibility(View.GONE);

		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "social");
	}

	@Override
	protected void onResumeFragments() {

		super.onResumeFragments();

		FragmentManager manager = getSupportFragmentManager();
		Fragment suggestedFragment = manager.findFragmentByTag("Search_SuggestedArtists");
		Fragment resultsFragment = manager.findFragmentByTag("Search_Results");
		FragmentTransaction ft = manager.beginTransaction();

		// With no query, the results are removed, and the suggestions are created on first use or
		// reattached if detached.
		if (mLastSearch.isEmpty()) {

			// Results are removed, not detached, because each query gets a new results fragment.
			if ((resultsFragment != null) && !resultsFragment.isDetached()) {
				ft.remove(resultsFragment);
			}

			// Suggestions are detached rather than removed during a search, so they are built once
			// and reattached later.
			if (suggestedFragment == null) {

				Bundle args = new Bundle(1);
				args.putString("com.jalmevio.songfanatik.Url", "http://api.musicapp.example/apiv1.4/public_user/suggested_artists");

				suggestedFragment = new SuggestedArtistsFragment();
				suggestedFragment.setArguments(args);
				ft.add(R.id.resultContainer, suggestedFragment, "Search_SuggestedArtists");

			} else if (suggestedFragment.isDetached()) {

				ft.attach(suggestedFragment);
			}

		} else {

			if ((suggestedFragment != null) && !suggestedFragment.isDetached()) {
				ft.detach(suggestedFragment);
			}

			if ((resultsFragment != null) && resultsFragment.isDetached()) {
				ft.attach(resultsFragment);
			}
		}

		// Commits even when no operation was added, which leaves the container unchanged.
		ft.commit();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		mSearchHistory = null;
		mSearchAdapter = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean processed = false;

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Trimmed and lowercased in the default locale, so "  Rock " and "rock" are the same
			// search and the same history entry.
			String query = v.getText().toString().trim().toLowerCase(Locale.getDefault());

			FragmentManager manager = getSupportFragmentManager();
			Fragment suggestedFragment = manager.findFragmentByTag("Search_SuggestedArtists");
			Fragment resultsFragment = manager.findFragmentByTag("Search_Results");
			FragmentTransaction ft = manager.beginTransaction();

			if (query.isEmpty()) {

				if ((resultsFragment != null) && !resultsFragment.isDetached()) {
					ft.remove(resultsFragment);
				}

				if (suggestedFragment == null) {

					Bundle args = new Bundle(1);
					args.putString("com.jalmevio.songfanatik.Url", "http://api.musicapp.example/apiv1.4/public_user/suggested_artists");

					suggestedFragment = new SuggestedArtistsFragment();
					suggestedFragment.setArguments(args);
					ft.add(R.id.resultContainer, suggestedFragment, "Search_SuggestedArtists");

				} else if (suggestedFragment.isDetached()) {

					ft.attach(suggestedFragment);
				}

			} else {

				// Add to search history if enabled
				if (SfSettings.recordSearches(this)) {

					// A query already in history is not added again, and preferences are written
					// only for a new entry.
					if (!mSearchHistory.contains(query)) {

						mSearchHistory.add(query);
						mSearchAdapter.add(query);
						mSearchAdapter.sort(Utils.STRING_COMPARATOR);

						SharedPreferences.Editor editor = SfApplication.getRecords(this).edit();
						// The whole set is written back each time; apply saves it asynchronously.
						editor.putStringSet(SfApplication.PROPERTY_TERMS_USER, mSearchHistory).apply();
					}
				}

				FuseBoxx.registerSearchEvent("Users");

				if ((suggestedFragment != null) && !suggestedFragment.isDetached()) {
					ft.detach(suggestedFragment);
				}

				// The old results fragment is removed because the query is fixed in each
				// fragment's arguments and read on every page request.
				if ((resultsFragment != null) && !resultsFragment.isDetached()) {
					ft.remove(resultsFragment);
				}

				Bundle args = new Bundle(2);
				args.putString("com.jalmevio.songfanatik.Url", "http://api.musicapp.example/apiv1.4/public_user/search_users");
				args.putString("com.jalmevio.songfanatik.Query", query);

				resultsFragment = new UserSearchFragment();
				resultsFragment.setArguments(args);
				ft.add(R.id.resultContainer, resultsFragment, "Search_Results");
			}

			ft.commit();

			// Recorded after the commit so onResumeFragments rebuilds this same container state.
			mLastSearch = query;
			// Only the search action is consumed; other editor actions return false and keep their
			// default handling.
			processed = true;
		}

		return processed;
	}

	public static class UserSearchFragment extends BasePaginationUserFragment {

		@Override
		protected void onNewRequestParams(Map<String, Object> params) {

			super.onNewRequestParams(params);

			String query = getArguments().getString("com.jalmevio.songfanatik.Query");
			params.put("query", query);
		}

		@Override
		protected boolean isRefreshable() {

			return false;
		}
	}

	public static class SuggestedArtistsFragment extends BasePaginationUserFragment {

		public SuggestedArtistsFragment() {

			// Passes the suggestions layout to the base class in place of its default.
			super(R.layout.records_page_suggested_users);
		}
	}
}
