/*
 * Fetches one page of a YouTube uploads playlist on each requestPage call, then loads the listed
 * videos' details and tags each video with a flag read from the app's server. On the first page of
 * a run, readDatabaseFlags reads every page of the signed-in user's server video list into
 * databaseFlags, and later pages reuse that map. pageToken carries the playlist cursor between
 * calls, and initRequestParams resets it. Each page makes a playlistItems request for video ids
 * and, if any ids come back, a second request for the videos themselves; both requests send a
 * bearer token from getToken.
 */
package com.jalmevio.songfanatik.net;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.YoutubeVideo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages the uploads playlist named by the "uploads" param with the picked Google account's token.
 * Each video gets the database flag the server holds for it among the signed-in user's videos
 * (1 pending, 2 added), or 0 when the user has not added it.
 */
public class YoutubeUploadsThread extends BasePaginationThread<YoutubeVideo> {

    private final Context context;
    /**
     * Server flag keyed by YouTube video id. It is filled once per run on page 1 and read on every
     * later page, so it reflects the server as it was at that first request.
     */
    private final Map<String, Integer> databaseFlags = new HashMap<String, Integer>();
    /**
     * YouTube's cursor for the next playlist page. An empty value asks for the first page, and an
     * empty nextPageToken in a reply ends paging.
     */
    private String pageToken = "";

    public YoutubeUploadsThread(Context context) {
        this.context = context;
    }

    @Override
    public void initRequestParams(Map<String, Object> params) {
        super.initRequestParams(params);
        // Without this reset, a new run with different params would resume from the previous run's
        // cursor instead of the first page.
        pageToken = "";
    }

    @Override
    protected boolean requestPage(List<YoutubeVideo> holder, Map<String, Object> params) throws IOException,
            JSONException {
        // The server list is read only when pageNo is 1, so it is fetched once per run rather than
        // once per page.
        if (pageNo.get() == 1) {
            readDatabaseFlags();
        }

        // Both YouTube requests below share this header, so the token is fetched once per page.
        Headers headers = new Headers.Builder().add("Authorization", "Bearer " + getToken()).build();

        String playlistUrl = Uri.parse("https://www.googleapis.com/youtube/v3/playlistItems").buildUpon()
                .appendQueryParameter("part", "contentDetails")
                .appendQueryParameter("playlistId", String.valueOf(params.get("uploads")))
                .appendQueryParameter("maxResults", Integer.toString(SfApplication.RECORDS_PER_PAGE))
                .appendQueryParameter("pageToken", pageToken)
                .build().toString();
        JSONObject playlist = performRequest(new URL(playlistUrl), null, headers);

        JSONArray items = playlist.getJSONArray("items");
        List<String> ids = new ArrayList<String>(items.length());
        for (int i = 0; i < items.length(); ++i) {
            ids.add(items.getJSONObject(i).getJSONObject("contentDetails").getString("videoId"));
        }

        // An empty playlist page skips the details request. The cursor is still advanced below.
        if (!ids.isEmpty()) {
            JSONArray videos = performRequest(new URL(YoutubeStrings.videoListUrl(ids)), null, headers)
                    .getJSONArray("items");
            for (int i = 0; i < videos.length(); ++i) {
                YoutubeVideo video = new YoutubeVideo(videos.getJSONObject(i));
                // A video missing from the server map gets 0. A server entry with flag 1 keeps 1,
                // and an entry the server sent without a flag keeps the 2 stored for it.
                Integer flag = databaseFlags.get(video.getVideoID());
                video.setDatabaseFlag(flag != null ? flag : 0);
                holder.add(video);
            }
        }

        // optString returns an empty string when nextPageToken is missing, so true signals the
        // last page. For example, if RECORDS_PER_PAGE were 12, a 30-video playlist would take
        // three calls, and only the third would return true.
        pageToken = playlist.optString("nextPageToken");
        return pageToken.isEmpty();
    }

    /**
     * The token for the account picked on the channel screen, as YoutubeUploadsFragment asks for it.
     */
    private String getToken() throws IOException, JSONException {
        String accountName = SfApplication.readGoogleAccountName();
        // On this branch the token comes from NetworkThread rather than GoogleAuthUtil.
        if (Utils.isAmazon) {
            return NetworkThread.getAccessToken(context, accountName);
        }

        try {
            return GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/youtube");
        } catch (GoogleAuthException e) {
            // Wrapping the auth failure keeps the method's IOException contract, so the paging
            // code sees it like a network failure.
            throw new IOException(e);
        }
    }

    /**
     * Reads every page of the signed-in user's videos on the server into databaseFlags.
     */
    private void readDatabaseFlags() throws IOException, JSONException {
        // Clearing first drops flags for videos removed from the server since the last run.
        databaseFlags.clear();
        // The first request goes out with offset 0 and an empty page token. Each reply then
        // supplies the values for the next request.
        String token = "", offset = "0";

        do {
            FormEncodingBuilder form = new FormEncodingBuilder();
            form.add("page_token", token);
            form.add("offset", offset);
            form.add("limit", Integer.toString(SfApplication.RECORDS_PER_PAGE));
            form.add("user_id", SfSession.getSession().userID);

            JSONObject json = performRequest(
                    new URL("https://api.app.example/apiv1.4/public_user_video/fetch_user_videos"), form.build());
            // Any reply whose success is not 1 stops the read with ApiException, leaving
            // databaseFlags holding only the pages read before it.
            if (json.getInt("success") != 1) {
                throw new ApiException(json);
            }

            JSONObject data = json.getJSONObject("data");
            JSONArray videos = data.getJSONArray("videos");
            for (int i = 0; i < videos.length(); ++i) {
                JSONObject video = videos.getJSONObject(i);
                // A video the server holds without a flag counts as added.
                databaseFlags.put(video.getString("youtube_id"), video.optInt("database_flag", 2));
            }

            // page_token is sent back on the next request. The loop stops when a reply has no
            // next_offset (optString gives an empty string) or when the thread is cancelled.
            token = data.optString("page_token");
            offset = data.optString("next_offset");
        } while (!offset.isEmpty() && !isCancelled());
    }
}
