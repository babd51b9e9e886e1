/*
 * Holds one award's tally parsed from a server JSON object: the award, how often it was given,
 * whether the viewer gave it, and an optional video. Instances are equal by award alone, and
 * parceling keeps only the award and the count.
 */
package com.jalmevio.songfanatik.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AwardStat implements Parcelable {
    private final Award award;
    private final long count;
    private final boolean awardedThis;
    private final Video awardedVideo;

    public AwardStat(JSONObject obj) {
        // Missing keys default to -1, which forms key -101 in Award.getAward and so resolves to
        // UNKNOWN.
        int bucket = obj.optInt("bucket_type", -1);
        int position = obj.optInt("award_id", -1);

        award = Award.getAward(bucket, position);
        // -1 when award_count is absent.
        count = obj.optLong("award_count", -1);
        // Only exactly 1 counts as awarded; a missing key reads as 0.
        awardedThis = obj.optInt("awarded") == 1;

        JSONObject awardedObj = obj.optJSONObject("video_awarded");
        awardedVideo = awardedObj != null ? new Video(awardedObj) : null;
    }

    public Award getAward() {
        return award;
    }

    public long getCount() {
        return count;
    }

    public boolean hasAwardedThis() {
        return awardedThis;
    }

    public Video getAwardedVideo() {
        return awardedVideo;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        // award is never null here, since Award.getAward falls back to UNKNOWN.
        result = prime * result + award.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AwardStat other = (AwardStat) obj;
		// Enum constants are singletons, so identity comparison is enough.
		if (award != other.award)
			return false;
		return true;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(award);
        dest.writeLong(count);
    }

    /**
     * Reads in the order writeToParcel writes; the viewer flag and the video are not carried and
     * come back as false and null.
     */
    protected AwardStat(Parcel in) {
        award = (Award)in.readSerializable();
        count = in.readLong();
        awardedThis = false;
        awardedVideo = null;
    }

    public static final Parcelable.Creator<AwardStat> CREATOR = new Parcelable.Creator<AwardStat>() {
        public AwardStat createFromParcel(Parcel source) {
            return new AwardStat(source);
        }
        public AwardStat[] newArray(int size) {
            return new AwardStat[size];
        }
    };
}
