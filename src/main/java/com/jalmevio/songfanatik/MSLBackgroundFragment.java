/*
 * Loads every image under the "tiles" asset folder on a background task, scales it to the screen
 * density, wraps it as a tiled drawable and shows it in a grid as soon as it is decoded. onAttach
 * makes the adapter and starts the task, which feeds the adapter through onProgressUpdate, so the
 * grid set up in onCreateView fills while decoding goes on. A tap on a cell hands its position to
 * the parent MainShareLyricsFragment as the chosen background, so positions follow the order in
 * which the folder listing returns names.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalmevio.songfanatik.etc.Utils;
import com.squareup.okhttp.internal.Util;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;

public class MSLBackgroundFragment extends Fragment implements AdapterView.OnItemClickListener {
	public MSLBackgroundFragment() {}

	private BackgroundAdapter mBackgroundAdapter;
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		mBackgroundAdapter = new BackgroundAdapter(activity);
		// Each task fills the adapter made with it, so one still running after onDetach fills no
		// later one.
		final BackgroundAdapter adapter = mBackgroundAdapter;
		
		AsyncTask<String, Drawable, Void> asyncTask = new AsyncTask<String, Drawable, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// With inDensity at the default and inTargetDensity at the display's dpi, the
					// decoder scales each tile; on a 320 dpi screen a 100 px tile decodes at 200
					// px.
					bmOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
					bmOptions.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
					
					// Run through all our backgrounds.
					for (String asset : params) {
						InputStream is = activity.getAssets().open("tiles/" + asset);
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
						Util.closeQuietly(is);
						
						// publishProgress hands each drawable to the main thread, where
						// onProgressUpdate adds it, so the adapter behind the grid is only changed
						// from that thread.
						publishProgress(Utils.makeTiledDrawable(activity.getResources(), bitmap));
					}
				} catch (IOException e) {
					throw new IOError(e);
				}
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Drawable... values) {
				adapter.add(values[0]);
			}
		};
		
		try {
			// Every name listed under "tiles" is passed as a param, so the grid order matches that
			// listing; an empty folder adds nothing.
			asyncTask.execute(activity.getAssets().list("tiles"));
		} catch (IOException e) {
			throw new IOError(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView rootView = (GridView)inflater.inflate(R.layout.share_lyrics_background, container, false);
        
        rootView.setAdapter(mBackgroundAdapter);
        rootView.setOnItemClickListener(this);
        
        // Check the second item if nothing is checked yet.
        if (rootView.getCheckedItemPosition() == GridView.INVALID_POSITION)
        	rootView.setItemChecked(MainShareLyricsFragment.DEFAULT_BACKGROUND, true);
        
        return rootView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Each attach builds a new adapter and starts a new task, so after a reattach the grid
		// shows only the latest set of tiles.
		mBackgroundAdapter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((MainShareLyricsFragment)getParentFragment()).setLyricBackground(position);
	}
	
	private static class BackgroundAdapter extends ArrayAdapter<Drawable> {
		public BackgroundAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is a recycled cell from this adapter, so the cast holds; item_background
			// is inflated only when there is none to reuse.
			ImageView imageView = (ImageView)convertView;
			
			if (convertView == null)
				imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.item_background, parent, false);

			imageView.setImageDrawable(getItem(position));
			
			return imageView;
		}
	}
}
