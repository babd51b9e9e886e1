/*
 * Holds a YouTube video resource's ID, title, medium thumbnail, channel and status. Parsing is
 * strict, so any missing field makes the constructor throw JSONException. The status object is
 * kept private and copied on both get and set, and isPublicAndEmbeddable reads it. Equality and
 * hashing depend on the video ID only.
 */
package com.jalmevio.songfanatik.model;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideo {
    private final String videoID;
    private String videoTitle;
    private final String thumbnail;
    private final String channelID;
    private final String channelTitle;
    private byte databaseFlag;
    private JSONObject status;

    public YoutubeVideo(JSONObject video) throws JSONException {
        videoID = video.getString("id");
        JSONObject snippet = video.getJSONObject("snippet");
        videoTitle = snippet.getString("title");
        thumbnail = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
        channelID = snippet.getString("channelId");
        channelTitle = snippet.getString("channelTitle");
        status = video.getJSONObject("status");
    }

    public String getVideoID() {
        return videoID;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public boolean isPublicAndEmbeddable() {
        // A missing privacyStatus reads as an empty string and a missing embeddable as false, and
        // either makes the result false.
        boolean public_flag = status.optString("privacyStatus").equals("public");
        boolean embeddable = status.optBoolean("embeddable", false);
        return public_flag && embeddable;
    }

    public byte getDatabaseFlag() {
        return databaseFlag;
    }

    public void setDatabaseFlag(int databaseFlag) {
        // Negative values clamp to 0 and the rest are narrowed to a byte, so 300 becomes 44.
        this.databaseFlag = (byte) Math.max(databaseFlag, 0);
    }

    @Override public int hashCode() {
        return 31 + videoID.hashCode();
    }

    public JSONObject getStatus() {
        // Return a copy since callers can modify the returned object.
        try {
            return new JSONObject(status.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public void setStatus(JSONObject status_) {
        try {
            // Round-tripping through text gives a separate copy, so later edits to the caller's
            // object do not reach this one. Parsing JSON that org.json itself produced is not
            // expected to fail, hence the AssertionError.
            status = new JSONObject(status_.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof YoutubeVideo)) return false;
        YoutubeVideo otherYoutubeVideo = (YoutubeVideo) other;
        return videoID.equals(otherYoutubeVideo.videoID);
    }
}
