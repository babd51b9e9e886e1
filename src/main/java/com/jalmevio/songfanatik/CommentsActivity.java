/*
 * Shows the comments on one video or song-off in two tabs, recent and popular. Each tab is a
 * paginated comment fragment given a fetch URL, the source id and the source type. Signed-in users
 * can post a top-level comment or a reply through ReplyFragment, which posts to the reply URL and
 * passes the parsed result back to onCommentPosted. The activity-wide mReplyTarget decides where a
 * new comment goes: null adds it to the tab lists, a comment attaches it as a reply. That target
 * is set before the dialog opens, cleared once used, and kept across configuration changes.
 * Signed-out users are sent to SignInActivity instead.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import indigo.android.widget.FragmentTabHost;

import java.util.Map;

import org.json.JSONObject;

public class CommentsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Id of the video or song-off; both tabs and the reply dialog get the same value.
	 */
	private String mSourceID;
	private String mReplyUrl;
	private FragmentTabHost mTabHost;

	/**
	 * Comment being replied to, or null for a top-level post; set in onClick, consumed and cleared
	 * in onCommentPosted.
	 */
	protected Comment2 mReplyTarget;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Picks which parcelable extra is read and which endpoint family is used; a value matching
		// neither constant, including the default 0 when it matches neither, reaches the default
		// branch and throws.
		int sourceType = getIntent().getIntExtra("com.jalmevio.songfanatik.SourceType", 0);
		String recentUrl, popularUrl;
		switch (sourceType) {
		case App.VAL_SOURCE_TYPE_VIDEO: // video
			Video video = getIntent().getParcelableExtra("com.jalmevio.songfanatik.Video");
			mSourceID = video.getVideoID();
			mReplyUrl = "https://api.host.example/apiv1.4/video_comment/add_comment?is_android=1";
			// The recent and popular URLs differ only in the sort parameter: 0 for recent, 1 for
			// popular.
			recentUrl = "https://api.host.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=0";
			popularUrl = "https://api.host.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=1";
			setTitle(getString(R.string.title_comments_format, video.getTitle()));
			break;
		case App.VAL_SOURCE_TYPE_SONG_OFF: // songoff
			SongOff songOff = getIntent().getParcelableExtra("com.jalmevio.songfanatik.SongOff");
			mSourceID = songOff.getSongOffID();
			mReplyUrl = "https://api.host.example/apiv1.4/songoff_video_comment/add_comment?is_android=1";
			recentUrl = "https://api.host.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=0";
			popularUrl = "https://api.host.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=1";
			setTitle(getString(R.string.title_comments_format, songOff.getTitle()));
			break;
		default:
			throw new IllegalArgumentException("invalid sourceType");
		}

		setContentView(R.layout.activity_comment);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The host needs its fragment manager from setup before any addTab call.
		mTabHost.setup(getSupportFragmentManager());

		Bundle args = new Bundle(3);
		args.putString("com.jalmevio.songfanatik.Url", recentUrl);
		args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
		args.putInt("com.jalmevio.songfanatik.SourceType", sourceType);
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		((TextView) v.findViewById(android.R.id.title)).setText(R.string.title_recent);
		// These tab tags are the same strings onCommentPosted uses to look up each tab's fragment.
		FragmentTabHost.TabIndicator ti = new FragmentTabHost.TabIndicator("Comments_Recent", v);
		mTabHost.addTab(ti, BasePaginationCommentFragment.class, args);

		// A new Bundle, so the popular tab does not share or overwrite the recent tab's arguments.
		args = new Bundle(3);
		args.putString("com.jalmevio.songfanatik.Url", popularUrl);
		args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
		args.putInt("com.jalmevio.songfanatik.SourceType", sourceType);
		v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		((TextView) v.findViewById(android.R.id.title)).setText(R.string.title_popular);
		ti = new FragmentTabHost.TabIndicator("Comments_Popular", v);
		mTabHost.addTab(ti, BasePaginationCommentFragment.class, args);

		findViewById(R.id.commentBox).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "chat");

		// After a configuration change this restores the pending reply target; on a first launch
		// it is null.
		mReplyTarget = (Comment2) getLastCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v) {
		DialogFragment dialog;
		Bundle args;
		if (v.getId() == R.id.commentBox) {
			if (!SfSession.getSession().isValid()) {
				startActivity(new Intent(this, SignInActivity.class));
				return;
			}
			// A new top-level post clears any earlier reply target, so onCommentPosted inserts
			// into the lists instead.
			mReplyTarget = null;

			args = new Bundle(2);
			args.putString("com.jalmevio.songfanatik.Url", mReplyUrl);
			args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
			dialog = new ReplyFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "Comment_Reply");
		} else if (v.getId() == R.id.backButton) {
			onBackPressed();
		} else if (v.getId() == R.id.replyButton) {
			if (!SfSession.getSession().isValid()) {
				startActivity(new Intent(this, SignInActivity.class));
				return;
			}
			// Each reply button carries its Comment2 as the view tag; its id is sent as ParentId,
			// marking the post as a reply.
			mReplyTarget = (Comment2) v.getTag();

			args = new Bundle(3);
			args.putString("com.jalmevio.songfanatik.Url", mReplyUrl);
			args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
			args.putString("com.jalmevio.songfanatik.ParentId", mReplyTarget.getCommentID());
			dialog = new ReplyFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "Comment_Reply");
		}
	}

	protected void onCommentPosted(Comment2 newComment) {
		// Top-level post: it goes to the top of the recent list (position 0) but to the end of the
		// popular list; a tab whose fragment does not exist yet is skipped.
		if (mReplyTarget == null) {
			BasePaginationCommentFragment frag = (BasePaginationCommentFragment) getSupportFragmentManager().findFragmentByTag(
					"Comments_Recent");
			if (frag != null)
				frag.getDataAdapter().insert(newComment, 0);

			frag = (BasePaginationCommentFragment) getSupportFragmentManager().findFragmentByTag("Comments_Popular");
			if (frag != null)
				frag.getDataAdapter().add(newComment);
		} else {
			// Reply: it is attached to its parent comment, and only the current tab's adapter is
			// refreshed. Clearing the target makes the next post top-level unless a reply button
			// sets it again.
			mReplyTarget.addReply(newComment);
			mReplyTarget = null;
			BasePaginationCommentFragment frag = (BasePaginationCommentFragment) getSupportFragmentManager().findFragmentByTag(
					mTabHost.getCurrentTabTag());
			frag.getDataAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands mReplyTarget to the recreated activity, which reads it back at the end of
		// onCreate.
		return mReplyTarget;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after super.onBackPressed, so the exit animation replaces the default transition.
		overridePendingTransition(R.anim.do_nothing, R.anim.translucent_exit);
	}

	@Override
	public boolean onNavigateUp() {
		// The finally block applies the exit animation after super returns, whatever result it
		// gives.
		try {
			return super.onNavigateUp();
		} finally {
			overridePendingTransition(R.anim.do_nothing, R.anim.translucent_exit);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		try {
			return super.onSupportNavigateUp();
		} finally {
			overridePendingTransition(R.anim.do_nothing, R.anim.translucent_exit);
		}
	}

	/**
	 * Comment entry dialog. OK posts the text and waits for the reply, while the neutral Cancel
	 * button keeps AlertDialog's default close-on-click.
	 */
	public static class ReplyFragment extends DialogFragment implements View.OnClickListener,
			ApiJsonObjectRequest.Listener {
		private InputMethodManager mImm;

		private ViewGroup mRoot;
		private TextView mTextArea;
		private View mNetworkIndicator;
		private View mOkButton;
		private View mCancelButton;

		private ApiJsonObjectRequest mRequest;

		public ReplyFragment() {
			// Not cancelable, so back and outside taps cannot close the dialog while a post may be
			// in flight.
			setCancelable(false);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			mImm = Utils.inputMethodManager(activity);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mRoot = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_comment_reply, null);

			mTextArea = (TextView) mRoot.findViewById(R.id.textArea);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mRoot);
			// No listener here: onStart installs its own OK handler, which stops AlertDialog
			// closing on click and lets the dialog stay open while the request runs.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNeutralButton(android.R.string.cancel, null);

			AlertDialog dialog = builder.create();
			// Shows the keyboard as soon as the dialog opens and resizes the window around it.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();

			AlertDialog dialog = (AlertDialog) getDialog();
			// The buttons can only be fetched once the dialog is showing, which is why this runs
			// in onStart.
			mOkButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			mOkButton.setOnClickListener(this);
			mCancelButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		}

		@Override
		public void onClick(View v) {
			String input = mTextArea.getText().toString().trim();
			// Empty or whitespace-only text is ignored, and nothing is sent.
			if (input.isEmpty())
				return;

			// The progress indicator is inflated only once and reused on later attempts.
			if (mNetworkIndicator == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				mNetworkIndicator = inflater.inflate(R.layout.net_indicator_only, mRoot, false);
				mRoot.addView(mNetworkIndicator);
			}
			mNetworkIndicator.setVisibility(View.VISIBLE);
			// Both buttons stay disabled until a response or error arrives, blocking duplicate
			// posts and cancel mid-request.
			mOkButton.setEnabled(false);
			mCancelButton.setEnabled(false);

			Map<String, String> params = new ArrayMap<String, String>(6);
			// The source id goes under both keys, so one dialog serves both video and song-off
			// endpoints.
			params.put("video_id", getArguments().getString("com.jalmevio.songfanatik.SourceId"));
			params.put("songoff_id", getArguments().getString("com.jalmevio.songfanatik.SourceId"));
			params.put("user_id", SfSession.getSession().userID);
			params.put("access_token", SfSession.getSession().accessToken);
			params.put("comment", input);

			String parentID = getArguments().getString("com.jalmevio.songfanatik.ParentId");
			// ParentId is present only for replies, so top-level posts send no parent_id.
			if (parentID != null)
				params.put("parent_id", parentID);

			String url = getArguments().getString("com.jalmevio.songfanatik.Url");
			mRequest = new ApiJsonObjectRequest(url, params);
			mRequest.setListener(this);
			SfApplication.queue(mRequest);

			// Hides the keyboard once the request is queued.
			mImm.hideSoftInputFromWindow(mOkButton.getWindowToken(), 0);
		}

		@Override
		public void onResponse(ApiJsonObjectRequest request, JSONObject json) {
			String parentID = getArguments().getString("com.jalmevio.songfanatik.ParentId");
			// The second argument is true exactly when this is a top-level comment, meaning no
			// ParentId.
			Comment2 newComment = new Comment2(json, parentID == null);

			((CommentsActivity) getActivity()).onCommentPosted(newComment);
			dismiss();
		}

		@Override
		public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
			// A recoverable error brings back the buttons and hides the indicator so the user can
			// retry; other errors close the dialog. The error message is shown as a toast in both
			// cases.
			if (Utils.isUserRecoverable(error)) {
				mNetworkIndicator.setVisibility(View.GONE);
				mOkButton.setEnabled(true);
				mCancelButton.setEnabled(true);
			} else {
				dismiss();
			}
			String error_msg = Utils.getMessage(error, getActivity().getResources());
			Toast.makeText(getActivity(), error_msg, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// Cancels an unfinished request when the view goes away, and nulls the field so a
			// second destroy does nothing.
			if (mRequest != null) {
				mRequest.cancel();
				mRequest = null;
			}
		}
	}
}
