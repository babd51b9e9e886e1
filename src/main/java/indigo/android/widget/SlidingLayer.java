/*
 * Slides a frame layout sideways between its own place (translation 0) and one full width off to
 * the left or right, either by a translationX animation or at once. move sets mOpened before
 * anything moves and tells the listener the move has begun. moved then reports the end, either
 * when the animation finishes or immediately. onSizeChanged reapplies the offset for the new width
 * whenever no animation is running.
 */
package indigo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import indigo.android.R;

/**
 * A layer that slides in from the side it sticks to (attribute stickTo, right unless set) and
 * slides out again. It starts closed.
 */
public class SlidingLayer extends FrameLayout {

    private static final int STICK_TO_LEFT = 1;

    private final boolean mLeft;
    private boolean mOpened;
    private Animator mAnimator;
    private OnInteractListener mListener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingLayer);
        // Any stickTo value other than STICK_TO_LEFT, including the default 0, sticks the layer to
        // the right.
        mLeft = array.getInt(R.styleable.SlidingLayer_stickTo, 0) == STICK_TO_LEFT;
        array.recycle();
    }

    public void setOnInteractListener(OnInteractListener listener) {
        mListener = listener;
    }

    /**
     * @return Whether the layer is open or opening.
     */
    public boolean isOpened() {
        return mOpened;
    }

    public void openLayer(boolean smooth) {
        move(true, smooth);
    }

    public void closeLayer(boolean smooth) {
        move(false, smooth);
    }

    private float offset(boolean opened) {
        // Closed means shifted by a full width. A 300-pixel-wide layer closed to the left sits at
        // -300, and one closed to the right sits at +300.
        return opened ? 0 : (mLeft ? -getWidth() : getWidth());
    }

    private void move(final boolean open, boolean smooth) {
        // Asking for the current state does nothing, so a second openLayer while opening neither
        // restarts the animation nor fires callbacks.
        if (open == mOpened) {
            return;
        }
        // A move still running is dropped without its end callback.
        if (mAnimator != null) {
            // The listeners are removed before cancel because cancelling an animator calls
            // onAnimationEnd, which would report the dropped move as finished.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        mOpened = open;
        if (mListener != null) {
            if (open) {
                mListener.onOpen(this);
            } else {
                mListener.onClose(this);
            }
        }
        if (smooth) {
            // ofFloat with one value animates from the current translationX, so a reversed move
            // continues from wherever the cancelled one stopped.
            mAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, offset(open));
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimator = null;
                    moved(open);
                }
            });
            mAnimator.start();
        } else {
            setTranslationX(offset(open));
            moved(open);
        }
    }

    private void moved(boolean open) {
        if (mListener != null) {
            if (open) {
                mListener.onOpened(this);
            } else {
                mListener.onClosed(this);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAnimator == null) {
            // Before the first layout the width is 0, so a closed layer sits at offset 0. This
            // call moves it off screen once the real width is known.
            setTranslationX(offset(mOpened));
        }
    }

    public interface OnInteractListener {

        /** The layer starts opening. */
        public void onOpen(SlidingLayer layer);

        /** The layer is open. */
        public void onOpened(SlidingLayer layer);

        /** The layer starts closing. */
        public void onClose(SlidingLayer layer);

        /** The layer is closed. */
        public void onClosed(SlidingLayer layer);

    }

}
