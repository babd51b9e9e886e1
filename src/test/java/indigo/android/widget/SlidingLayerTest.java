/*
 * Drives a SlidingLayer that fills an activity and logs each listener callback together with the
 * layer's state at that moment. Closed, the layer sits shifted right by its own width. An animated
 * open reports its start at once and its end once two seconds of main looper time have run. A move
 * reversed midway reports no end of its own.
 */
package indigo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingLayerTest {

    /**
     * Callback log in call order: start callbacks record isOpened, and end callbacks record
     * translationX.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private SlidingLayer mLayer;
    private float mWidth;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        mLayer = new SlidingLayer(activity, null);
        mLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen(SlidingLayer layer) {
                mCalls.add("open " + layer.isOpened());
            }

            @Override
            public void onOpened(SlidingLayer layer) {
                mCalls.add("opened " + layer.getTranslationX());
            }

            @Override
            public void onClose(SlidingLayer layer) {
                mCalls.add("close " + layer.isOpened());
            }

            @Override
            public void onClosed(SlidingLayer layer) {
                mCalls.add("closed " + layer.getTranslationX());
            }
        });
        activity.setContentView(mLayer);
        shadowOf(Looper.getMainLooper()).idle();
        // Width after the first layout pass; a closed layer is translated right by this amount.
        mWidth = mLayer.getWidth();
    }

    @Test
    public void callbacksComeWhenTheMoveStartsAndEnds() {
        assertFalse(mLayer.isOpened());
        assertTrue(mWidth > 0);
        assertEquals(mWidth, mLayer.getTranslationX(), 0f);

        mLayer.openLayer(true);
        assertTrue(mLayer.isOpened());
        assertEquals("[open true]", mCalls.toString());
        // Advances the main looper's clock by two seconds, so the open animation completes and
        // reports opened at translation 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[open true, opened 0.0]", mCalls.toString());

        // Opening an already open layer logs nothing. Closing without animation then logs start
        // and end together, ending at full width.
        mLayer.openLayer(true);
        mLayer.closeLayer(false);
        assertFalse(mLayer.isOpened());
        assertEquals("[open true, opened 0.0, close false, closed " + mWidth + "]", mCalls.toString());
    }

    @Test
    public void aMoveTurnedBackEndsOnlyOnce() {
        mLayer.openLayer(true);
        // This close starts before the open's animation ends, so opened is never logged. Only the
        // close's end arrives, and the layer rests at full width.
        mLayer.closeLayer(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[open true, close false, closed " + mWidth + "]", mCalls.toString());
        assertEquals(mWidth, mLayer.getTranslationX(), 0f);
    }

}
