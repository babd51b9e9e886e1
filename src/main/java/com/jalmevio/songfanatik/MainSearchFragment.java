/*
 * Search tab that runs a video search from an autocomplete box and swaps child fragments in the
 * result container. On the search key, the query is normalized, optionally added to a persisted
 * history, and a fresh VideoSearchFragment replaces any earlier results. An empty query shows a
 * suggested-artists list instead, and onViewStateRestored repeats this choice from the last query.
 * A local broadcast reloads the history from shared preferences, and lifecycle callbacks report
 * tab timing to FuseBoxx. The nested pagination thread fetches twelve-item pages from a URL built
 * by YoutubeStrings.videoSearchUrl, following page tokens until none is returned.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.FuseBoxx;
import com.jalmevio.songfanatik.net.YoutubeStrings;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSearchFragment extends Fragment implements TextView.OnEditorActionListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so onEditorAction relies on the view
     * existing.
     */
    private InputMethodManager mImm;

    /**
     * Trimmed, lowercased queries, used for duplicate checks and written back to preferences; the
     * adapter mirrors it in sorted order for suggestions. Both exist only between onAttach and
     * onDetach.
     */
    private Set<String> mSearchHistory;
    private ArrayAdapter<String> mSearchAdapter;

    /**
     * Rebuilds history and adapter from preferences; the new adapter must be handed to the search
     * box because the view still holds the old one.
     */
    private BroadcastReceiver mClearActionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSearchHistory = new HashSet<>();
            mSearchAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

            SharedPreferences records = SfApplication.getRecords(getActivity());
            Set<String> stored = records.getStringSet("Video Search Terms", Collections.<String>emptySet());
            mSearchHistory.addAll(stored);
            mSearchAdapter.addAll(stored);
            mSearchAdapter.sort(Utils.STRING_COMPARATOR);

            // No view exists before onCreateView or after onDestroyView; in that case onCreateView
            // later picks up the new adapter itself.
            if (getView() != null) {
                AutoCompleteTextView searchBox = (AutoCompleteTextView) getView().findViewById(R.id.searchBox);
                searchBox.setAdapter(mSearchAdapter);
            }
        }
    };

    /**
     * Query of the last search ("" after an empty search); onViewStateRestored uses it to pick
     * which child fragment to show, so a new fragment starts with suggested artists.
     */
    private String mLastSearch = "";
    /**
     * mTotalTime sums visible time over every start/stop pair and is reported once in onDestroy.
     */
    private long mStartTime;
    private long mTotalTime;

    public MainSearchFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTotalTime = 0;
        mStartTime = 0;

        FuseBoxx.registerLoadTabEvent(getTag());

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment instance.
        lbm.registerReceiver(mClearActionListener, new IntentFilter("com.jalmevio.songfanatik.ClearSearchHistory"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the measured
        // interval.
        mStartTime = SystemClock.elapsedRealtime();
        FuseBoxx.registerOpenTabEvent(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Example: started at 10000 ms, stopped at 25000 ms gives 15000 ms, reported now and added
        // to the running total.
        final long diffTime = SystemClock.elapsedRealtime() - mStartTime;
        mTotalTime += diffTime;
        FuseBoxx.registerCloseTabEvent(getTag(), diffTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FuseBoxx.registerUnloadTabEvent(getTag(), mTotalTime);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mClearActionListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Stored terms are copied into a new HashSet because the set returned by getStringSet must
        // not be modified, while this one is mutated later.
        mSearchHistory = new HashSet<>();
        mSearchAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        SharedPreferences records = SfApplication.getRecords(getActivity());
        Set<String> stored = records.getStringSet("Video Search Terms", Collections.<String>emptySet());
        mSearchHistory.addAll(stored);
        mSearchAdapter.addAll(stored);
        mSearchAdapter.sort(Utils.STRING_COMPARATOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mSearchHistory = null;
        mSearchAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Acquired per view and released in onDestroyView.
        mImm = Utils.inputMethodManager(getActivity());

        View root = inflater.inflate(R.layout.fragment_page_search, container, false);

        AutoCompleteTextView searchBox = (AutoCompleteTextView) root.findViewById(R.id.searchBox);
        searchBox.setAdapter(mSearchAdapter);
        searchBox.setOnEditorActionListener(this);

        // The string resource must contain both placeholders; each is covered by an icon span.
        // Example: "Tap {vote_span}" gives start 4 and end 4 + 11 = 15.
        final String voteMatch = "{vote_span}";
        String text = getString(R.string.msg_video_search);
        ImageSpan voteSpan = new ImageSpan(getActivity(), R.drawable.sf_ic_vote);
        int startVote = text.indexOf(voteMatch);
        int endVote = startVote + voteMatch.length();

        final String awardMatch = "{award_span}";
        ImageSpan awardSpan = new ImageSpan(getActivity(), R.drawable.sf_ic_award);
        int startAward = text.indexOf(awardMatch);
        int endAward = startAward + awardMatch.length();

        SpannableString ss = new SpannableString(text);
        ss.setSpan(voteSpan, startVote, endVote, 0);
        ss.setSpan(awardSpan, startAward, endAward, 0);

        TextView tLegend = (TextView) root.findViewById(R.id.tLegend);
        tLegend.setText(ss);

        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Child fragments survive recreation in the child manager, so they are looked up by tag
        // and reconciled instead of added again.
        FragmentManager manager = getChildFragmentManager();

        Fragment suggestedArtists = manager.findFragmentByTag("Search_SuggestedArtists");
        Fragment results = manager.findFragmentByTag("Search_Results");

        FragmentTransaction ft = manager.beginTransaction();

        // Detach keeps the suggested-artists instance for reuse, while old results are removed
        // outright.
        if (mLastSearch.isEmpty()) {
            if (results != null && !results.isDetached()) {
                ft.remove(results);
            }

            if (suggestedArtists == null) {
                // Suggested artists is created only once; later it is reattached.
                Bundle bundle = new Bundle(1);
                bundle.putString("com.jalmevio.songfanatik.Url", "http://api.musicvideos.example/apiv1.4/public_user/suggested_artists");

                suggestedArtists = new SuggestedArtistsFragment();
                suggestedArtists.setArguments(bundle);
                ft.add(R.id.resultContainer, suggestedArtists, "Search_SuggestedArtists");
            } else if (suggestedArtists.isDetached()) {
                ft.attach(suggestedArtists);
            }
        } else {
            // A non-empty last search hides suggestions and reattaches the existing results
            // without reloading them.
            if (suggestedArtists != null && !suggestedArtists.isDetached()) {
                ft.detach(suggestedArtists);
            }

            if (results != null && results.isDetached()) {
                ft.attach(results);
            }
        }

        ft.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // hide native input method if visible
        final View focused = getActivity().getCurrentFocus();
        // Nothing may hold focus, in which case the keyboard is left alone.
        if (focused != null) {
            mImm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        mImm = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves other editor actions to default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;

        mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Normalization makes history deduplication case-insensitive: "  Coldplay " becomes
        // "coldplay".
        String query = v.getText().toString().trim().toLowerCase(Locale.getDefault());

        FragmentManager manager = getChildFragmentManager();

        Fragment suggestedArtists = manager.findFragmentByTag("Search_SuggestedArtists");
        Fragment results = manager.findFragmentByTag("Search_Results");

        FragmentTransaction ft = manager.beginTransaction();

        if (query.isEmpty()) {
            if (results != null && !results.isDetached()) {
                ft.remove(results);
            }

            if (suggestedArtists == null) {
                Bundle bundle = new Bundle(1);
                bundle.putString("com.jalmevio.songfanatik.Url", "http://api.musicvideos.example/apiv1.4/public_user/suggested_artists");

                suggestedArtists = new SuggestedArtistsFragment();
                suggestedArtists.setArguments(bundle);
                ft.add(R.id.resultContainer, suggestedArtists, "Search_SuggestedArtists");
            } else if (suggestedArtists.isDetached()) {
                ft.attach(suggestedArtists);
            }
        } else {
            // A term is recorded only when the setting allows it and it is new; apply writes the
            // whole set asynchronously.
            if (SfSettings.recordSearches(getActivity()) && !mSearchHistory.contains(query)) {
                mSearchHistory.add(query);
                mSearchAdapter.add(query);
                mSearchAdapter.sort(Utils.STRING_COMPARATOR);

                SharedPreferences.Editor records = SfApplication.getRecords(getActivity()).edit();
                records.putStringSet("Video Search Terms", mSearchHistory).apply();
            }

            // The search event is reported on every non-empty search, whether recorded or not.
            FuseBoxx.registerSearchEvent("Videos");

            if (suggestedArtists != null && !suggestedArtists.isDetached()) {
                ft.detach(suggestedArtists);
            }

            // Earlier results are removed rather than detached, so every search gets a fresh
            // fragment with its own arguments and no stale pages.
            if (results != null && !results.isDetached()) {
                ft.remove(results);
            }

            Bundle bundle = new Bundle(2);
            // The Query extra is read back by onNewRequestParams to build the request.
            bundle.putString("com.jalmevio.songfanatik.Url", "http://api.musicvideos.example/apiv1.4/public_video/search_videos?is_android=1");
            bundle.putString("com.jalmevio.songfanatik.Query", query);

            results = new VideoSearchFragment();
            results.setArguments(bundle);
            ft.add(R.id.resultContainer, results, "Search_Results");
        }

        ft.commit();
        // Saved after the commit so a later view restore reproduces what is shown now.
        mLastSearch = query;
        return true;
    }

    public static class VideoSearchFragment extends BasePaginationVideoFragment {

        @Override
        protected boolean isRefreshable() {
            // Search results do not allow refreshing.
            return false;
        }

        @Override
        protected ArrayAdapter<Video> onCreateDataAdapter(Activity activity, List<Video> data) {
            return new VideoSearchAdapter(activity, data);
        }

        @Override
        protected BasePaginationThread<Video> onNewRequest() {
            return new VideoSearchPaginationThread();
        }

        @Override
        protected void onNewRequestParams(Map<String, Object> params) {
            super.onNewRequestParams(params);

            // Passes the fragment's query to the pagination thread, which reads it in
            // initRequestParams.
            String query = getArguments().getString("com.jalmevio.songfanatik.Query");
            params.put("query", query);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Video video = (Video) parent.getItemAtPosition(position);

            // Items without a video ID are not opened normally; they start AddToSfActivity with
            // the Video as an extra, animated from the tapped view.
            if (video.getVideoID() != null) {
                super.onItemClick(parent, view, position, id);
            } else {
                Intent intent = new Intent(getActivity(), AddToSfActivity.class);
                intent.putExtra("com.jalmevio.songfanatik.Video", video);
                Utils.startActivityFromOrigin(getActivity(), intent, view);
            }
        }

    }

    public static class SuggestedArtistsFragment extends BasePaginationUserFragment {
        public SuggestedArtistsFragment() {
            super(R.layout.records_page_suggested_users);
        }
    }

    private static class VideoSearchAdapter extends BasePaginationVideoFragment.VideoAdapter {

        public VideoSearchAdapter(Context context, List<Video> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep recycled rows matched to their layout: 0 for items with a video
            // ID, 1 for the item_video2_youtube layout.
            return (getItem(position).getVideoID() != null) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns, here 0 and 1.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Video video = getItem(position);

            View view;
            if (video.getVideoID() != null) {
                view = super.getView(position, convertView, parent);
            } else {
                // Safe to reuse because the list only passes a convertView of the same type;
                // placeholder and error images are set once, at inflation.
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_video2_youtube, parent, false);

                    NetworkImageView ytThumb = (NetworkImageView) view.findViewById(R.id.ytThumb);
                    ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
                    ytThumb.setErrorImageResId(R.drawable.yt_error);
                }

                ((TextView) view.findViewById(R.id.tTitle)).setText(video.getTitle());
                ((TextView) view.findViewById(R.id.tArtist)).setText(video.getArtistName());
                SfApplication.setImageUrl((NetworkImageView) view.findViewById(R.id.ytThumb), video.getThumbUrl());
            }

            return view;
        }

    }

    private static class VideoSearchPaginationThread extends BasePaginationVideoFragment.VideoPaginationThread {
        /**
         * An empty token requests the first page; an empty token after a response means no further
         * pages.
         */
        private String mPageToken;
        private String mQuery;

        public VideoSearchPaginationThread() {
            super("http://api.musicvideos.example/apiv1.4/public_video/search_videos?is_android=1");
        }

        @Override
        public void initRequestParams(Map<String, Object> params) {
            super.initRequestParams(params);
            // " cover" is appended to every search: "coldplay" becomes "coldplay cover".
            mQuery = (String) params.get("query") + " cover";
            mPageToken = "";
        }

        @Override
        public void run() {
            super.run();
            // Paging starts only if the base run did not already cancel the thread.
            if (!isCancelled()) {
                try {
                    do {
                        // Each loop pass is one page: the page number advances, the step count
                        // resets, and listeners hear of the request before it is sent.
                        pageNo.incrementAndGet();
                        stepCount = 0;
                        notifyPageRequest();

                        List<Video> dataHolder = new ArrayList<Video>();

                        // Twelve results per page, continuing from the current page token.
                        URL url = new URL(YoutubeStrings.videoSearchUrl(mQuery, 12, mPageToken));
                        setTag(url.getPath());
                        JSONObject json = performRequest(url, null);

                        JSONArray items = json.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject ids = item.getJSONObject("id");
                            // Each result's video ID comes from its nested "id" object; a missing
                            // field throws JSONException and ends paging.
                            dataHolder.add(new Video(item, ids.getString("videoId")));
                        }

                        notifyPageResponse(dataHolder);

                        // optString yields "" when the response has no next token, which ends the
                        // loop.
                        mPageToken = json.optString("nextPageToken");

                        if (!mPageToken.isEmpty()) {
                            // Pauses only when another page exists; cancellation is checked again
                            // before the next request.
                            pause();
                        }
                    } while (!isCancelled() && (!mPageToken.isEmpty()));
                } catch (IOException e) {
                    // Any network or parse failure is reported once and stops all further pages.
                    notifyException(e);
                } catch (JSONException e) {
                    notifyException(e);
                }
            }
        }

    }

}
