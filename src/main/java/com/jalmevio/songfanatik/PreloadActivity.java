/*
 * A splash screen that applies default preferences, shows the splash logo over a darkened
 * background, and one second later opens MainActivity and finishes itself. The background stacks
 * an opaque main color under a radial gradient that runs from transparent to half-black out to
 * half the larger screen side. onCreate posts mStarterTask on the shared UI handler with a
 * one-second delay. mAnimationTask, when run, copies the logo's pixel columns from mOrig into
 * mCopy in shuffled order, one batch per frame, and posts mStarterTask when done. onDestroy
 * removes both tasks so neither runs after the activity is gone.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalmevio.songfanatik.etc.Utils;

import java.util.Random;

public class PreloadActivity extends Activity {

    private Bitmap mOrig;
    private Bitmap mCopy;
    private ImageView mLogo;

    //**********************************************************************************************
    //LIFECYCLE
    //**********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain set to false, defaults are applied only if this was never done before, so
        // the user's changed settings are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);

        RelativeLayout root = new RelativeLayout(this);
        root.setGravity(Gravity.CENTER);
        setContentView(root);

        // Set up the background
        int colorOpaqueMain = getResources().getColor(R.color.main);
        ColorDrawable drwFirst = new ColorDrawable(colorOpaqueMain);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        final float width = dm.widthPixels;
        final float height = dm.heightPixels;
        // For example, 1080×1920 px gives a radius of 960, so the gradient reaches the top and
        // bottom edges from the center.
        final float radius = Math.max(height / 2.0f, width / 2.0f);

        // The colors are ARGB, going from fully transparent at the center to 50% black at the
        // radius, which darkens the edges.
        int[] colors = new int[]{0, 0x80000000};
        GradientDrawable drwSecond = new GradientDrawable(null, colors);
        drwSecond.setShape(GradientDrawable.RECTANGLE);
        drwSecond.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drwSecond.setGradientRadius(radius);

        Drawable[] layers = new Drawable[]{drwFirst, drwSecond};
        root.setBackgroundDrawable(new LayerDrawable(layers));


        //
        // Do our logo thing
        //
        mOrig = BitmapFactory.decodeResource(getResources(), R.drawable.sf_splash);
        // A blank ARGB_8888 bitmap with the logo's size; the column animation copies pixels into
        // it.
        mCopy = Bitmap.createBitmap(mOrig.getWidth(), mOrig.getHeight(), Bitmap.Config.ARGB_8888);
        mLogo = new ImageView(this);
        root.addView(mLogo);
        mLogo.setImageBitmap(mOrig);

        Utils.uiHandler.postDelayed(mStarterTask, 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.uiHandler.removeCallbacks(mAnimationTask);
        Utils.uiHandler.removeCallbacks(mStarterTask);
    }

    //**********************************************************************************************
    //'private' methods
    //**********************************************************************************************
    private Runnable mAnimationTask = new Runnable() {
        // Allocated on the first run: a buffer for one column of pixels and a shuffled list of
        // column indices.
        private int[] mPixelBuffer = null;
        private int[] mColumns = null;

        private int mRate;
        private int mStart;
        private int mEnd;

        @Override
        public void run() {
            if (mColumns == null) {
                mPixelBuffer = new int[mOrig.getHeight()];
                mColumns = new int[mOrig.getWidth()];
                for (int i = 0; i < mColumns.length; ++i) {
                    mColumns[i] = i;
                }

                // Shuffle the column order
                Random rng = new Random();
                // Fisher–Yates shuffle: each position i swaps with a random index from 0 to i, so
                // every column order is equally likely.
                for (int i = (mColumns.length - 1); i > 0; --i)
                {
                    int swapIndex = rng.nextInt(i + 1);
                    int temp = mColumns[i];
                    mColumns[i] = mColumns[swapIndex];
                    mColumns[swapIndex] = temp;
                }

                final float factor = PreloadActivity.this.getResources().getDisplayMetrics().density;
                // Columns copied per 50 ms frame scale with density: 6 at density 1 and 18 at
                // density 3.
                mRate = (int) (factor * 6);
                mStart = 0;
                mEnd = mRate;
            }

            // Clamping keeps the last batch inside the bitmap. With width 100 and rate 18, frames
            // copy columns 0–17, 18–35 and so on, and the sixth frame copies 90–99 and ends the
            // loop.
            final int startClamped = Math.min(mStart, mColumns.length - 1);
            final int endClamped = Math.min(mEnd, mColumns.length);

            for (int i = startClamped; i < endClamped; ++i) {
                // Copies one full-height column, one pixel wide with stride 1, from the original
                // to the copy.
                mOrig.getPixels(mPixelBuffer, 0, 1, mColumns[i], 0, 1, mOrig.getHeight());
                mCopy.setPixels(mPixelBuffer, 0, 1, mColumns[i], 0, 1, mOrig.getHeight());
            }
            mLogo.invalidate();

            if (endClamped < mColumns.length) {
                mStart = endClamped;
                mEnd += mRate;
                Utils.uiHandler.postDelayed(this, 50L);
            } else {
                // Give the user a split second to see the (almost) final image
                Utils.uiHandler.postDelayed(mStarterTask, 250L);
            }
        }
    };

    /**
     * Starts MainActivity and finishes the splash, so Back does not return to it.
     */
    private Runnable mStarterTask = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(PreloadActivity.this, MainActivity.class));
            PreloadActivity.this.finish();
        }
    };

}
