/*
 * Lists awards, each identified by a number that packs a bucket and a position as bucket times 100
 * plus position. getAward rebuilds that number from a bucket and a position and looks it up in a
 * table built from every constant, falling back to UNKNOWN. Each award's icon can be produced in
 * color or in grayscale, and some awards are flagged as user-awardable.
 */
package com.jalmevio.songfanatik.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.jalmevio.songfanatik.R;

public enum Award {
    /**
     * For example 301 is bucket 3, position 1.
     */
    HOT_COVER(301, R.drawable.sf_aw_cover, true, R.string.title_hot_cover),
    HOT_ORIGINAL(302, R.drawable.sf_aw_original, true, R.string.title_hot_original),
    HOT_MASHUP(303, R.drawable.sf_aw_mashup, true, R.string.title_hot_mashup),
    BEST_MALE(101, R.drawable.sf_aw_male, true, R.string.title_best_male),
    BEST_FEMALE(102, R.drawable.sf_aw_female, true, R.string.title_best_female),
    BEST_GROUP(103, R.drawable.sf_aw_group, true, R.string.title_best_group),
    BEST_COLLABORATION(104, R.drawable.sf_aw_collab, true, R.string.title_best_collaboration),
    BEST_ACAPELLA(206, R.drawable.sf_aw_acapella, true, R.string.title_best_acapella),
    BEST_ACOUSTIC(207, R.drawable.sf_aw_acoustic, true, R.string.title_best_acoustic),
    BEST_INSTRUMENTAL(105, R.drawable.sf_aw_instrumental, true, R.string.title_best_instrumental),
    /**
     * These two carry title resource 0, so getTitleResource returns 0 for them.
     */
    SONG_OFF_WINNER(401, R.drawable.sf_aw_winner, false, 0),
    SONG_OFF_NOMINEE(402, R.drawable.sf_aw_nominee, false, 0),

    UNKNOWN(0, R.drawable.sf_aw_error, false, R.string.error_unexpected);

    private static final ColorFilter GRAYSCALE;

    static {
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 removes all color and leaves only luminance.
        cm.setSaturation(0f);
        GRAYSCALE = new ColorMatrixColorFilter(cm);
    }

    private final int value;
    private final int drawableRes;
    private final boolean userAwardable;
    private final int titleRes;

    private Award(int value, int drawableRes, boolean userAwardable, int titleRes) {
        this.value = value;
        this.drawableRes = drawableRes;
        this.userAwardable = userAwardable;
        this.titleRes = titleRes;
    }

    public int getBucket() {
        // Integer division: 206 gives bucket 2.
        return value / 100;
    }

    public int getPosition() {
        // 206 gives position 6.
        return value % 100;
    }

    public Drawable getColorDrawable(Resources res) {
        Bitmap bm = BitmapFactory.decodeResource(res, drawableRes);
        BitmapDrawable drawable = new BitmapDrawable(res, bm);

        // A BitmapDrawable built with Resources reports an intrinsic size scaled for the display
        // density.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    public Drawable getGrayScaleDrawable(Resources res) {
        // Each call decodes a new bitmap and drawable, so this filter does not affect drawables
        // returned by getColorDrawable.
        BitmapDrawable drawable = (BitmapDrawable) getColorDrawable(res);
        drawable.setColorFilter(GRAYSCALE);

        return drawable;
    }

    public boolean isUserAwardable() {
        return userAwardable;
    }

    public int getTitleResource() {
        return titleRes;
    }

    private static final SparseArray<Award> INT_TO_AWARD_MAP;
    static {
        // Every constant is added, UNKNOWN included under key 0, so getAward(0, 0) also returns
        // UNKNOWN.
        INT_TO_AWARD_MAP = new SparseArray<Award>(values().length);

        for (Award a : values())
            INT_TO_AWARD_MAP.put(a.value, a);
    }

    public static Award getAward(int bucket, int award) {
        // For example getAward(1, 4) looks up 104 and returns BEST_COLLABORATION, while an
        // unlisted pair such as (2, 1) gives UNKNOWN.
        return INT_TO_AWARD_MAP.get(100 * bucket + award, UNKNOWN);
    }
}
