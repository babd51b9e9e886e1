package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.GenreAdapter;
import com.jalmevio.songfanatik.etc.UpscalingNetworkImageView;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Genre;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonArrayRequest;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.FuseBoxx;

import indigo.android.widget.GridViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Fragment that holds new videos, with trending videos shown above them.
 */
public class MFNewFragment extends BasePaginationVideoFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Creates a new {@link MFNewFragment}.
	 */
	public MFNewFragment() {
	}

	/*
	 * Fuse around
	 */
	private long mTotalTime;
	private long mStartTime;
	
	/**
	 * Refresh data... for indefinite time.
	 */
	private long mLastRequest;
	
	/**
	 * Genre adapter.
	 */
	private GenreAdapter mGenreAdapter;
	
	/**
	 * The request for fetching available genres.
	 */
	private ApiJsonArrayRequest mRequest;
	
	/*
	 * Genre selector.
	 */
	
	private Spinner mGenreSelector;
	
	/**
	 * Genre that was last selected by the user from the selector.
	 */
	private int mLastSelectedGenre;
	
	/*
	 * Trending video retrieval 'feature'.
	 */
	
    /**
     * Listener for the trending video threads.
     */
    private BasePaginationThread.Listener<Video> mTrendingListener = new BasePaginationThread.Listener<Video>() {
		@Override
		public void onPageRequest(boolean firstRequest) {		
			mTrendingInProgress = true;
			
			// Reset trending videos.
			if (mTrendingContainer != null) {
				mTrendingContainer.removeAllViews();
				
				// Show progress indicator.
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				inflater.inflate(R.layout.net_indicator_only, mTrendingContainer, true);
			}
			
			// Destroy any existing data.
			mTrendingVideos = null;
			mTrendingException = null;
		}
		
		@Override
		public void onPageResponse(boolean firstRequest, List<Video> videos,
				Exception exception) {
			mTrendingInProgress = false;
			// The strip holds one page: end the thread so that the next load starts a new one.
			mTrendingRequest.cancel();
			
			if (videos != null) {
				mTrendingVideos = videos;
				successTrendingVideos();
			} else {
				mTrendingException = exception;
				errorTrendingVideos();
			}
		}	
    };
    
    /**
     * Thread fetching trending videos, as started on creation or by pulling to refresh.
     */
    private BasePaginationVideoFragment.VideoPaginationThread mTrendingRequest;
    
    /**
	 * Trending video container, as inflated when the view was first created.
	 */
	private ViewGroup mTrendingContainer;
    
	/**
	 * A representation of the videos retrieved from {@link #mTrendingRequest}.
	 */
	private List<Video> mTrendingVideos;
	
	/**
	 * The last exception experienced by the trending thread.
	 */
	private Exception mTrendingException;
	
	/**
	 * {@code true} if we think a request for trending videos is in progress.
	 */
	private boolean mTrendingInProgress;
	
	/**
	 * Workaround as {@link HorizontalScrollView} doesn't save its scroll position.
	 */
	private int mTrendingScrollX;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// Fuse around....
		mTotalTime = 0;
		mStartTime = 0;
		
		FuseBoxx.registerLoadTabEvent(getTag());
		
		mLastRequest = 0;
		
		// Load trending videos.
		loadTrendingVideos();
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
		
		// Grab genres so that we can have our dropdown.
		// The request is cancelled in onStop if it hasn't been answered yet.
		if (mRequest == null || !mRequest.hasHadResponseDelivered()) {
			mRequest = new ApiJsonArrayRequest("http://api.service.example/apiv1.4/app_genre/fetch_genres", null);
			mRequest.setListener(new ApiJsonArrayRequest.Listener() {
				@Override
				public void onResponse(ApiJsonArrayRequest request, JSONArray array) {
					List<Genre> genres = new ArrayList<Genre>(array.length());
					// optJSONObject yields null for an entry that is not a JSON object, and that
					// null is passed on to Genre.
					for (int i = 0; i < array.length(); i++)
						genres.add(new Genre(array.optJSONObject(i)));
					
					mGenreAdapter.addAll(genres);
				}

				@Override
				public void onErrorResponse(ApiJsonArrayRequest request, VolleyError error) {}
			});
			
			SfApplication.queue(mRequest);
		}
		
		// Reload trending videos
		if (!mTrendingInProgress && mTrendingVideos != null) {
			successTrendingVideos();
			// The scroll is restored after layout, because scrolling before the children are
			// measured has no effect. The view may be destroyed before this runs, hence the null
			// check.
			mTrendingContainer.post(new Runnable() {
				@Override
				public void run() {
					if (mTrendingContainer != null)
						((HorizontalScrollView)mTrendingContainer.getParent()).scrollTo(mTrendingScrollX, 0);
				}
			});
		}
	}
	
	@Override
	public void onStop() {	
		super.onStop();
		
        final long diffTime = SystemClock.elapsedRealtime() - mStartTime; // Measure

        mTotalTime += diffTime;
        
		FuseBoxx.registerCloseTabEvent(getTag(), diffTime);
		
		// Nuke as the user is leaving.
		if (mRequest != null && !mRequest.hasHadResponseDelivered()) {
			mRequest.cancel();
			mRequest = null;
		}
		
		// Workaround.
		mTrendingScrollX = ((HorizontalScrollView)mTrendingContainer.getParent()).getScrollX();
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
		final String key = "refresh_interval_new";
		final String preferenceValue = SfSettings.getSettings(getActivity()).getString(key, "5");
		
		// Convert the parsed value from minutes to milliseconds.
		return Integer.valueOf(preferenceValue) * DateUtils.MINUTE_IN_MILLIS;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mGenreAdapter = new GenreAdapter(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		mGenreAdapter = null;
	}
	
	@Override
	protected ArrayAdapter<Video> onCreateDataAdapter(Activity activity, List<Video> videos) {
		return new NewAdapter(activity, videos);
	}

	@Override
	protected BasePaginationThread<Video> onNewRequest() {
		return new BasePaginationVideoFragment.VideoPaginationThread("http://api.service.example/apiv1.4/public_video/fetch_videos?is_android=1&video_status=0");
	}
	
	@Override
	protected void onNewRequestParams(Map<String, Object> params) {
		super.onNewRequestParams(params);
		
		Genre genre = (Genre)mGenreSelector.getSelectedItem();
		// With no selection, no genre_id is sent.
		if (genre != null) params.put("genre_id", genre.getGenreID());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Grab view.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Head over to our mr. grid view.
		GridViewEx videoGrid = (GridViewEx)view.findViewById(android.R.id.list);
		
		// Inflate the ol' trending video container.
		View trendingStub = inflater.inflate(R.layout.stub_box_trending, videoGrid, false);
		videoGrid.addHeaderView(trendingStub);
		
		// ...new one, too...
		View newStub = inflater.inflate(R.layout.stub_box_new, videoGrid, false);
		videoGrid.addHeaderView(newStub);
		
		// Grab trending video container.
		mTrendingContainer = (ViewGroup)trendingStub.findViewById(R.id.trendingContainer);
		
		// Repopulate container if the trending request is still in progress.
		if (mTrendingInProgress) {
			inflater.inflate(R.layout.net_indicator_only, mTrendingContainer, true);
		} else if (mTrendingVideos == null && mTrendingException != null) {
			// Show the last error.
			errorTrendingVideos();
		}
		
		// Grab genre selector.
		mGenreSelector = (Spinner)newStub.findViewById(R.id.genreSelector);
		
		// Attach our genre adapter.
		mGenreSelector.setAdapter(mGenreAdapter);
		
		// Reload when the genre selection changes.
		mGenreSelector.setOnItemSelectedListener(this);
		
		// Use last selected.
		mGenreSelector.setSelection(mLastSelectedGenre);
		
		// Update controls.
		updateControls();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mTrendingContainer = null;
		mGenreSelector = null;
	}
	
	/**
	 * Updates relevant controls that are depending on whether a request is currently in progress.
	 */
	private void updateControls() {
		// The genre can't be changed while a page request is running.
		if (mGenreSelector != null) mGenreSelector.setEnabled(!isRequestInProgress());
	}
	
	/**
	 * Handles any successful responses returned from {@link #mTrendingRequest}.
	 */
	private void successTrendingVideos() {
		if (mTrendingContainer != null) {
			mTrendingContainer.removeAllViews();
			
			// Prep inflater.
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			// Inflate our video views.
			for (Video video : mTrendingVideos) {
				View item = inflater.inflate(R.layout.item_video2_trending, mTrendingContainer, false);
		        UpscalingNetworkImageView ytThumb = (UpscalingNetworkImageView) item.findViewById(R.id.ytThumb);
		        ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
		        ytThumb.setErrorImageResId(R.drawable.yt_error);
		        // Display the thumbnail.
		        SfApplication.setImageUrl(ytThumb, video.getThumbUrl());
		          
		        ((TextView)item.findViewById(R.id.tTitle)).setText(video.getTitle());
		        ((TextView)item.findViewById(R.id.tArtist)).setText(video.getArtistName());
		        ((TextView)item.findViewById(R.id.tVoteCount)).setText(Utils.formatCount(video.getNumVotes()));
		        ((TextView)item.findViewById(R.id.tAwardCount)).setText(Utils.formatCount(video.getNumAwards()));
		        ((TextView)item.findViewById(R.id.tViewCount)).setText(Utils.formatCount(video.getNumVisits()));
		        
		        // onClick reads this tag back as a Video. Only trending items get this listener.
		        item.setTag(video);
		        item.setOnClickListener(this);
		        
		        mTrendingContainer.addView(item);
			}
		}
	}
	
	/**
	 * Handles any error responses returned from {@link #mTrendingRequest}.
	 */
	private void errorTrendingVideos() {
		if (mTrendingContainer != null) {
			mTrendingContainer.removeAllViews();
			
			TextView tv = new TextView(getActivity());
			tv.setText(Utils.getMessage(mTrendingException, getResources()));
			mTrendingContainer.addView(tv);
		}
	}
	
	@Override
	public void onPageRequest(boolean firstRequest) {
		super.onPageRequest(firstRequest);
		
		updateControls();
		
		// Remember when the first page was requested.
		if (firstRequest) mLastRequest = SystemClock.elapsedRealtime();
	}
	
	@Override
	public void onPageResponse(boolean firstRequest, List<Video> videos,
			Exception exception) {
		super.onPageResponse(firstRequest, videos, exception);
		
		updateControls();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Reload if the genre changed.
		if (mLastSelectedGenre != position) {
			mLastSelectedGenre = position;
			
			forceReload();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onClick(View v) {
		Video video = (Video)v.getTag();
		
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.Video", video);
        
        Utils.startActivityFromOrigin(getActivity(), intent, v);
	}
	
	@Override
	protected int onCalculateNumColumns(int availableWidth) {
		// A fixed 2 columns unless column calculation is enabled. NewAdapter hides the counts in
		// the same case.
		return SfSettings.calculateColumns(getActivity()) ? super.onCalculateNumColumns(availableWidth) : 2;
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		
		// Reload trending videos as well.
		loadTrendingVideos();
	}
	
	/**
	 * Starts loading trending videos asynchronously, if necessary. If a thread is currently alive,
	 * then this returns immediately. 
	 */
	private void loadTrendingVideos() {
		// No need to reload.
		if (mTrendingRequest != null && mTrendingRequest.isAlive()) return;
		
		// The same endpoint as the main list, but with video_status=2 instead of 0.
		mTrendingRequest = new BasePaginationVideoFragment.VideoPaginationThread("http://api.service.example/apiv1.4/public_video/fetch_videos?is_android=1&video_status=2");
		mTrendingRequest.setListener(mTrendingListener);
		mTrendingRequest.start();
	}
	
	private static class NewAdapter extends VideoAdapter {
		public NewAdapter(Context context, List<Video> videos) {
			super(context, videos);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// If there's no room, nuke the vote counts.
			if (!SfSettings.calculateColumns(getContext())) {
		        view.findViewById(R.id.tVoteCount).setVisibility(View.GONE);
		        view.findViewById(R.id.tAwardCount).setVisibility(View.GONE);
		        view.findViewById(R.id.tViewCount).setVisibility(View.GONE);
			}
			
			return view;
		}
	}
}
