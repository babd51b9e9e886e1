/*
 * Describes achievement categories, each with five tier thresholds for levels 1 to 5 (paper,
 * bronze, silver, gold, platinum). getAchievement turns an id from 1 to 9 into a category. The
 * instance then builds its badge with getDrawable, which uses the outline icon at level 1 and a
 * tinted full icon at higher levels. It builds its text with getHeader and with getDescription,
 * which formats a plural string with the level's threshold. Unknown ids resolve to UNKNOWN, whose
 * texts are error messages.
 */
package com.jalmevio.songfanatik.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.jalmevio.songfanatik.R;

public enum Achievement {
    VOTE(R.drawable.sf_ac_vote, R.drawable.sf_ac_vote_outline,
            R.string.header_vote, R.plurals.format_desc_vote,
            10, 100, 1000, 10000, 100000),
    COMMENT(R.drawable.sf_ac_comment, R.drawable.sf_ac_comment_outline,
            R.string.header_comment, R.plurals.format_desc_comment,
            5, 500, 5000, 25000, 50000),
    FOLLOWERS(R.drawable.sf_ac_followers, R.drawable.sf_ac_followers_outline,
            R.string.header_followers, R.plurals.format_desc_followers,
            1, 25, 250, 2500, 10000),
    FOLLOW(R.drawable.sf_ac_follow, R.drawable.sf_ac_follow_outline,
            R.string.header_follow, R.plurals.format_desc_follow,
            10, 100, 1000, 10000, 100000),
    DISCOVER(R.drawable.sf_ac_discover, R.drawable.sf_ac_discover_outline,
            R.string.header_discover, R.plurals.format_desc_discover,
            1, 25, 50, 100, 500),
    UPVOTES(R.drawable.sf_ac_upvotes, R.drawable.sf_ac_upvotes_outline,
            R.string.header_upvotes, R.plurals.format_desc_upvotes,
            10, 100, 1000, 10000, 100000),
    WATCH(R.drawable.sf_ac_watch, R.drawable.sf_ac_watch_outline,
            R.string.header_watch, R.plurals.format_desc_watch,
            25, 250, 1000, 10000, 100000),
    SHARE(R.drawable.sf_ac_share, R.drawable.sf_ac_share_outline,
            R.string.header_share, R.plurals.format_desc_share,
            1, 10, 100, 1000, 10000),
    AWARD(R.drawable.sf_ac_award, R.drawable.sf_ac_award_outline,
            R.string.header_award, R.plurals.format_desc_award,
            5, 50, 500, 5000, 25000),

    UNKNOWN(R.drawable.sf_ac_error);

    /**
     * Each filter multiplies the red, green and blue channels by the tint's components over 255
     * and adds nothing, so a white pixel becomes exactly the tint and darker pixels scale down in
     * proportion.
     */
    private static final ColorFilter BRONZE = new LightingColorFilter(0xFFE5B372, 0x00000000);
    private static final ColorFilter SILVER = new LightingColorFilter(0xFFD9D9D9, 0x00000000);
    private static final ColorFilter GOLD = new LightingColorFilter(0xFFFFE900, 0x00000000);
    private static final ColorFilter PLATINUM = new LightingColorFilter(0xFF86F0F0, 0x00000000);

    private final int fullDrawable, outlineDrawable;
    private final int headerText, descriptionPlurals;
    /**
     * One threshold per tier, rising for every real category; for example DISCOVER needs 1, 25,
     * 50, 100 and 500.
     */
    private final int paperCount, bronzeCount, silverCount, goldCount, platinumCount;

    /**
     * Used only by UNKNOWN. Both drawables are the error icon, both texts are the unexpected-error
     * message, and every tier count is -1.
     */
    private Achievement(int drawableRes) {
        fullDrawable = outlineDrawable = drawableRes;
        headerText = R.string.error_unexpected;
        descriptionPlurals = R.plurals.error_unexpected;
        paperCount = bronzeCount = silverCount = goldCount = platinumCount = -1;
    }

    private Achievement(int full, int outline,
                        int headerText, int descriptionPlurals,
                        int paperCount, int bronzeCount, int silverCount, int goldCount, int platinumCount) {
        this.fullDrawable = full;
        this.outlineDrawable = outline;

        this.headerText = headerText;
        this.descriptionPlurals = descriptionPlurals;

        this.paperCount = paperCount;
        this.bronzeCount = bronzeCount;
        this.silverCount = silverCount;
        this.goldCount = goldCount;
        this.platinumCount = platinumCount;
    }

    public Drawable getDrawable(Resources res, int level) {
        // Level 1 uses the outline icon; every other level, including values outside 1 to 5, uses
        // the full icon.
        Bitmap bm = BitmapFactory.decodeResource(res, level == 1 ? outlineDrawable : fullDrawable);
        BitmapDrawable drawable = new BitmapDrawable(res, bm);

        // Only levels 2 to 5 tint the full icon; any other level leaves the decoded image
        // untinted.
        switch (level) {
            case 2:
                drawable.setColorFilter(BRONZE);
                break;
            case 3:
                drawable.setColorFilter(SILVER);
                break;
            case 4:
                drawable.setColorFilter(GOLD);
                break;
            case 5:
                drawable.setColorFilter(PLATINUM);
                break;
        }
        // Bounds are the decoded bitmap's pixel size, so the drawable has a size when drawn
        // without further setup.
        drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());

        return drawable;
    }

    public String getHeader(Resources res) {
        return res.getString(headerText);
    }

    public String getDescription(Resources res, int level) {
        int count;
        // The level selects the threshold; for example COMMENT at level 3 gives 5000.
        switch (level) {
            case 1:
                count = paperCount;
                break;
            case 2:
                count = bronzeCount;
                break;
            case 3:
                count = silverCount;
                break;
            case 4:
                count = goldCount;
                break;
            case 5:
                count = platinumCount;
                break;
            default:
                // Levels outside 1 to 5 format the description with a count of 0.
                count = 0;
        }

        // The count both chooses the plural form and fills the format argument, so COMMENT at
        // level 1 uses the form for 5 and shows 5.
        return res.getQuantityString(descriptionPlurals, count, count);
    }

    private static final SparseArray<Achievement> INT_TO_ACHIEVEMENT_MAP = new SparseArray<Achievement>(9);

    public static Achievement getAchievement(int achievement) {
        // Ids 1 to 9 follow the declaration order of the real categories; any other id returns
        // UNKNOWN.
        return INT_TO_ACHIEVEMENT_MAP.get(achievement, UNKNOWN);
    }

    static {
        INT_TO_ACHIEVEMENT_MAP.put(1, VOTE);
        INT_TO_ACHIEVEMENT_MAP.put(2, COMMENT);
        INT_TO_ACHIEVEMENT_MAP.put(3, FOLLOWERS);
        INT_TO_ACHIEVEMENT_MAP.put(4, FOLLOW);
        INT_TO_ACHIEVEMENT_MAP.put(5, DISCOVER);
        INT_TO_ACHIEVEMENT_MAP.put(6, UPVOTES);
        INT_TO_ACHIEVEMENT_MAP.put(7, WATCH);
        INT_TO_ACHIEVEMENT_MAP.put(8, SHARE);
        INT_TO_ACHIEVEMENT_MAP.put(9, AWARD);
    }
}
