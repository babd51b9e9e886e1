/*
 * Holds one head-to-head contest between two video entries, built from a server JSON object or
 * restored from a Parcel. The JSON constructor maps video_1 to the blue entry and video_2 to the
 * red one, and getVideo1 and getVideo2 return them in that order. Parcel reading must follow the
 * exact field order that writeToParcel uses. Equality and hashing rest on the contest ID alone.
 */
package com.jalmevio.songfanatik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class SongOff implements Parcelable {
    private final String songOffID;
    private final String title;
    private final Date startDate;
    private final Date endDate;
    private boolean ended;
    private final Entry red;
    private final Entry blue;
    private boolean voted;

    public SongOff(JSONObject songOff) {
        songOffID = songOff.optString("songoff_id");
        title = songOff.optString("songoff_title");
        // Timestamps arrive in seconds, so multiplying by 1000 gives milliseconds: 1500000000
        // becomes 1500000000000. A missing key yields 0, the epoch.
        startDate = new Date(songOff.optLong("start_date_ts") * 1000);
        endDate = new Date(songOff.optLong("end_date_ts") * 1000);
        // A missing "expired" key defaults to 1, so the contest counts as ended unless the server
        // says otherwise.
        ended = songOff.optInt("expired", 1) == 1;
        // The JSON must contain a "videos" object. Without it, optJSONObject returns null and the
        // next line's dereference throws.
        JSONObject videos = songOff.optJSONObject("videos");
        blue = new Entry(videos.optJSONObject("video_1"));
        red = new Entry(videos.optJSONObject("video_2"));
        voted = songOff.optInt("voted") == 1;
    }

    public String getSongOffID() {
        return songOffID;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Entry getVideo1() {
        return blue;
    }

    public Entry getVideo2() {
        return red;
    }

    public boolean hasVotedThis() {
        return voted;
    }

    /**
     * True when the server flagged the contest as ended or the device clock has reached the end
     * time, whichever happens first.
     */
    public boolean hasEnded() {
        // TODO: note: may not match with the server as the current date-time is from the user's device
        return ended || System.currentTimeMillis() >= endDate.getTime();
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SongOff> CREATOR = new Creator<SongOff>() {
        @Override public SongOff[] newArray(int size) {
            return new SongOff[size];
        }

        @Override public SongOff createFromParcel(Parcel source) {
            return new SongOff(source);
        }
    };

    /**
     * Reads in writeToParcel's order: ended and voted are stored as bytes 1 or 0, ahead of the two
     * entries.
     */
    protected SongOff(Parcel source) {
        songOffID = source.readString();
        title = source.readString();
        startDate = new Date(source.readLong());
        endDate = new Date(source.readLong());
        ended = source.readByte() == 1;
        voted = source.readByte() == 1;
        blue = source.readParcelable(Entry.class.getClassLoader());
        red = source.readParcelable(Entry.class.getClassLoader());
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songOffID);
        dest.writeString(title);
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeByte((byte) (voted ? 1 : 0));
        dest.writeParcelable(blue, 0);
        dest.writeParcelable(red, 0);
    }

    @Override public int hashCode() {
        int result = 31;
        result = result + songOffID.hashCode();
        return result;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SongOff)) return false;
        SongOff other = (SongOff) o;
        return songOffID.equals(other.songOffID);
    }

    /**
     * Adds the entry's own ID and vote count to Video's fields. getNumVotes returns this stored
     * count rather than the shared Stats cache that Video's getters read.
     */
    public static class Entry extends Video {
        private final String entryID;
        private long numVotes;

        protected Entry(JSONObject entry) {
            super(entry);
            entryID = entry.optString("songoff_video_id");
            numVotes = entry.optLong("no_of_songoff_votes");
        }

        public String getEntryID() {
            return entryID;
        }

        @Override public long getNumVotes() {
            return numVotes;
        }

        /**
         * Video's parcel constructor runs first, so the base fields are consumed before the entry
         * ID and vote count, matching writeToParcel.
         */
        private Entry(Parcel source) {
            super(source);
            entryID = source.readString();
            numVotes = source.readLong();
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(entryID);
            dest.writeLong(numVotes);
        }

        public static final Parcelable.Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override public Entry[] newArray(int size) {
                return new Entry[size];
            }

            @Override public Entry createFromParcel(Parcel source) {
                return new Entry(source);
            }
        };
    }
}
