/*
 * Spinner adapter that starts with no genres; items added later show their getLabel() in both the
 * closed view and the drop-down rows, over the platform's simple spinner layouts.
 */
package com.jalmevio.songfanatik.etc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmevio.songfanatik.model.Genre;

/**
 * Shows each genre by its label, in a spinner.
 */
public class GenreAdapter extends ArrayAdapter<Genre> {
	public GenreAdapter(Context context) {
		// No item list is passed, so the spinner shows nothing until the caller adds genres.
		super(context, android.R.layout.simple_spinner_item);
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
