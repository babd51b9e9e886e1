/*
 * Checks under Robolectric that GenreAdapter shows a genre parsed from JSON by its label text,
 * both in the closed spinner view and in the drop-down row.
 */
package com.jalmevio.songfanatik.etc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalmevio.songfanatik.model.Genre;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenreAdapterTest {

	@Test
	public void showsEachGenreByItsLabel() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		GenreAdapter adapter = new GenreAdapter(activity);
		adapter.add(new Genre(new JSONObject("{\"genre_id\":\"7\",\"label\":\"Acoustic\"}")));
		FrameLayout parent = new FrameLayout(activity);

		// A null convert view makes the adapter build a fresh row; the cast to TextView holds only
		// while each row is a bare TextView.
		assertEquals("Acoustic", ((TextView) adapter.getView(0, null, parent)).getText().toString());
		assertEquals("Acoustic", ((TextView) adapter.getDropDownView(0, null, parent)).getText().toString());
	}

}
