/*
 * Holds a song's lyrics and details parsed from a JSON object.
 */
package com.jalmevio.songfanatik.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Lyric {
    private final String lyricID;

    private final String text;

    private final String title;

    private final String artist;

    private final String albumUrl;

    private final String amazonUrl;

    /**
     * lyric_id and lyrics are required, and getString throws JSONException if either is absent;
     * the other four keys are optional and default to empty strings.
     */
    public Lyric(JSONObject obj) throws JSONException {
        lyricID = obj.getString("lyric_id");
        text = obj.getString("lyrics");
        title = obj.optString("title");
        artist = obj.optString("artist");
        albumUrl = obj.optString("thumbnail");
        amazonUrl = obj.optString("amazon_link");
    }

    public String getLyricID() {
        return lyricID;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public String getAmazonUrl() {
        return amazonUrl;
    }
}
