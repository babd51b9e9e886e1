/*
 * Shows a paged grid of videos from an API URL supplied in the fragment's arguments. A custom
 * pagination thread parses each page into Video objects, then makes one extra YouTube request per
 * page to attach details, and drops any video that is still invalid afterwards. The adapter binds
 * title, artist, vote, award and view counts and the thumbnail, setting placeholder and error
 * images once per inflated view. onStart refreshes every tile, and tapping a tile opens the video
 * screen.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.YoutubeStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePaginationVideoFragment extends BasePaginationGridFragment<Video> {
    /**
     * Holds no state, so one static instance is shared by every VideoPaginationThread.
     */
    private static final ApiPaginationThread.JsonParser<Video> PARSER = new ApiPaginationThread.JsonParser<Video>() {
        @Override
        public Video parseJson(JSONObject json) throws JSONException {
            return new Video(json);
        }
    };

    public BasePaginationVideoFragment() {
        this(R.layout.records_page_grid);
    }

    protected BasePaginationVideoFragment(int layoutRes) {
        super(layoutRes);
    }

    @Override
    protected ArrayAdapter<Video> onCreateDataAdapter(Activity activity, List<Video> data) {
        return new VideoAdapter(activity, data);
    }

    @Override
    protected BasePaginationThread<Video> onNewRequest() {
        String url = getArguments().getString("com.jalmevio.songfanatik.Url");
        // A VideoPaginationThread is used in place of a plain ApiPaginationThread so every page
        // gets YouTube details before it reaches the adapter.
        return new VideoPaginationThread(url);
    }

    @Override
    protected int onCalculateNumColumns(int width) {
        int numColumns = 1;
        if (SfSettings.calculateColumns(getActivity())) {
            int idealWidth = getResources().getDimensionPixelSize(R.dimen.yt_thumbnail_width);
            // For example, with a 320 px thumbnail, a 1000 px width gives round(3.125) = 3
            // columns; max keeps very narrow widths at 1.
            numColumns = Math.max(1, Math.round((float) width / idealWidth));
        }
        return numColumns;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Video video = (Video) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.Video", video);
        Utils.startActivityFromOrigin(getActivity(), intent, view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every tile from the current Video objects each time the fragment starts again.
        getDataAdapter().notifyDataSetChanged();
    }

    protected static class VideoAdapter extends ArrayAdapter<Video> {
        /**
         * The item layout must contain the ytThumb, tTitle, tArtist, tVoteCount, tAwardCount and
         * tViewCount views that getView looks up.
         */
        private final int mItemLayoutRes;

        public VideoAdapter(Context context, List<Video> data) {
            this(context, R.layout.item_video2, data);
        }

        public VideoAdapter(Context context, int layoutRes, List<Video> data) {
            // Resource 0 is passed because getView inflates the item layout itself and never uses
            // ArrayAdapter's default views.
            super(context, 0, data);
            mItemLayoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(mItemLayoutRes, parent, false);
                NetworkImageView ytThumb = (NetworkImageView) view.findViewById(R.id.ytThumb);
                // These images are set only on fresh inflation; recycled views keep them, so only
                // the URL changes per bind.
                ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
                ytThumb.setErrorImageResId(R.drawable.yt_error);
            }
            Video video = getItem(position);
            ((TextView) view.findViewById(R.id.tTitle)).setText(video.getTitle());
            ((TextView) view.findViewById(R.id.tArtist)).setText(video.getArtistName());
            ((TextView) view.findViewById(R.id.tVoteCount)).setText(Utils.formatCount(video.getNumVotes()));
            ((TextView) view.findViewById(R.id.tAwardCount)).setText(Utils.formatCount(video.getNumAwards()));
            ((TextView) view.findViewById(R.id.tViewCount)).setText(Utils.formatCount(video.getNumVisits()));
            SfApplication.setImageUrl((NetworkImageView) view.findViewById(R.id.ytThumb), video.getThumbUrl());
            return view;
        }
    }

    protected static class VideoPaginationThread extends ApiPaginationThread<Video> {
        /**
         * Maps a YouTube ID to its details JSON and is reused for every page. The keys also remove
         * duplicates, so an ID shared by several videos is requested only once.
         */
        private final Map<String, JSONObject> mYtIDMap = new ArrayMap<>();

        public VideoPaginationThread(String url) {
            super(url, "videos", PARSER);
        }

        // Fetches YouTube details for the page's videos and drops videos left invalid.
        @Override
        protected void appendPage(List<Video> items) throws IOException, JSONException {
            try {
                // Each ID starts with a null value, so an ID missing from the YouTube response
                // leaves its video with null info.
                for (Video video : items) mYtIDMap.put(video.getYoutubeID(), null);
                // Builds one request URL for all of the page's distinct IDs.
                String url = YoutubeStrings.videoListUrl(mYtIDMap.keySet());
                // If the response has no "items" array, a JSONException propagates and the page
                // fails, but the finally block still runs.
                JSONArray ytItems = performRequest(new URL(url), null).getJSONArray("items");
                for (int i = 0; i < ytItems.length(); i++) {
                    JSONObject item = ytItems.getJSONObject(i);
                    // For example, page IDs a, b, a give the map {a, b}; if only a comes back,
                    // both a videos get its JSON and the b video gets null.
                    mYtIDMap.put(item.getString("id"), item);
                }
                Iterator<Video> inputIterator = items.iterator();
                while (inputIterator.hasNext()) {
                    Video video = inputIterator.next();
                    video.setYoutubeInfo(mYtIDMap.get(video.getYoutubeID()));
                    // Removing through the iterator edits the page list in place without a
                    // ConcurrentModificationException, so the list passed in must be mutable.
                    if (!video.isValid()) inputIterator.remove();
                }
            } finally {
                // Clearing in finally keeps IDs and details from this page, even a failed one, out
                // of the next page's request.
                mYtIDMap.clear();
            }
        }
    }
}
