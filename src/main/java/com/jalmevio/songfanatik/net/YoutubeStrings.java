package com.jalmevio.songfanatik.net;

import android.net.Uri;
import android.text.TextUtils;

import com.jalmevio.songfanatik.etc.App;

import java.util.Arrays;
import java.util.Collection;

/**
 * Builds the YouTube Data API URLs the app calls.
 */
public final class YoutubeStrings {
    private YoutubeStrings() {
    }

    private static final String API = "https://www.googleapis.com/youtube/v3/";

    /**
     * The videos with the given ids, with their snippet and status.
     */
    public static String videoListUrl(Collection<String> youtubeIDs) {
        return Uri.parse(API + "videos").buildUpon()
                .appendQueryParameter("part", "snippet,status")
                .appendQueryParameter("id", TextUtils.join(",", youtubeIDs))
                .appendQueryParameter("key", App.KEY_BROWSER)
                .build().toString();
    }

    public static String videoListUrl(String... youtubeIDs) {
        return videoListUrl(Arrays.asList(youtubeIDs));
    }

    /**
     * One page of up to max videos matching query; an empty pageToken asks for the first page.
     */
    public static String videoSearchUrl(String query, int max, String pageToken) {
        return Uri.parse(API + "search").buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("type", "video")
                .appendQueryParameter("q", query)
                .appendQueryParameter("maxResults", Integer.toString(max))
                .appendQueryParameter("pageToken", pageToken)
                .appendQueryParameter("key", App.KEY_BROWSER)
                .build().toString();
    }

    /**
     * The channels of the account whose token goes with the request.
     */
    public static String channelListUrl(int max, String pageToken) {
        return Uri.parse(API + "channels").buildUpon()
                .appendQueryParameter("part", "snippet,contentDetails,statistics,status")
                .appendQueryParameter("mine", "true")
                .appendQueryParameter("maxResults", Integer.toString(max))
                .appendQueryParameter("pageToken", pageToken)
                .build().toString();
    }
}
