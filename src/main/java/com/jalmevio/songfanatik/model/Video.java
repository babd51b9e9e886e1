/*
 * Builds video records from three JSON shapes or from a Parcel: the app's own API, a YouTube
 * result with no app ID yet, and a contest video with a known artist. Counts live in a Stats
 * object that is also shared through a static LRU cache keyed by video ID. The count getters read
 * the cached copy first and fall back to the instance's own. Stats accepts changes only from the
 * first object that updates it, and setYoutubeInfo fills in the thumbnail and the valid flag.
 */
package com.jalmevio.songfanatik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video contains information about a particular video a user uploads.
 */
public class Video implements Parcelable {
    private final String videoID;
    private final String youtubeID;
    private final String videoTitle;
    private final User artist;
    private Stats stats;
    private String[] genres;
    private String thumbUrl;
    private boolean valid;

    /**
     * Process-wide cache of up to 1000 Stats entries keyed by video ID; beyond that, the least
     * recently used entries are evicted.
     */
    private static final LruCache<String, Stats> GlobalStats = new LruCache<String, Stats>(1000);

    public Video(JSONObject video) {
        videoID = video.optString("video_id");
        youtubeID = video.optString("youtube_id");
        videoTitle = video.optString("video_title");
        JSONObject user = video.optJSONObject("artist");
        // Requires an "artist" object, since User's JSON constructor reads from it directly.
        artist = new User(user);
        // setStats also publishes the parsed stats to the shared cache, replacing any earlier
        // entry for this ID.
        setStats(video.optJSONObject("stats"));
        setGenres(video.optJSONArray("genres"));
    }

    // Videos that do not have a video ID yet.
    public Video(JSONObject video, String youtubeID) {
        // With no app ID, this video's stats never enter the shared cache, and ensureStats returns
        // the local counts of -1.
        this.videoID = null;
        this.youtubeID = youtubeID;
        JSONObject snippet = video.optJSONObject("snippet");
        videoTitle = snippet.optString("title");
        String artistID = snippet.optString("channelId");
        String artistUsername = snippet.optString("channelTitle");
        artist = new User(artistID, artistUsername);
        // The app has no counts for it yet, so all read -1.
        stats = new Stats(new JSONObject());
        // Requires snippet.thumbnails.medium to be present, since each optJSONObject step would
        // otherwise yield null.
        thumbUrl = snippet.optJSONObject("thumbnails").optJSONObject("medium").optString("url");
    }

    public Video(JSONObject songOffVideo, User artist) {
        videoID = songOffVideo.optString("video_id");
        youtubeID = songOffVideo.optString("youtube_id");
        videoTitle = songOffVideo.optString("video_title");
        this.artist = artist;
        JSONObject stats = songOffVideo.optJSONObject("stats");
        // Unlike setStats, this does not write to the shared cache. When stats is absent the field
        // stays null, and the count getters then depend on a cached entry for this ID.
        if (stats != null) this.stats = new Stats(stats);
    }

    public void setStats(JSONObject stats) {
        // A null argument leaves both the current stats and the cache untouched.
        if (stats == null) return;
        this.stats = new Stats(stats);
        GlobalStats.put(videoID, this.stats);
    }

    public void setGenres(JSONArray genres) {
        // A null array keeps any earlier genres; otherwise the array is replaced, with each
        // element read through optString.
        if (genres == null) return;
        this.genres = new String[genres.length()];
        for (int i = 0; i < genres.length(); i++) {
            this.genres[i] = genres.optString(i);
        }
    }

    public String getVideoID() {
        return videoID;
    }

    public String getYoutubeID() {
        return youtubeID;
    }

    public String getTitle() {
        return videoTitle;
    }

    public User getArtist() {
        return artist;
    }

    public String getArtistName() {
        return artist.getUserName();
    }

    public long getNumVisits() {
        return ensureStats().numVisits;
    }

    public long getNumViews() {
        return ensureStats().numViews;
    }

    public long getNumVotes() {
        return ensureStats().numVotes;
    }

    public long getNumComments() {
        return ensureStats().numComments;
    }

    public long getNumAwards() {
        return ensureStats().numAwards;
    }

    public String[] getGenres() {
        return genres;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Prefers the shared cached Stats so counts updated elsewhere show here. Falls back to this
     * object's copy when the entry was evicted or never cached, or the video has no ID.
     */
    private Stats ensureStats() {
        Stats stats = videoID == null ? null : GlobalStats.get(videoID);
        if (stats == null) {
            stats = this.stats;
        }
        return stats;
    }

    /**
     * Expects a YouTube video resource JSON with snippet and status.
     */
    public void setYoutubeInfo(JSONObject youtubeResult) throws JSONException {
        // A null result changes nothing. Otherwise a missing snippet, thumbnails, medium, url or
        // status throws JSONException, and when only status is missing, thumbUrl has already been
        // set.
        if (youtubeResult != null) {
            JSONObject snippet = youtubeResult.getJSONObject("snippet");
            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
            JSONObject medium_thumbnail = thumbnails.getJSONObject("medium");
            thumbUrl = medium_thumbnail.getString("url");

            JSONObject status = youtubeResult.getJSONObject("status");
            boolean public_flag = status.optString("privacyStatus").equals("public");
            boolean embeddable = status.optBoolean("embeddable", false);
            // valid is true only for privacyStatus "public" together with embeddable true; a
            // missing embeddable counts as false.
            valid = public_flag && embeddable;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }

        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }
    };

    /**
     * stats, genres and valid are not parcelled. A restored video reads its counts only from the
     * shared cache, and its genres are null.
     */
    protected Video(Parcel source) {
        videoID = source.readString();
        youtubeID = source.readString();
        videoTitle = source.readString();
        artist = source.readParcelable(User.class.getClassLoader());
        thumbUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoID);
        dest.writeString(youtubeID);
        dest.writeString(videoTitle);
        dest.writeParcelable(artist, 0);
        dest.writeString(thumbUrl);
    }

    /**
     * Hash and equality use both videoID, which is null for a video not in the app yet, and
     * youtubeID.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (videoID == null ? 0 : videoID.hashCode());
        result = 31 * result + youtubeID.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Video)) return false;
        Video other = (Video) o;
        // TextUtils.equals treats two null IDs as equal, so two videos without app IDs match on
        // YouTube ID alone.
        if (!TextUtils.equals(videoID, other.videoID)) return false;
        if (!youtubeID.equals(other.youtubeID)) return false;
        return true;
    }

    public static class Stats {
        private long numVisits;
        private long numViews;
        private long numVotes;
        private long numComments;
        private long numAwards;
        private boolean updated;
        private int updaterHashcode;

        /**
         * A count the JSON does not supply is stored as -1.
         */
        public Stats(JSONObject stats) {
            numVisits = stats.optLong("no_of_visits", -1);
            numViews = stats.optLong("no_of_views", -1);
            numVotes = stats.optLong("no_of_votes", -1);
            numComments = stats.optLong("no_of_comments", -1);
            numAwards = stats.optLong("no_of_awards", -1);
            updated = false;
            updaterHashcode = 0;
        }

        // The first object to update these stats becomes the only one allowed to update them.
        private boolean checkUpdater(Object updater) {
            // For example, once one screen calls setNumViews, a later setNumVotes from a different
            // object is ignored, while that first screen may keep updating any count.
            if (!updated) {
                updated = true;
                updaterHashcode = System.identityHashCode(updater);
            }
            return updaterHashcode == System.identityHashCode(updater);
        }

        public void setNumVisits(long numVisits, Object updater) {
            if (checkUpdater(updater)) this.numVisits = numVisits;
        }

        public void setNumViews(long numViews, Object updater) {
            if (checkUpdater(updater)) this.numViews = numViews;
        }

        public void setNumVotes(long numVotes, Object updater) {
            if (checkUpdater(updater)) this.numVotes = numVotes;
        }

        public void setNumAwards(long numAwards, Object updater) {
            if (checkUpdater(updater)) this.numAwards = numAwards;
        }

        public void setNumComments(long numComments, Object updater) {
            if (checkUpdater(updater)) this.numComments = numComments;
        }

        public long getNumVisits() {
            return numVisits;
        }

        public long getNumViews() {
            return numViews;
        }

        public long getNumVotes() {
            return numVotes;
        }

        public long getNumComments() {
            return numComments;
        }

        public long getNumAwards() {
            return numAwards;
        }
    }

    public static Stats getStats(Video video) {
        // Returns the cached Stats for the video's ID, or a fresh uncached Stats with all counts
        // -1, whose changes are lost unless passed to putStats.
        Stats stats = GlobalStats.get(video.videoID);
        return stats == null ? new Stats(new JSONObject()) : stats;
    }

    public static void putStats(Video video, Stats stats) {
        // Replaces any cached entry, including one already locked to another updater.
        GlobalStats.put(video.videoID, stats);
    }
}
