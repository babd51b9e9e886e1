package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.FuseBoxx;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Fragment that holds featured videos.
 */
public class MFFeaturedFragment extends BasePaginationVideoFragment implements View.OnClickListener {
	/**
	 * Creates a new {@link MFFeaturedFragment}.
	 */
	public MFFeaturedFragment() {}

	/*
	 * Fuse around.
	 */
	private long mTotalTime;
	private long mStartTime;
	
	/*
	 * Refresh data... for indefinite time.
	 */
	private long mLastRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fuse around...
		mTotalTime = 0;
		mStartTime = 0;
		
		FuseBoxx.registerLoadTabEvent(getTag());
		
		// Confirm that we haven't loaded yet.
		mLastRequest = 0;	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	    mStartTime = SystemClock.elapsedRealtime();
	    
		FuseBoxx.registerOpenTabEvent(getTag());
		
		final long interval = getIntervalMillis();
		
		// ...adjust as necessary.
		if (interval >= 0 && !isRequestInProgress()) {
			if (mLastRequest != 0) {
				final long diff = SystemClock.elapsedRealtime() - mLastRequest;
				if (diff >= interval) forceReload();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
        // This is the time since the last onStart. mTotalTime adds it up across every start/stop
        // cycle until onDestroy reports the total.
        final long diffTime = SystemClock.elapsedRealtime() - mStartTime; // Measure

        mTotalTime += diffTime;
        
		FuseBoxx.registerCloseTabEvent(getTag(), diffTime);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FuseBoxx.registerUnloadTabEvent(getTag(), mTotalTime);
	}
	
	/**
	 * @return The refresh interval in milliseconds, as read from the settings.
	 */
	private long getIntervalMillis() {
		// Determine preference value.
		final String key = "refresh_interval_featured";
		final String preferenceValue = SfSettings.getSettings(getActivity()).getString(key, "5");
		
		// Convert the parsed value from minutes to milliseconds.
		return Integer.valueOf(preferenceValue) * DateUtils.MINUTE_IN_MILLIS;
	}
	
	@Override
	public void onPageRequest(boolean firstRequest) {
		super.onPageRequest(firstRequest);
		
		// Remember when the first page was requested.
		if (firstRequest) mLastRequest = SystemClock.elapsedRealtime();
	}
	
	@Override
	protected ArrayAdapter<Video> onCreateDataAdapter(Activity activity, List<Video> videos) {
		return new FeaturedAdapter(activity, videos);
	}
	
	@Override
	public void onClick(View v) {
		forceReload();
	}
	
	private static class FeaturedAdapter extends VideoAdapter {
		/**
		 * Pool of genre stickers to be reused when adapting cards.
		 */
		private final Queue<TextView> mGenreStickers;
		
		public FeaturedAdapter(Context context, List<Video> videos) {
			super(context, R.layout.item_video2_featured, videos);
			mGenreStickers = new ArrayDeque<TextView>();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// Grab our video.
			Video item = getItem(position);
			
			// Grab our container.
			ViewGroup genreContainer = (ViewGroup)view.findViewById(R.id.genreContainer);
			
			// Pool genre stickers.
			for (int i = 0; i < genreContainer.getChildCount(); i++) {
				// Each recycled row's stickers go into the shared pool before the container is
				// emptied. removeAllViews then detaches them, which addView needs, because a view
				// may have only one parent.
				mGenreStickers.offer((TextView)genreContainer.getChildAt(i));
			}
			
			// Empty container.
			genreContainer.removeAllViews();
			
			// Load up genre stickers.
			for (String genre : item.getGenres()) {
				TextView genreSticker = mGenreStickers.poll(); // Reuse

				// Create if necessary.
				if (genreSticker == null)
					genreSticker = (TextView) LayoutInflater.from(getContext())
							.inflate(R.layout.item_genre_sticker, genreContainer, false);

				genreSticker.setText(genre);
				// Pooled stickers may be the hidden placeholder, so their text and visibility are
				// always reset.
				genreSticker.setVisibility(View.VISIBLE);
				
				// Push into container.
				genreContainer.addView(genreSticker);
			}
			
			// Load up a dummy to simulate placeholding.
			if (genreContainer.getChildCount() == 0) {
				TextView genreSticker = mGenreStickers.poll(); // Reuse

				// Create if necessary.
				if (genreSticker == null)
					genreSticker = (TextView) LayoutInflater.from(getContext())
							.inflate(R.layout.item_genre_sticker, genreContainer, false);

				genreSticker.setText("");
				// INVISIBLE rather than GONE keeps a row with no genres the same height as rows
				// that have genres.
				genreSticker.setVisibility(View.INVISIBLE);
				
				// Push into container.
				genreContainer.addView(genreSticker);
			}
			
			return view;
		}
	}
}
