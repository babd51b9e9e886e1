/*
 * Reads the Video from the intent, fills the title and artist labels, and on first creation adds a
 * YoutubeWebviewFragment to play it. A tap on the add button either opens sign-in or builds the
 * form parameters, including a one-item "videos" JSON list, and queues an ApiJsonObjectRequest
 * with this activity as its listener. mRequest holds the one request in flight: the button stays
 * disabled while it runs, is relabeled on success and re-enabled on failure, and onDestroy cancels
 * a request still pending.
 */
package com.jalmevio.songfanatik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.android.webkit.AmazonWebKitFactories;
import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Plays a YouTube video the app doesn't hold yet (App.EXTRA_VIDEO, no video ID) and lets a
 * signed-in user add it; a signed-out user is sent to sign in.
 */
public class AddToSfActivity extends BaseActivity implements View.OnClickListener,
		ApiJsonObjectRequest.Listener {

	private Video mVideo;
	private TextView mAddButton;
	private ApiJsonObjectRequest mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The extra must be present: a missing video leaves mVideo null and the next line throws.
		mVideo = getIntent().getParcelableExtra(App.EXTRA_VIDEO);
		setTitle(mVideo.getTitle());
		// The player's web view comes from this factory, so it is made ready first.
		AmazonWebKitFactories.getDefaultFactory().initialize(getApplicationContext());
		setContentView(R.layout.activity_add_to_sf);

		((TextView) findViewById(R.id.tTitle)).setText(mVideo.getTitle());
		((TextView) findViewById(R.id.tArtist)).setText(mVideo.getArtistName());
		mAddButton = (TextView) findViewById(R.id.addButton);
		mAddButton.setOnClickListener(this);

		// A recreated activity gets its player back from the fragment manager, so adding one only
		// on first creation keeps two players from being stacked in the container.
		if (savedInstanceState == null) {
			Bundle args = new Bundle(1);
			args.putParcelable(App.EXTRA_VIDEO, mVideo);
			Fragment player = new YoutubeWebviewFragment();
			player.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.playerContainer, player).commit();
		}
	}

	@Override
	protected void onDestroy() {

		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		SfSession session = SfSession.getSession();
		if (!session.isValid()) {
			startActivity(new Intent(this, SignInActivity.class));
			return;
		}

		// Sized for the six keys put below.
		Map<String, String> params = new ArrayMap<String, String>(6);
		// The artist of a YouTube result is its channel.
		params.put("channel_id", mVideo.getArtist().getUserID());
		try {
			// Same list form as an upload: {"videos":[{"youtube_id":"abc","title":"My song"}]}.
			JSONStringer videos = new JSONStringer();
			videos.object().key("videos").array().object()
					.key("youtube_id").value(mVideo.getYoutubeID())
					.key("title").value(mVideo.getTitle())
					.endObject().endArray().endObject();
			params.put("videos", videos.toString());
		} catch (JSONException e) {
			// The nesting above is fixed, so a JSONException here is a programming error and is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		params.put("user_id", session.userID);
		params.put("access_token", session.accessToken);
		params.put("w_limit", "0");
		params.put("is_own_video", "0");

		mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/video/add_to_sf", params);
		mRequest.setListener(this);
		// Disabled until an answer arrives so a second tap can't queue a duplicate add; only
		// onErrorResponse enables it again.
		mAddButton.setEnabled(false);
		SfApplication.queue(mRequest);
	}

	@Override //ApiJsonObjectRequest.Listener
	public void onResponse(ApiJsonObjectRequest request, JSONObject json) {

		// Cleared so onDestroy has nothing left to cancel.
		mRequest = null;
		mAddButton.setText(R.string.label_btn_added);
		Toast.makeText(this, R.string.msg_video_added, Toast.LENGTH_LONG).show();
	}

	@Override //ApiJsonObjectRequest.Listener
	public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {

		mRequest = null;
		mAddButton.setEnabled(true);
		Toast.makeText(this, Utils.getMessage(error, getResources()), Toast.LENGTH_LONG).show();
	}
}
