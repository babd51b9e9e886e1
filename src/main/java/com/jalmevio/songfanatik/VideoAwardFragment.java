/*
 * Shows the awards a video has received and lets a signed-in user switch to an edit mode to give,
 * remove or move their own awards. View mode is filled by fetchAwards and setupAwardsInViewMode,
 * and edit mode by fetchUserData and setupAwardsInEditMode; the award and done buttons swap
 * visibility to move between them. Each network call stores its request in mRetryRequest, shows a
 * shared overlay, and on error shows a message with optional retry and cancel actions. A nested
 * dialog asks whether to move an award already given to another video, then calls back into the
 * parent's award method.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Award;
import com.jalmevio.songfanatik.model.AwardStat;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoAwardFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read from the host activity's intent; every request sends its video ID, so the activity must
	 * supply this extra.
	 */
	private Video mVideo;
	private TextView mAwardButton;
	private ViewGroup mAwardList;
	private View mDoneButton;
	private View mNetworkOverlay, mProgress, mActionContainer;
	private TextView mMessageView;
	/**
	 * Latest queued request, kept so retry can queue a copy of it and onDestroyView can cancel it.
	 */
	private ApiJsonObjectRequest mRetryRequest;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// onAttach runs before onCreateView and onViewStateRestored, so this is set before
		// fetchAwards first needs it.
		mVideo = activity.getIntent().getParcelableExtra(
				"com.jalmevio.songfanatik.Video");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState)
	{
		View v = inflater.inflate(R.layout.video_award, container, false);
		mAwardButton = (TextView)v.findViewById(R.id.awardButton);
		mAwardButton.setOnClickListener(this);
		mDoneButton = v.findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(this);
		mAwardList = (ViewGroup)v.findViewById(R.id.awardList);
		// The guide button has no field; onClick recognises it by its id.
		v.findViewById(R.id.guideButton).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedState)
	{
		super.onViewStateRestored(savedState);
		// Loading on each view restore means a recreated view, for example after rotation, always
		// starts in view mode and edit mode is not kept.
		fetchAwards();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Cancels the pending request along with the view it would update, and clearing the field
		// leaves retry nothing stale to copy.
		if(mRetryRequest != null)
		{
			mRetryRequest.cancel();
			mRetryRequest = null;
		}
		// The overlay belongs to the view that goes, so the next view gets its own.
		mNetworkOverlay = null;
	}
	
	/**
	 * The overlay is inflated once per view and added on top of the root view, which must be a
	 * ViewGroup. Later calls only reset it to the spinner state.
	 */
	private void showNetworkOverlay()
	{
		if(mNetworkOverlay == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// The root is passed only so layout params resolve, with attachToRoot false; the
			// overlay is added below as the root's last child so it sits above the content.
			mNetworkOverlay = inflater.inflate(R.layout.net_indicator_w_btn,
					(ViewGroup)getView(), false);
			mProgress = mNetworkOverlay.findViewById(android.R.id.progress);
			mMessageView = (TextView)mNetworkOverlay.findViewById(android.R.id.message);
			mActionContainer = mNetworkOverlay.findViewById(R.id.actionContainer);
			TextView t = (TextView)mActionContainer.findViewById(R.id.retryButton);
			t.setOnClickListener(this);
			t = (TextView)mActionContainer.findViewById(R.id.cancelButton);
			t.setOnClickListener(this);
			((ViewGroup)getView()).addView(mNetworkOverlay);
		}
		
		// A reused overlay is reset here, since an earlier error may have left the message and
		// buttons showing.
		mNetworkOverlay.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		mMessageView.setVisibility(View.GONE);
		mActionContainer.setVisibility(View.GONE);
	}
	
	private void hideNetworkOverlay()
	{
		mNetworkOverlay.setVisibility(View.GONE);
	}
	
	/**
	 * Relies on showNetworkOverlay having run first to set mProgress, mMessageView and
	 * mActionContainer; each request path calls it before queueing.
	 */
	private void showError(VolleyError error)
	{
		mProgress.setVisibility(View.GONE);
		mMessageView.setText(Utils.getMessage(error, getResources()));
		mMessageView.setVisibility(View.VISIBLE);
		// Without recoverable actions the message stays up with no button, and the overlay keeps
		// covering the content.
		if(Utils.isUserRecoverable(error))
			mActionContainer.setVisibility(View.VISIBLE);
		else
			mActionContainer.setVisibility(View.GONE);
	}
	
	private void fetchAwards()
	{
		// Capacity 2 matches the two parameters put below.
		Map<String, String> params = new ArrayMap<String, String>(2);
		params.put("video_id", mVideo.getVideoID());
		params.put("part", "awards");
		
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(
				"https://api.musicvideo.example/apiv1.4/public_video/retrieve_video_p", params);
		request.setListener(new ApiJsonObjectRequest.Listener() {
			
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject json)
			{
				JSONArray awards = json.optJSONArray("awards");
				setupAwardsInViewMode(awards);
				
				// The overlay is hidden only after the list is rebuilt, so the list is never seen
				// half filled.
				hideNetworkOverlay();
			}
			
			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
			{
				showError(error);
			}
		});
		
		// Stored before queueing so a retry after this request fails copies this exact request.
		mRetryRequest = request;
		showNetworkOverlay();
		
		SfApplication.queue(request);
	}
	
	private void setupAwardsInViewMode(JSONArray awards)
	{
		mAwardList.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for(int i = 0; i < awards.length(); ++i)
		{
			// Final so the click listener below can capture it.
			final AwardStat statItem = new AwardStat(awards.optJSONObject(i));

			// Awards with no count are skipped; counts of 3, 0 and 1 give two items.
			if(statItem.getCount() <= 0)
				continue;
			
			View award = inflater.inflate(R.layout.item_award2, mAwardList,
					false);
			// Only user-awardable awards open the list of users who gave them; the others show
			// their count but do not respond to clicks.
			if(statItem.getAward().isUserAwardable())
			{
				award.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), ListVideoAwardersActivity.class);
						intent.putExtra("com.jalmevio.songfanatik.Video", mVideo);
						intent.putExtra("com.jalmevio.songfanatik.Award", statItem.getAward());
						Utils.startActivityFromOrigin(getActivity(), intent, v);
					}
				});
			}
			Drawable award_bg = statItem.getAward().getColorDrawable(getResources());
			((ImageView)award.findViewById(android.R.id.icon)).setImageDrawable(award_bg);
			((TextView)award.findViewById(android.R.id.text1)).setText(Long.toString(statItem.getCount()));
			mAwardList.addView(award);
		}
		
		mAwardButton.setVisibility(View.VISIBLE);
		mDoneButton.setVisibility(View.GONE);
		
		// The list is empty when the array is empty or every count is zero or less.
		if(mAwardList.getChildCount() == 0)
		{
			// With prettify on, an empty note is shown and the award button stays; otherwise the
			// other empty view hides the button and takes its role, since onClick treats a view
			// with id awardEmpty like the award button.
			if(SfSettings.prettify(getActivity())) {
				TextView tv = (TextView)inflater.inflate(R.layout.video_award_empty_pretty, mAwardList,
						false);
				mAwardList.addView(tv);
			}
			else {
				TextView tv = (TextView)inflater.inflate(R.layout.video_award_empty_ugly, mAwardList,
						false);
				mAwardList.addView(tv);
				mAwardButton.setVisibility(View.GONE);
				tv.setOnClickListener(this);
			}
		}
	}
	
	private void fetchUserData()
	{
		Map<String, String> params = new ArrayMap<String, String>(2);
		params.put("video_id", mVideo.getVideoID());
		// Edit mode is reached only through onClick after the session check, so a user ID is
		// present here.
		params.put("user_id", SfSession.getSession().userID);
		
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(
				"https://api.musicvideo.example/apiv1.4/public_video/retrieve_video_awards", params);
		request.setListener(new ApiJsonObjectRequest.Listener() {
			
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject json)
			{
				JSONArray awards = json.optJSONArray("awards");
				setupAwardsInEditMode(awards);
				
				hideNetworkOverlay();
			}
			
			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
			{
				showError(error);
			}
		});
		
		mRetryRequest = request;
		showNetworkOverlay();
		
		SfApplication.queue(request);
	}
	
	private void setupAwardsInEditMode(JSONArray awards)
	{
		mAwardList.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		JSONObject award_json;
		for(int i = 0; i < awards.length(); ++i)
		{
			award_json = awards.optJSONObject(i);
			final AwardStat statItem = new AwardStat(award_json);
			
			final Award statAward = statItem.getAward();
			// Edit mode lists every awardable award, whatever its count, and hides the rest.
			if(!statItem.getAward().isUserAwardable())
				continue;
			
			View award = inflater.inflate(R.layout.item_award2, mAwardList,
					false);
			award.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// Three cases: already given to this video removes it; not given anywhere
					// awards it with an empty target; given to another video asks first whether to
					// move it.
					if(statItem.hasAwardedThis())
						unaward(statAward);
					else if(statItem.getAwardedVideo() == null)
						award(statAward, "");
					else
					{
						// award already given to another video: offer to transfer it
						Bundle args = new Bundle(1);
						// The whole AwardStat is passed so the dialog can read both the award and
						// the video that currently holds it.
						args.putParcelable("com.jalmevio.songfanatik.Award", statItem);
						DialogFragment dialog = new TransferFragment();
						dialog.setArguments(args);
						// Shown with the child manager so that getParentFragment in
						// TransferFragment returns this fragment.
						dialog.show(getChildFragmentManager(), "Dialog");
					}
				}
			});
			Drawable award_bg;
			// Colour marks an award the user gave this video; grey marks one still free or given
			// elsewhere.
			if(statItem.hasAwardedThis())
				award_bg = statAward.getColorDrawable(getResources());
			else
				award_bg = statAward.getGrayScaleDrawable(getResources());
			((ImageView)award.findViewById(android.R.id.icon)).setImageDrawable(award_bg);
			// Counts are hidden in edit mode; only the user's own choice is shown.
			award.findViewById(android.R.id.text1).setVisibility(View.GONE);
			mAwardList.addView(award);
		}
		
		// Shows done instead of award, so done returns to view mode through fetchAwards.
		mAwardButton.setVisibility(View.GONE);
		mDoneButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * videoID names the video the award currently sits on: empty for a fresh award, another
	 * video's ID when moving it.
	 */
	private void award(Award award, String videoID)
	{
		Map<String, String> params = new ArrayMap<String, String>(6);
		params.put("video_id", mVideo.getVideoID());
		params.put("user_id", SfSession.getSession().userID);
		params.put("access_token", SfSession.getSession().accessToken);
		params.put("bucket_type", Integer.toString(award.getBucket()));
		params.put("award_id", Integer.toString(award.getPosition()));
		params.put("awarded_video_id", videoID);
		
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(
				"https://api.musicvideo.example/apiv1.4/video_award/add_award", params);
		request.setListener(new ApiJsonObjectRequest.Listener() {
			
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject json)
			{
				// The response body is not read; refetching rebuilds the edit list from the
				// server, and that request replaces mRetryRequest.
				fetchUserData();
			}
			
			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
			{
				showError(error);
			}
		});
		
		mRetryRequest = request;
		showNetworkOverlay();
		
		SfApplication.queue(request);
	}
	
	private void unaward(Award award)
	{
		Map<String, String> params = new ArrayMap<String, String>(5);
		params.put("video_id", mVideo.getVideoID());
		params.put("user_id", SfSession.getSession().userID);
		params.put("access_token", SfSession.getSession().accessToken);
		params.put("bucket_type", Integer.toString(award.getBucket()));
		params.put("award_id", Integer.toString(award.getPosition()));
		
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(
				"https://api.musicvideo.example/apiv1.4/video_award/remove_award", params);
		request.setListener(new ApiJsonObjectRequest.Listener() {
			
			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject json)
			{
				// As with award, success reloads the edit list so the removed award turns grey.
				fetchUserData();
			}
			
			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
			{
				showError(error);
			}
		});
		
		mRetryRequest = request;
		showNetworkOverlay();
		
		SfApplication.queue(request);
	}

	@Override
	public void onClick(View v)
	{
		// Without a valid session the user is sent to sign in instead of entering edit mode.
		if(v == mAwardButton || v.getId() == R.id.awardEmpty)
		{
			if(SfSession.getSession().isValid())
				fetchUserData();
			else
				startActivity(new Intent(getActivity(), SignInActivity.class));
		}
		else if(v == mDoneButton)
			fetchAwards();
		else if(v.getId() == R.id.retryButton)
		{
			showNetworkOverlay();
			// A fresh copy is queued and stored, so a second retry copies the copy rather than the
			// first request.
			mRetryRequest = mRetryRequest.clone();
			SfApplication.queue(mRetryRequest);
		}
		else if(v.getId() == R.id.cancelButton)
			hideNetworkOverlay();
		else if(v.getId() == R.id.guideButton)
		{
			// Passed to the guide as its up target, leading back to this video's screen.
			Intent upIntent = new Intent(getActivity(), VideoActivity.class);
			upIntent.putExtra("com.jalmevio.songfanatik.Video", mVideo);
			
			Intent i = new Intent(getActivity(), LayoutViewerDialog.class);
			i.putExtra("com.jalmevio.songfanatik.Label", R.string.title_dialog_award);
			i.putExtra("com.jalmevio.songfanatik.Layout", R.layout.guide_awards);
			i.putExtra("com.jalmevio.songfanatik.UpIntent", upIntent);
			
			Utils.startActivityFromOrigin(getActivity(), i, v);
		}
	}
	
	public static class TransferFragment extends DialogFragment implements
			DialogInterface.OnClickListener {
		
	    @Override
	    public Dialog onCreateDialog(Bundle in)
	    {
	        // Read from the arguments, which the fragment framework keeps if the dialog is
	        // recreated.
	        AwardStat stat_item = getArguments().getParcelable(
	        		"com.jalmevio.songfanatik.Award");
	        String artist = stat_item.getAwardedVideo().getArtistName();
	        
	    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	    	b.setTitle(R.string.title_transfer_award);
	    	b.setMessage(getString(R.string.msg_transfer_award, artist));
	    	b.setPositiveButton(android.R.string.yes, this);
	    	b.setNeutralButton(R.string.label_btn_view_video, this);
	    	// The negative button has no listener, so it only dismisses; onClick below gets only
	    	// the positive or neutral button.
	    	b.setNegativeButton(android.R.string.no, null);
	    	return b.create();
	    }

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	        AwardStat stat_item = getArguments().getParcelable(
	        		"com.jalmevio.songfanatik.Award");
	        Video video = stat_item.getAwardedVideo();
	        
			// Moving the award calls the parent's award with the other video's ID, and the
			// parent's success handler then reloads the edit list.
			if(which == DialogInterface.BUTTON_POSITIVE)
				((VideoAwardFragment)getParentFragment()).award(stat_item.getAward(),
						video.getVideoID());
			else
			{
				// The neutral button opens the video that currently holds the award.
				Intent i = new Intent(getActivity(), VideoActivity.class);
				i.putExtra("com.jalmevio.songfanatik.Video", video);
				startActivity(i);
			}
		}
		
	}

}
