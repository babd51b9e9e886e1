package com.jalmevio.songfanatik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.android.webkit.AmazonWebKitFactories;
import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubePlayer;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Plays the video given in App.EXTRA_VIDEO and shows its title, artist, vote count, awards
 * (VideoAwardFragment) and newest comments (CommentStubFragment). The screen stays on while the
 * video plays, and a video that can't be played is told in a message.
 */
public class VideoActivity extends BaseActivity implements View.OnClickListener,
		YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

	private Video mVideo;
	private TextView mArtistLabel;
	private TextView mVotesButton;
	private ApiJsonObjectRequest mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mVideo = getIntent().getParcelableExtra(App.EXTRA_VIDEO);
		setTitle(mVideo.getTitle());
		// The player's web view comes from this factory, so it is made ready first.
		AmazonWebKitFactories.getDefaultFactory().initialize(getApplicationContext());
		setContentView(R.layout.activity_video);

		((TextView) findViewById(R.id.tTitle)).setText(mVideo.getTitle());
		mArtistLabel = (TextView) findViewById(R.id.tArtist);
		mArtistLabel.setText(mVideo.getArtistName());
		mArtistLabel.setOnClickListener(this);
		mVotesButton = (TextView) findViewById(R.id.votesButton);
		mVotesButton.setOnClickListener(this);
		showVotes();

		// After recreation the manager still holds the player.
		if (savedInstanceState == null) {
			Bundle args = new Bundle(1);
			args.putParcelable(App.EXTRA_VIDEO, mVideo);
			Fragment player = new YoutubeWebviewFragment();
			player.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.playerContainer, player).commit();
		}

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "music", "video");

		fetchStats();
	}

	@Override
	protected void onDestroy() {

		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		super.onDestroy();
	}

	/**
	 * The parcel carries no stats, so the counts are fetched; "info" with a signed-in user_id
	 * also counts this as a watch by that user.
	 */
	private void fetchStats() {

		Map<String, String> params = new ArrayMap<String, String>(3);
		params.put("video_id", mVideo.getVideoID());
		params.put("part", "info,stats");
		SfSession session = SfSession.getSession();
		if (session.isValid())
			params.put("user_id", session.userID);

		mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/public_video/retrieve_video_p", params);
		mRequest.setListener(new ApiJsonObjectRequest.Listener() {

			@Override
			public void onResponse(ApiJsonObjectRequest request, JSONObject json) {

				mVideo.setStats(json.optJSONObject("stats"));
				showVotes();
			}

			@Override
			public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {

				// The count already shown, if any, stays.
			}
		});
		SfApplication.queue(mRequest);
	}

	/**
	 * The vote count stays hidden until it is known (-1 is unknown).
	 */
	private void showVotes() {

		long votes = Video.getStats(mVideo).getNumVotes();
		if (votes < 0) {
			mVotesButton.setVisibility(View.GONE);
		} else {
			mVotesButton.setText(getResources().getQuantityString(R.plurals.format_votes, (int) Math.min(votes, Integer.MAX_VALUE), votes));
			mVotesButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == mArtistLabel) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra(App.EXTRA_USER, mVideo.getArtist());
			Utils.startActivityFromOrigin(this, intent, v);
		} else if (v == mVotesButton) {
			Intent intent = new Intent(this, ListVideoUsersActivity.class);
			intent.putExtra(App.EXTRA_VIDEO, mVideo);
			intent.putExtra(App.EXTRA_LABEL, R.string.title_voters_format);
			intent.putExtra(App.EXTRA_URL, "https://api.musicapp.example/apiv1.4/public_video/fetch_video_voters");
			Utils.startActivityFromOrigin(this, intent, v);
		}
	}

	private void keepScreenOn(boolean on) {

		if (on)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override //YouTubePlayer.PlayerStateChangeListener
	public void onVideoStarted() {

		keepScreenOn(true);
	}

	@Override //YouTubePlayer.PlayerStateChangeListener
	public void onError(YouTubePlayer.ErrorReason reason) {

		keepScreenOn(false);
		Toast.makeText(this, reason == YouTubePlayer.ErrorReason.EMBEDDING_DISABLED ?
				R.string.error_video_embedding : R.string.error_video_play, Toast.LENGTH_LONG).show();
	}

	@Override //YouTubePlayer.PlaybackEventListener
	public void onPlaying() {

		keepScreenOn(true);
	}

	@Override //YouTubePlayer.PlaybackEventListener
	public void onPaused() {

		keepScreenOn(false);
	}

	@Override //YouTubePlayer.PlaybackEventListener
	public void onStopped() {

		keepScreenOn(false);
	}
}
