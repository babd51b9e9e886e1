/*
 * Checks, inside a Robolectric activity, that ColorPickerDialog reports the colour its sliders
 * hold when the positive button is pressed. The first check uses the starting colour unchanged,
 * and the second runs after the green slider moves.
 */
package indigo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void confirmingHandsBackTheColourSetOnTheSliders() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Collects each colour the listener reports, in order. It is a final local so the
        // anonymous listener can add to it.
        final List<Integer> chosen = new ArrayList<Integer>();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, Color.rgb(10, 20, 30),
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        chosen.add(color);
                    }
                });
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click queued on the main looper, so the listener has been called
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(10, 20, 30), (int) chosen.get(0));

        dialog.show();
        // Reaches the green slider as the third child of the dialog's view, so this depends on the
        // child order the dialog builds.
        SeekBar green = (SeekBar) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(2);
        green.setProgress(200);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only green moves here, from 20 to 200, while red 10 and blue 30 stay as they were. The
        // second confirm lands at index 1.
        assertEquals(Color.rgb(10, 200, 30), (int) chosen.get(1));
    }

}
