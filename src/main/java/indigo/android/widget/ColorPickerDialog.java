/*
 * Shows an alert dialog with a colour swatch above three 0–255 sliders for red, green and blue,
 * each seeded from the matching channel of the initial colour. Every slider change repaints the
 * swatch from the sliders' current values. The OK button passes that same colour to the listener,
 * and Cancel only dismisses the dialog.
 */
package indigo.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog that picks an opaque colour with a red, a green and a blue slider over a swatch of the
 * colour, and hands it to its listener when confirmed.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener,
        DialogInterface.OnClickListener {

    private final OnColorSelectedListener mListener;
    private final View mSwatch;
    private final SeekBar[] mBars = new SeekBar[3];

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        mListener = listener;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mSwatch = new View(context);
        // The swatch is 48 density-independent pixels high; at density 2.0, for example, it is 96
        // pixels.
        layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density));
        // The alpha of initialColor is dropped; only these three channels seed the sliders.
        int[] values = { Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor) };
        for (int i = 0; i < mBars.length; i++) {
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setProgress(values[i]);
            mBars[i].setOnSeekBarChangeListener(this);
            layout.addView(mBars[i]);
        }
        // This call is needed because each setProgress above runs before that slider's listener is
        // set, so no change callback has painted the swatch yet.
        mSwatch.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private int getColor() {
        // Color.rgb always gives an opaque colour; progresses of 255, 128 and 0 give 0xFFFF8000.
        return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mSwatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is wired to this listener, so this runs only on OK.
        mListener.onColorSelected(getColor());
    }

    public interface OnColorSelectedListener {

        /**
         * A colour was chosen.
         * @param color The chosen colour.
         */
        public void onColorSelected(int color);

    }

}
