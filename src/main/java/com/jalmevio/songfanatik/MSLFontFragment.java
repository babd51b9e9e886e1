/*
 * Lets the user style shared lyrics by choosing a font face, text size, bold, italic and
 * underline, and a text colour, and forwards each choice straight to the enclosing
 * MainShareLyricsFragment. The parent fragment is assumed to be of that type, since every callback
 * casts getParentFragment to it. The font adapter is created in onAttach and dropped in onDetach,
 * so the view can only be built while the fragment is attached. Colour is chosen in a child dialog
 * fragment that opens on the current colour and reports back through onColorSelected. The extras
 * section is shown or hidden from settings on each start.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalmevio.songfanatik.model.MyFont;

import indigo.android.widget.ColorPickerDialog;

public class MSLFontFragment extends Fragment
    implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
    CompoundButton.OnCheckedChangeListener, View.OnClickListener, ColorPickerDialog.OnColorSelectedListener
{
    private FontAdapter mFontAdapter;
    private int mFontColor = Color.BLACK;

    // Views
    private View mFontColorIndicator;

    /**
     * Builds the adapter here, before onCreateView sets it on the spinner, with one row per MyFont
     * value.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFontAdapter = new FontAdapter(activity, MyFont.values());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_lyrics_font, container, false);

        // Text size is sent to the parent only when the user lets go of the thumb in
        // onStopTrackingTouch, not on every step of a drag.
        View seekBar = root.findViewById(R.id.fontResizer);
        ((SeekBar)seekBar).setOnSeekBarChangeListener(this);

        View fontSpinner = root.findViewById(R.id.fontSelector);
        ((Spinner)fontSpinner).setAdapter(mFontAdapter);
        ((Spinner)fontSpinner).setOnItemSelectedListener(this);

        // The colour button shares the fragment's single click listener, and onClick filters by
        // view id.
        root.findViewById(R.id.fontColorButton).setOnClickListener(this);

        mFontColorIndicator = root.findViewById(R.id.fontColorIndicator);
        // The indicator shows the colour held in mFontColor, which starts as black. A view rebuilt
        // for the same fragment instance therefore keeps the colour picked earlier.
        mFontColorIndicator.setBackgroundColor(mFontColor);

        return root;
    }

    /**
     * The toggle listeners are registered after the framework has restored the toggles' checked
     * states. Restored states are therefore not reported to the parent as new user changes.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        ((ToggleButton)getView().findViewById(R.id.boldToggle))
            .setOnCheckedChangeListener(this);
        ((ToggleButton)getView().findViewById(R.id.italicToggle))
            .setOnCheckedChangeListener(this);
        ((ToggleButton)getView().findViewById(R.id.underlineToggle))
            .setOnCheckedChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is checked again on every start, so a settings change made elsewhere shows up when
        // the user comes back.
        if (SfSettings.showFontExtras(getActivity())) {
            getView().findViewById(R.id.fontExtrasHeader).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fontExtrasBody).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.fontExtrasHeader).setVisibility(View.GONE);
            getView().findViewById(R.id.fontExtrasBody).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFontAdapter = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
        // The item is a MyFont because the spinner's adapter is the FontAdapter set in
        // onCreateView.
        MyFont font = (MyFont)adapter.getItemAtPosition(pos);
        Typeface tf = font.getTypeface(getActivity().getAssets());

        MainShareLyricsFragment parentFrag = (MainShareLyricsFragment)getParentFragment();
        parentFrag.setLyricTypeface(tf);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
        // Do nothing
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MainShareLyricsFragment parentFrag = (MainShareLyricsFragment)getParentFragment();
        // Progress is an offset above the parent's minimum size, so progress 0 gives MIN_TEXT_SIZE
        // and progress 10 gives MIN_TEXT_SIZE + 10.
        parentFrag.setLyricTextSize(seekBar.getProgress()+MainShareLyricsFragment.MIN_TEXT_SIZE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainShareLyricsFragment parentFrag = (MainShareLyricsFragment)getParentFragment();
        // All three toggles share this listener, so the view id selects the style to change. Any
        // other id is ignored.
        if (buttonView.getId() == R.id.boldToggle)
            parentFrag.setLyricTextBold(isChecked);
        else if (buttonView.getId() == R.id.italicToggle)
            parentFrag.setLyricTextItalic(isChecked);
        else if (buttonView.getId() == R.id.underlineToggle)
            parentFrag.setLyricTextUnderline(isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fontColorButton) {
            // Passes the current colour so the picker opens on it. The key must match the one
            // ColorPickerFragment reads.
            Bundle args = new Bundle(1);
            args.putInt("com.jalmevio.songfanatik.IntExtra", mFontColor);
            DialogFragment frag = new ColorPickerFragment();
            frag.setArguments(args);
            // The child fragment manager makes this fragment the dialog's parent fragment, and
            // ColorPickerFragment relies on that to find its colour listener.
            frag.show(getChildFragmentManager(), "Dialog");
        }
    }

    /**
     * Keeps the colour so that the indicator and the next picker both start from it, then applies
     * it to the lyrics through the parent.
     */
    @Override public void onColorSelected(int color) {
        mFontColor = color;
        mFontColorIndicator.setBackgroundColor(color);

        MainShareLyricsFragment parentFrag = (MainShareLyricsFragment)getParentFragment();
        parentFrag.setLyricTextColor(color);
    }

    /**
     * Reads the starting colour from its arguments, falling back to black if the key is absent. It
     * passes the parent MSLFontFragment to the dialog as the listener for the chosen colour.
     */
    public static class ColorPickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int color = getArguments().getInt("com.jalmevio.songfanatik.IntExtra", Color.BLACK);
            return new ColorPickerDialog(getActivity(), color, (MSLFontFragment)getParentFragment());
        }
    }

    /**
     * The layout resource passed to super is 0 because both view methods inflate their own
     * platform layouts.
     */
    private static class FontAdapter extends ArrayAdapter<MyFont> {

        public FontAdapter(Context context, MyFont[] objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view already carries its gravity and styling from when it was first
            // inflated, so only a fresh view is set up.
            TextView v = (TextView)convertView;
            if (v == null) {
                v = (TextView)LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_spinner_item,
                        parent, false);
                v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

            MyFont font = getItem(position);
            v.setText(font.getDisplayName());
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView)convertView;
            if (v == null) {
                v = (TextView)LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_spinner_dropdown_item,
                        parent, false);
                v.setBackgroundResource(R.drawable.selector_bg_item);
                v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                v.setTextColor(getContext().getResources().getColorStateList(R.color.selector_text));
            }

            MyFont font = getItem(position);
            v.setText(font.getDisplayName());
            // Dropdown rows preview each font in its own typeface. The closed spinner row from
            // getView shows only the name, in the default face.
            v.setTypeface(font.getTypeface(getContext().getAssets()));
            return v;
        }

    }
}
