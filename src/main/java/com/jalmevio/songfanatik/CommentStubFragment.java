/*
 * Shows the first few comments for the video or song-off carried by the host activity's intent,
 * lets the user switch sort order, post a comment or reply, and opens the full comment list.
 * onAttach picks the source ID, post URL and adapter from the host type, onViewStateRestored picks
 * the fetch URL from the sort buttons, and onResume then fetches whenever the signed-in user
 * differs from the one used last time. fetchComments queues a request under a progress overlay;
 * onResponse fills the adapter, whose observer rebuilds the visible rows, while failures switch
 * the overlay to a message with optional retry and cancel buttons. Posting goes through the
 * StubReplyFragment dialog, which reports back to onCommentPosted, with mReplyTarget recording
 * whether the dialog was opened for a reply.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.FuseBoxx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses CommentsActivity.ReplyFragment and presents 3 comments initially along with a '...' to
 * launch an activity with the full comment list.
 */
public class CommentStubFragment extends Fragment implements ApiJsonObjectRequest.Listener,
	View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Number of comment rows shown; fetches ask for one more so the response can reveal whether a
     * full list exists.
     */
    private static final int MAX_COMMENTS = 3;

    /**
     * Fetch endpoint for the current sort order, set in onViewStateRestored and onCheckedChanged
     * and read by fetchComments.
     */
    private String mCommentUrl;
    private String mReplyUrl;
    private String mSourceID;

    private BasePaginationCommentFragment.CommentAdapter mCommentAdapter;
    /**
     * Comment whose reply button opened the dialog, or null when the dialog posts a top-level
     * comment; onCommentPosted reads it and resets it to null.
     */
    private Comment2 mReplyTarget;

    private TextView mCommentBox;
    private CompoundButton mRecentButton;
    private CompoundButton mPopularButton;
    private ViewGroup mCommentContainer;
    private View mMoreLarge;
    private View mMoreSmall;

    private View mNetworkOverlay;
    private View mProgress;
    private TextView mMessageView;
    private View mActionContainer;
    
    /**
     * Latest queued fetch, kept so the retry button can resend it and onDestroy can cancel it.
     */
    private ApiJsonObjectRequest mRetryRequest;
    private Map<String, String> mLastParams;
    /**
     * User ID sent with the last fetch; onResume compares it with the current session to decide
     * whether to refetch.
     */
    private String mLastUserID;
    
	@Override
	    public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof VideoActivity) {
		    Video video = activity.getIntent().getParcelableExtra("com.jalmevio.songfanatik.Video");
		    mSourceID = video.getVideoID();
		    mReplyUrl = "https://api.musicapp.example/apiv1.4/video_comment/add_comment?is_android=1";
		    mCommentAdapter = new StubCommentAdapter(activity, new ArrayList<Comment2>(), App.VAL_SOURCE_TYPE_VIDEO);
		} else if (activity instanceof SongOffActivity) {
		    SongOff songOff = activity.getIntent().getParcelableExtra("com.jalmevio.songfanatik.SongOff");
		    mSourceID = songOff.getSongOffID();
		    mReplyUrl = "https://api.musicapp.example/apiv1.4/songoff_video_comment/add_comment?is_android=1";
		    mCommentAdapter = new StubCommentAdapter(activity, new ArrayList<Comment2>(), App.VAL_SOURCE_TYPE_SONG_OFF);
		} else
		    throw new RuntimeException("activity class not handled");

		// TODO protect against direct adapter modifications
		mCommentAdapter.registerDataSetObserver(new DataSetObserver() {
			// Every notifyDataSetChanged on the adapter rebuilds the row views, so callers only
			// change the adapter and notify once.
			public void onChanged() {
			    setupCommentWidgets();
			}
		    });
	    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
    	
        // The hint-bearing comment box, the sort group and both "more" views are looked up here;
        // onResponse and onCommentPosted later choose between the small and large "more" view
        // using the same prettify setting as the header.
        View root = inflater.inflate(R.layout.stub_comments2, container, false);
        RadioGroup sortGroup = (RadioGroup)root.findViewById(R.id.headerUgly);
        sortGroup.setOnCheckedChangeListener(this);
        mRecentButton = (CompoundButton)sortGroup.findViewById(R.id.recent);
        mPopularButton = (CompoundButton)sortGroup.findViewById(R.id.popular);
        // if prettify is true the large headerUgly should be unclickable and set to gone
		if (SfSettings.prettify(getActivity())){
			root.findViewById(R.id.headerPretty).setVisibility(View.VISIBLE);
			sortGroup.setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.headerPretty).setVisibility(View.GONE);
			sortGroup.setVisibility(View.VISIBLE);
		}
        
        mMoreSmall = root.findViewById(R.id.moreSmall);
        mMoreSmall.setOnClickListener(this);
        // Both "more" views start hidden and are shown only once the server or a new post proves
        // more comments exist than fit.
        mMoreSmall.setVisibility(View.GONE);
        
        mMoreLarge = root.findViewById(R.id.moreLarge);
        mMoreLarge.setOnClickListener(this);
        mMoreLarge.setVisibility(View.GONE);
        
        mCommentBox = (TextView)root.findViewById(R.id.commentBox);
        mCommentBox.setOnClickListener(this);
        mCommentContainer = (ViewGroup)root.findViewById(android.R.id.list);
        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mRecentButton.setSelected(mRecentButton.isChecked());
        mPopularButton.setSelected(mPopularButton.isChecked());
        if (getActivity() instanceof VideoActivity) {
            mCommentUrl = mRecentButton.isChecked() ?
                    "https://api.musicapp.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=0" :
                    "https://api.musicapp.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=1";
        } else if (getActivity() instanceof SongOffActivity) {
            mCommentUrl = mRecentButton.isChecked() ?
                    "https://api.musicapp.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=0" :
                    "https://api.musicapp.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=1";
        }
    }  

    /**
     * Rows are laid out directly in a ViewGroup rather than a ListView, so existing child views
     * are recycled by hand.
     */
    private void setupCommentWidgets() {
        Queue<View> commentViews = new ArrayDeque<View>(mCommentContainer.getChildCount());
        int i;
        for (i = 0; i < mCommentContainer.getChildCount(); i++)
            commentViews.offer(mCommentContainer.getChildAt(i));
        mCommentContainer.removeAllViews();
        for (i = 0; i < mCommentAdapter.getCount(); i++) {
            // Once the queue is empty poll returns null and the adapter builds a new view; for
            // example with 3 old children and 4 items, three are reused and one is created, and
            // surplus old children are dropped.
            View commentView = commentViews.poll();
            commentView = mCommentAdapter.getView(i, commentView, mCommentContainer);
            mCommentContainer.addView(commentView);
        }
    }

    /**
     * The overlay is inflated and added on top of the fragment's root only on first use; later
     * calls just reset it to the spinning state with message and buttons hidden.
     */
    private void showNetworkOverlay() {
        if (mNetworkOverlay == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            mNetworkOverlay = inflater.inflate(R.layout.net_indicator_w_btn, (ViewGroup)getView(), false);
            mProgress = mNetworkOverlay.findViewById(android.R.id.progress);
            mMessageView = (TextView)mNetworkOverlay.findViewById(android.R.id.message);
            mActionContainer =  mNetworkOverlay.findViewById(R.id.actionContainer);
            TextView retryButton = (TextView)mActionContainer.findViewById(R.id.retryButton);
            retryButton.setOnClickListener(this);
            TextView cancelButton = (TextView)mActionContainer.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);
            ((ViewGroup)getView()).addView(mNetworkOverlay);
        }
        mNetworkOverlay.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
        mActionContainer.setVisibility(View.GONE);
    }

    /**
     * Relies on showNetworkOverlay having run first to create the overlay.
     */
    private void hideNetworkOverlay() {
        mNetworkOverlay.setVisibility(View.GONE);
    }

    /**
     * Retry and cancel appear only for errors Utils treats as user recoverable; otherwise only the
     * message is shown.
     */
    private void showError(VolleyError error) {
        mProgress.setVisibility(View.GONE);
        mMessageView.setText(Utils.getMessage(error, getResources()));
        mMessageView.setVisibility(View.VISIBLE);
        if (Utils.isUserRecoverable(error))
            mActionContainer.setVisibility(View.VISIBLE);
        else
            mActionContainer.setVisibility(View.GONE);
    }

    private void fetchComments() {
        mLastParams = new ArrayMap<String, String>(4);
        // The source ID goes under both keys, so the same parameter map works whichever endpoint
        // mCommentUrl points at.
        mLastParams.put("video_id", mSourceID);
        mLastParams.put("songoff_id", mSourceID);
        // one extra comment tells whether there are more than shown
        mLastParams.put("limit", Integer.toString(MAX_COMMENTS + 1));
        SfSession session = SfSession.getSession();
        // user_id is added only for a valid session, yet session.userID is recorded below either
        // way for the onResume comparison.
        if (session.isValid())
            mLastParams.put("user_id", session.userID);

        ApiJsonObjectRequest request = new ApiJsonObjectRequest(mCommentUrl, mLastParams);
        request.setListener(this);
        mRetryRequest = request;
        showNetworkOverlay();
        SfApplication.queue(request);
        mLastUserID = session.userID;

        // The adapter gets the same map instance used for this fetch.
        mCommentAdapter.mChildParams = mLastParams;
    }

    @Override //ApiJsonObjectRequest.Listener
    public void onResponse(ApiJsonObjectRequest request, JSONObject json) {
        // Turning off auto-notify stops each clear and add from rebuilding rows; the single
        // notifyDataSetChanged below rebuilds them once.
        mCommentAdapter.setNotifyOnChange(false);
        mCommentAdapter.clear();
        JSONArray comments = json.optJSONArray("comments");
        // With limit 4, a response of 4 comments fills 3 rows and the length check below reveals
        // the "more" view; 2 comments fill 2 rows and show none.
        int maxIndex = Math.min(comments.length(), MAX_COMMENTS);
        for (int i = 0; i < maxIndex; i++) {
            mCommentAdapter.add(new Comment2(comments.optJSONObject(i), true));
        }
        mCommentAdapter.notifyDataSetChanged();
        if (comments.length() > MAX_COMMENTS) {
        	if (SfSettings.prettify(getActivity())){
        		mMoreSmall.setVisibility(View.VISIBLE);
        	} else {
        		mMoreLarge.setVisibility(View.VISIBLE);
        	}
        }
        
        // The comment box hint is changed only when at least one comment came back.
        if (comments.length() > 0) 
            mCommentBox.setHint(R.string.hint_comment);        
        hideNetworkOverlay();
    }

    @Override //ApiJsonObjectRequest.Listener
    public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
        showError(error);
    }

    @Override
    public void onResume() {
        super.onResume();
        SfSession session = SfSession.getSession();
        // mLastUserID is null before the first fetch, so the first resume always fetches; later
        // resumes refetch only after a sign-in or sign-out changed the user.
        if (!session.userID.equals(mLastUserID)) {
            //refresh
            fetchComments();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the latest request keeps its listener from updating this fragment after
        // destruction.
        if (mRetryRequest != null) {
            mRetryRequest.cancel();
            mRetryRequest = null;
        }
    }

    @Override //View.OnClickListener
    public void onClick(View v) {
        if (v == mCommentBox) {
            // Signed-out users are sent to sign-in instead of the dialog; the dialog is a child
            // fragment so StubReplyFragment can reach this fragment through getParentFragment.
            if (!SfSession.getSession().isValid())
                startActivity(new Intent(getActivity(), SignInActivity.class));
            else {
                mReplyTarget = null;
                Bundle args = new Bundle(2);
                args.putString("com.jalmevio.songfanatik.Url", mReplyUrl);
                args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
                DialogFragment frag = new StubReplyFragment();
                frag.setArguments(args);
                frag.show(getChildFragmentManager(), "Comment_Reply");
            }
        } else if (v.getId() == R.id.replyButton) {
            if (!SfSession.getSession().isValid())
                startActivity(new Intent(getActivity(), SignInActivity.class));
            else {
                // Reply buttons carry their Comment2 as the view tag; storing it lets
                // onCommentPosted attach the reply to that comment.
                mReplyTarget = (Comment2)v.getTag();
                Bundle args = new Bundle(3);
                args.putString("com.jalmevio.songfanatik.Url", mReplyUrl);
                args.putString("com.jalmevio.songfanatik.SourceId", mSourceID);
                args.putString("com.jalmevio.songfanatik.ParentId", mReplyTarget.getCommentID());
                DialogFragment frag = new StubReplyFragment();
                frag.setArguments(args);
                frag.show(getChildFragmentManager(), "Comment_Reply");
            }
        } else if (v.getId() == R.id.retryButton) {
            showNetworkOverlay();
            // A fresh copy of the last request, with the same URL and parameters, is queued and
            // becomes the tracked request for cancellation.
            mRetryRequest = mRetryRequest.clone();
            SfApplication.queue(mRetryRequest);
        } else if (v.getId() == R.id.cancelButton) {
            // Cancel only hides the overlay; the failed fetch is not sent again.
            hideNetworkOverlay();
        } else if (v == mMoreSmall || v == mMoreLarge) {
            Activity activity = getActivity();
            Intent intent;
            if (activity instanceof VideoActivity) {
                intent = new Intent(activity, VideoCommentsActivity.class);
                intent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_VIDEO);
                // All extras of the host intent, including the parcelled video or song-off, are
                // copied so the full list activity sees the same source.
                intent.putExtras(activity.getIntent());
                startActivity(intent);
            } else if (activity instanceof SongOffActivity) {
                intent = new Intent(activity, SongOffCommentsActivity.class);
                intent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_SONG_OFF);
                intent.putExtras(activity.getIntent());
                startActivity(intent);
            }
            
        }
    }

    @Override //RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	mRecentButton.setSelected(checkedId == R.id.recent);
        mPopularButton.setSelected(checkedId != R.id.recent);
        String newUrl = null;
        if (getActivity() instanceof VideoActivity) {
            if (checkedId == R.id.recent)
                newUrl = "https://api.musicapp.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=0";
            else
                newUrl = "https://api.musicapp.example/apiv1.4/public_video_comment/fetch_video_comments?is_android=1&sort=1";
        } else if (getActivity() instanceof SongOffActivity) {
            if (checkedId == R.id.recent)
                newUrl = "https://api.musicapp.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=0";
            else
                newUrl = "https://api.musicapp.example/apiv1.4/public_songoff_video_comment/fetch_video_comments?is_android=1&sort=1";
        }
        // Refetching only when the URL really changes avoids a second request when the same sort
        // is reported again.
        if (!newUrl.equals(mCommentUrl)) {
            mCommentUrl = newUrl;
            fetchComments();
        }

    }

    private void onCommentPosted(Comment2 comment) {
        // The analytics label distinguishes a top-level comment from a reply for each source type.
        if (getActivity() instanceof VideoActivity)
            FuseBoxx.registerCommentEvent(mReplyTarget == null ? "Video" : "Video Comment");
        else if (getActivity() instanceof SongOffActivity)
            FuseBoxx.registerCommentEvent(mReplyTarget == null ? "Song Off" : "Song Off Comment");
        if (mReplyTarget == null) {
            // The new top-level comment goes first; if that makes 4 items, the item at index 3
            // (the oldest shown) is dropped and the "more" view is shown, keeping at most 3 rows.
            mCommentAdapter.setNotifyOnChange(false);
            mCommentAdapter.insert(comment, 0);
            if (mCommentAdapter.getCount() > MAX_COMMENTS) {
                Comment2 lastComment = mCommentAdapter.getItem(MAX_COMMENTS); //the extra comment
                mCommentAdapter.remove(lastComment);
                
                if (SfSettings.prettify(getActivity())){
                	mMoreSmall.setVisibility(View.VISIBLE);
                } else {
                	mMoreLarge.setVisibility(View.VISIBLE);
                }
               }
            mCommentAdapter.notifyDataSetChanged();
            mCommentBox.setHint(R.string.hint_comment);
        } else {
            // A reply is added to its parent comment; notifying redraws the rows through the
            // observer registered in onAttach.
            mReplyTarget.addReply(comment);
            mReplyTarget = null;
            mCommentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter used for the stub rows, sending reply-button clicks through this fragment's click
     * handling.
     */
    private class StubCommentAdapter extends BasePaginationCommentFragment.CommentAdapter {

        public StubCommentAdapter(Context context, List<Comment2> data, int sourceType) {
            super(context, data, sourceType);
        }

        @Override //BasePaginationCommentFragment.CommentAdapter
        public void onClick(View v) {
            // Signed-in reply clicks go to the fragment's onClick, which records the reply target
            // and opens the dialog; other clicks keep the base adapter behaviour.
            if (v.getId() == R.id.replyButton) {
                if (SfSession.getSession().isValid())
                    CommentStubFragment.this.onClick(v);
                else
                    CommentStubFragment.this.startActivity(
                            new Intent(getContext(), SignInActivity.class));
            } else
                super.onClick(v);
        }

    }

    /**
     * Reply dialog that, on a successful post, hands the new comment to the enclosing
     * CommentStubFragment instead of handling the result itself.
     */
    public static class StubReplyFragment extends CommentsActivity.ReplyFragment {

        @Override //CommentsActivity.ReplyFragment
        public void onResponse(ApiJsonObjectRequest request, JSONObject json) {
            // A missing ParentId argument means the dialog posted a top-level comment, so the
            // Comment2 flag is true only in that case, matching the flag onResponse of the
            // fragment uses.
            String parentID = getArguments().getString("com.jalmevio.songfanatik.ParentId");
            Comment2 comment = new Comment2(json, parentID == null);
            ((CommentStubFragment)getParentFragment()).onCommentPosted(comment);
            dismiss();
        }

    }

}
