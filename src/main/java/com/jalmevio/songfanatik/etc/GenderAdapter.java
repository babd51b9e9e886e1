/*
 * Spinner adapter over the Gender array it is given; the closed view and each drop-down row use
 * the platform's simple spinner layouts, and the text ArrayAdapter fills in is replaced with the
 * item's getLabel().
 */
package com.jalmevio.songfanatik.etc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmevio.songfanatik.model.Gender;

/**
 * Shows each gender by its label, in a spinner.
 */
public class GenderAdapter extends ArrayAdapter<Gender> {
	public GenderAdapter(Context context, Gender[] genders) {
		super(context, android.R.layout.simple_spinner_item, genders);
		// Without this the drop-down rows would reuse the closed-spinner layout.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getLabel());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).getLabel());
		return view;
	}
}
