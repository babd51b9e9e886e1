/*
 * Lists one user's videos in a paged grid, and narrows every page request to the user ID of the
 * profile passed in the fragment arguments. When the logged-in session's user equals that profile
 * user, the grid gets a header button that opens the YouTube channel screen, and each item uses a
 * layout with a feature button. Tapping a feature button opens a progress dialog for premium
 * accounts and the store for any other account. The dialog runs two requests in order: it first
 * checks whether the video may be featured, posts the feature request only if that check allows
 * it, then shows a toast and dismisses.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import indigo.android.widget.GridViewEx;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class ProfileUVFragment extends BasePaginationVideoFragment implements OnClickListener {

	@Override
	protected ArrayAdapter<Video> onCreateDataAdapter(Activity context, List<Video> videos) {

		// An invalid session always gets the plain adapter, even when the profile is the user's
		// own.
		SfSession session = SfSession.getSession();

		// Check if viewing profile is same as logged in user
		if (session.isValid()) {

			User artist = getArguments().getParcelable("com.jalmevio.songfanatik.User");

			// equals compares the session's user info with the user parcelled into the arguments.
			// onCreateView makes the same test, so the header button and the custom item layout
			// appear together.
			if (session.getInfo().equals(artist)) {

				// Profile is same as logged in user
				// Create a custom adapter for custom layout/views
				return new UserVideosAdapter(context, videos);
			}
		}

		return super.onCreateDataAdapter(context, videos);
	}

	@Override
	protected void onNewRequestParams(Map<String, Object> params) {

		super.onNewRequestParams(params);

		User artist = getArguments().getParcelable("com.jalmevio.songfanatik.User");
		// Every page request carries the profile owner's ID, so the base class's pagination
		// returns only that user's videos.
		params.put("user_id", artist.getUserID());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base view has to be built first, because the grid with id android.R.id.list is
		// looked up inside it.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		SfSession session = SfSession.getSession();

		// Check if viewing profile is same as logged in user
		if (session.isValid()) {

			User artist = getArguments().getParcelable("com.jalmevio.songfanatik.User");

			if (session.getInfo().equals(artist)) {

				GridViewEx dataView = (GridViewEx) view.findViewById(android.R.id.list);

				// Profile is same as logged in user
				// Add a header button that opens the YouTube channel screen
				TextView button = (TextView) inflater.inflate(R.layout.stub_button_red, dataView, false);
				button.setText(R.string.label_btn_add_success);
				button.setOnClickListener(this);

				dataView.addHeaderView(button);
			}
		}

		return view;
	}

	@Override
	public void onClick(View v) {

		// The fragment is the click listener only for the header button, so every click here opens
		// the channel screen.
		Intent intent = new Intent(getActivity(), YoutubeChannelActivity.class);
		Utils.startActivityFromOrigin(getActivity(), intent, v);
	}

	/**
	 * Same as VideoAdapter but uses the item_video2_user layout, which has a feature button on
	 * each row; the adapter handles that button's clicks itself.
	 */
	private static class UserVideosAdapter extends VideoAdapter implements OnClickListener {

		public UserVideosAdapter(Context context, List<Video> videos) {

			super(context, R.layout.item_video2_user, videos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			View custom = v.findViewById(R.id.featureButton); // See item_video2_user.xml
			// Listener and tag are set on every getView call because row views are recycled across
			// positions, and the tag must name the video now shown in that row.
			custom.setOnClickListener(this);
			custom.setTag(getItem(position));

			return v;
		}

		@Override
		public void onClick(View v) {

			SfSession session = SfSession.getSession();

			// Only PREMIUM accounts get the feature dialog. Every other account type is sent to
			// the store, with a toast about subscribing.
			if (session.getInfo().getAccountType() == AccountType.PREMIUM) {

				Bundle args = new Bundle(1);
				args.putParcelable("com.jalmevio.songfanatik.Video", (Video) v.getTag());

				// Casts the adapter's context to an activity; onCreateDataAdapter builds the
				// adapter with the hosting activity.
				FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
				DialogFragment dialog = new FeatureFragment();
				dialog.setArguments(args);
				dialog.show(manager, "Dialog");

			} else {

				Intent intent = new Intent(getContext(), StoreActivity.class);
				Utils.startActivityFromOrigin((Activity) getContext(), intent, v);

				Toast.makeText(getContext(), R.string.msg_subscribe_feature, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Public, static and with a no-argument constructor, so the framework can recreate it from its
	 * class name.
	 */
	public static class FeatureFragment extends DialogFragment {

		public FeatureFragment() {

			// STYLE_NO_INPUT and the non-cancelable setting block the user from acting or backing
			// out while the requests run, so only the request callbacks dismiss it.
			setStyle(DialogFragment.STYLE_NO_INPUT, 0);
			setCancelable(false);
			// Kept across a rotation, so the request runs once and its callbacks reach the new
			// screen and dialog.
			setRetainInstance(true);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// The request starts once, with the fragment, and its callbacks later update or
			// dismiss the dialog.
			fetchVideoData();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The response callback casts getDialog() to ProgressDialog; that cast holds because
			// the dialog is built here.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.msg_feature_step_check));

			return dialog;
		}

		private void fetchVideoData() {

			Video video = getArguments().getParcelable("com.jalmevio.songfanatik.Video");
			// The parts are joined with commas, so {"user"} gives "user"; a second part would give
			// "user,video".
			String[] parts = {"user"};

			Map<String, String> params = new ArrayMap<String, String>(3);
			params.put("video_id", video.getVideoID());
			params.put("part", TextUtils.join(",", parts));
			params.put("user_id", SfSession.getSession().userID);

			ApiJsonObjectRequest request = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/public_video/retrieve_video_p", params);
			request.setListener(new ApiJsonObjectRequest.Listener() {

				@Override
				public void onResponse(ApiJsonObjectRequest request, JSONObject response) {

					JSONObject userInfo = response.optJSONObject("user");
					// optInt returns 0 for a missing key, so a missing flag counts as not allowed
					// or not featured.
					boolean allowed = (userInfo.optInt("can_feature") == 1);
					boolean featured = (userInfo.optInt("is_featured") == 1);

					// allowed is tested first, so featured only matters when featuring is not
					// allowed. When neither flag is set, the user is told when featuring becomes
					// possible again.
					if (allowed) {

						((ProgressDialog) getDialog()).setMessage(getString(R.string.msg_feature_step_feature));
						// The dialog stays open with the new message; featureVideo's callbacks
						// dismiss it.
						featureVideo();

					} else if (featured) {

						Toast.makeText(getActivity(), R.string.msg_feature_featured, Toast.LENGTH_LONG).show();
						dismiss();

					} else {

						// can_feature_in is in seconds and is scaled to milliseconds for
						// getRelativeTimeSpanString, so 60 becomes 60000.
						long current = userInfo.optLong("can_feature_in") * 1000L;
						CharSequence csDate = DateUtils.getRelativeTimeSpanString(getActivity(), current, true);
						String message = getString(R.string.msg_feature_in, csDate);

						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						dismiss();
					}
				}

				@Override
				public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {

					// Any request error ends the flow with a message from Utils.getMessage and
					// closes the dialog.
					Toast.makeText(getActivity(), Utils.getMessage(error, getResources()), Toast.LENGTH_LONG).show();
					dismiss();
				}
			});

			SfApplication.queue(request);
		}

		final void featureVideo() {

			Video video = getArguments().getParcelable("com.jalmevio.songfanatik.Video");

			Map<String, String> params = new ArrayMap<String, String>(3);
			params.put("video_id", video.getVideoID());
			params.put("user_id", SfSession.getSession().userID);
			// Unlike the check request, this one also carries the session's access token.
			params.put("access_token", SfSession.getSession().accessToken);

			ApiJsonObjectRequest request = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/video/add_featured_video", params);
			request.setListener(new ApiJsonObjectRequest.Listener() {

				@Override
				public void onResponse(ApiJsonObjectRequest request, JSONObject response) {

					// The same seconds-to-milliseconds conversion as the check, but here the time
					// goes into the success message.
					long current = response.optLong("can_feature_in") * 1000L;
					CharSequence csDate = DateUtils.getRelativeTimeSpanString(getActivity(), current, true);
					String message = getString(R.string.msg_feature_success, csDate);

					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					dismiss();
				}

				@Override
				public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {

					Toast.makeText(getActivity(), Utils.getMessage(error, getResources()), Toast.LENGTH_LONG).show();
					dismiss();
				}
			});

			SfApplication.queue(request);
		}
	}
}
