/*
 * Shows a paginated list of comments for one video or song-off, where each row also shows that
 * comment's loaded replies and its vote controls. The fragment reads the request URL, source ID
 * and source type from its arguments: onNewRequest builds the page thread, and onNewRequestParams
 * adds the source and user IDs and keeps a string copy of the params that the adapter reuses when
 * it fetches more replies. CommentAdapter picks its vote and reply endpoints by source type and
 * binds both top-level and reply rows through makeCommentView. Reply views are recycled through
 * one queue shared by all rows. The adapter also handles avatar, username, vote, reply and
 * earlier-replies clicks. onResume forces a reload when the session user differs from the one the
 * last request was built for.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;

import java.util.ArrayDeque;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePaginationCommentFragment extends BasePaginationListFragment<Comment2>
{
    /**
     * Stateless, so one instance serves every fragment; each JSON object becomes a Comment2 built
     * with the flag true.
     */
    private static final ApiPaginationThread.JsonParser<Comment2> PARSER;

    /**
     * Session user ID at the time the params were last built; onResume compares the current one
     * against it.
     */
    private String mLastUserID;
    /**
     * String-valued copy of the last request params, handed to the adapter as mChildParams so
     * reply fetches send the same values.
     */
    private Map<String, String> mLastParams;

    static
    {
        PARSER = new ApiPaginationThread.JsonParser<Comment2>()
        {

            @Override
            public Comment2 parseJson(JSONObject object) throws JSONException
            {
                return new Comment2(object, true);
            }
        };
    }

    @Override
    protected ArrayAdapter<Comment2> onCreateDataAdapter(Activity activity, List<Comment2> list)
    {
        // Must be App.VAL_SOURCE_TYPE_VIDEO or App.VAL_SOURCE_TYPE_SONG_OFF, or the CommentAdapter
        // constructor throws IllegalArgumentException.
        final int sourceType = getArguments().getInt("com.jalmevio.songfanatik.SourceType");
        CommentAdapter adapter = new CommentAdapter(activity, list, sourceType);
        // Runs on every attach, so an adapter rebuilt after re-attaching keeps the params of the
        // last request; before the first request this is null.
        adapter.mChildParams = mLastParams;
        return adapter;
    }

    @Override
    protected BasePaginationThread<Comment2> onNewRequest()
    {
        final String url = getArguments().getString("com.jalmevio.songfanatik.Url");
        // The base class calls this only when it has no live thread, so each thread starts bound
        // to the URL from the arguments.
        return new ApiPaginationThread<Comment2>(url, "comments", PARSER);
    }

    @Override
    protected void onNewRequestParams(Map<String, Object> params)
    {
        super.onNewRequestParams(params);
        final String sourceID = getArguments().getString("com.jalmevio.songfanatik.SourceId");
        // The same source ID goes under both keys, so one param set is built for either source
        // type without checking which one applies.
        params.put("video_id", sourceID);
        params.put("songoff_id", sourceID);

        SfSession session = SfSession.getSession();
        if (session.isValid())
        {
            // user_id is sent only for a valid session; otherwise the request carries no user.
            params.put("user_id", session.userID);
        }
        // Recorded even when the session is invalid, so onResume later compares against whatever
        // ID the session held at build time.
        mLastUserID = session.userID;
        // Each value is turned into a string with String.valueOf, so Integer 3 becomes "3" and a
        // null value becomes "null".
        mLastParams = new ArrayMap<>(params.size());
        for (Map.Entry<String, Object> param : params.entrySet())
        {
            mLastParams.put(param.getKey(), String.valueOf(param.getValue()));
        }
        ((CommentAdapter) getDataAdapter()).mChildParams = mLastParams;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SfSession session = SfSession.getSession();
        // A user change between requests, such as signing in or out in another screen, means a
        // reload on return.
        if (!session.userID.equals(mLastUserID))
        {
            forceReload();
        }
    }

    /**
     * Row clicks do nothing; every action comes from the listeners on the row's own child views.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
    }

    /**
     * Binds comments for the list. Every clickable child view carries its Comment2 or User as its
     * tag, and onClick reads that tag to act.
     */
    public static class CommentAdapter extends ArrayAdapter<Comment2> implements View.OnClickListener,
            ApiJsonObjectRequest.Listener
    {
        /**
         * Set by the fragment and passed unchanged to loadMoreReplies.
         */
        public Map<String, String> mChildParams;
        /**
         * Pool of reply views taken off recycled rows; getView fills it before rebuilding a row's
         * replies and draws from it. When it is empty, poll returns null and makeCommentView
         * inflates a new view.
         */
        private final Queue<View> mChildCommentViews = new ArrayDeque<>();
        private final boolean mFormatCount;
        /**
         * Endpoints fixed once at construction from the source type.
         */
        private final String mUpvoteUrl, mDownvoteUrl, mUnvoteUrl, mChildUrl;
        private static final int DATE_UTILS_FLAGS = DateUtils.FORMAT_ABBREV_RELATIVE;

        public CommentAdapter(Context context, List<Comment2> list, int sourceType)
        {
            // Resource 0 because getView inflates its own layouts and never uses the ArrayAdapter
            // default.
            super(context, 0, list);
            final int screenLayout = context.getResources().getConfiguration().screenLayout;
            // Compact vote counts on small and normal screens
            mFormatCount = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
            // Any source type other than these two throws, so every field below is always set.
            if (sourceType == App.VAL_SOURCE_TYPE_VIDEO)
            {
                mUpvoteUrl = "https://api.vocalapp.example/apiv1.4/video_comment_vote/upvote";
                mDownvoteUrl = "https://api.vocalapp.example/apiv1.4/video_comment_vote/downvote";
                mUnvoteUrl = "https://api.vocalapp.example/apiv1.4/video_comment_vote/remove_vote";
                mChildUrl = "https://api.vocalapp.example/apiv1.4/public_video_comment/fetch_video_comments" + "?is_android=1";
            }
            else if (sourceType == App.VAL_SOURCE_TYPE_SONG_OFF)
            {
                mUpvoteUrl = "https://api.vocalapp.example/apiv1.4/songoff_video_comment_vote/upvote";
                mDownvoteUrl = "https://api.vocalapp.example/apiv1.4/songoff_video_comment_vote/downvote";
                mUnvoteUrl = "https://api.vocalapp.example/apiv1.4/songoff_video_comment_vote/remove_vote";
                mChildUrl = "https://api.vocalapp.example/apiv1.4/public_songoff_video_comment/fetch_video_comments" + "?is_android=1";
            }
            else
            {
                throw new IllegalArgumentException("invalid sourceType");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Comment2 comment = getItem(position);
            // On a fresh row makeCommentView inflates a new view, so the reply and earlier
            // listeners are attached only then; recycled rows keep theirs.
            View rootView = makeCommentView(comment, convertView, R.layout.item_comment2, parent);
            if (convertView == null)
            {
                rootView.findViewById(R.id.replyButton).setOnClickListener(this);
                rootView.findViewById(R.id.earlierButton).setOnClickListener(this);
            }
            // The tag is set on every bind because a recycled row may now show a different
            // comment.
            rootView.findViewById(R.id.replyButton).setTag(comment);
            // Earlier-reply controls show only while more replies exist. During a load the button
            // is made INVISIBLE, not GONE, so it keeps its space while the indicator shows.
            if (comment.hasMoreReplies())
            {
                rootView.findViewById(R.id.earlierControls).setVisibility(View.VISIBLE);
                TextView button = (TextView) rootView.findViewById(R.id.earlierButton);
                View indicator = rootView.findViewById(R.id.earlierLoadingIndicator);
                if (comment.isLoadingReplies())
                {
                    button.setVisibility(View.INVISIBLE);
                    indicator.setVisibility(View.VISIBLE);
                }
                else
                {
                    // The label depends on whether any replies are loaded yet: 0 loaded gives the
                    // view-replies text, 1 or more gives the earlier-replies text.
                    button.setText(comment.numRepliesLoaded() > 0 ?
                            R.string.label_btn_earlier_replies : R.string.label_btn_view_replies);
                    button.setVisibility(View.VISIBLE);
                    button.setTag(comment);
                    indicator.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                rootView.findViewById(R.id.earlierControls).setVisibility(View.GONE);
            }
            // Every reply view in the row moves to the shared pool before being removed. Example:
            // a row with 3 reply views rebound to a comment with 2 replies pushes 3 and polls 2,
            // leaving 1 for the next row.
            final ViewGroup container = (ViewGroup) rootView.findViewById(R.id.childComments);
            for (int i = 0; i < container.getChildCount(); i++)
            {
                mChildCommentViews.offer(container.getChildAt(i));
            }
            container.removeAllViews();
            // Walks the iterator backwards with hasPrevious/previous, adding replies to the
            // container in that order.
            ListIterator<Comment2> li = comment.repliesReverseIterator();
            while (li.hasPrevious())
            {
                Comment2 child = li.previous();
                View childView = mChildCommentViews.poll();
                childView = makeCommentView(child, childView, R.layout.item_comment2_child, container);
                container.addView(childView);
            }
            return rootView;
        }

        /**
         * Used for both top-level and reply layouts, so both must have the avatar, tUsername,
         * tDate, tComment, upvoteButton, downvoteButton and commentControls views. Listeners and
         * drawables are set up only when a view is inflated; data is rebound on every call.
         */
        protected View makeCommentView(Comment2 comment, View rootView, int layoutRes, ViewGroup container)
        {
            if (rootView == null)
            {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                final Resources res = getContext().getResources();
                rootView = inflater.inflate(layoutRes, container, false);

                rootView.findViewById(R.id.avatar).setOnClickListener(this);
                TextView usernameLabel = (TextView) rootView.findViewById(R.id.tUsername);
                usernameLabel.setPaintFlags(usernameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                usernameLabel.setOnClickListener(this);

                // mutate gives each row its own drawable state, so one row's checked state does
                // not change the same drawable in other rows.
                final Drawable drwUpvote = res.getDrawable(R.drawable.selector_btn_upvote).mutate();
                TextView btnUpvote = (TextView) rootView.findViewById(R.id.upvoteButton);
                btnUpvote.setCompoundDrawablesWithIntrinsicBounds(drwUpvote, null, null, null);
                btnUpvote.setOnClickListener(this);

                final Drawable drwDownvote = res.getDrawable(R.drawable.selector_btn_downvote).mutate();
                TextView btnDownvote = (TextView) rootView.findViewById(R.id.downvoteButton);
                btnDownvote.setCompoundDrawablesWithIntrinsicBounds(drwDownvote, null, null, null);
                btnDownvote.setOnClickListener(this);

                rootView.setOnClickListener(null);
            }

            User user = comment.getCommentator();
            NetworkImageView avatarView = (NetworkImageView) rootView.findViewById(R.id.avatar);
            avatarView.setTag(user);
            // The avatar background colour comes from the commentator's account type.
            avatarView.setBackgroundColor(user.getAccountType().getAccountColor());
            SfApplication.setImageUrl(avatarView, user.getAvatarUrl());

            TextView usernameLabel = (TextView) rootView.findViewById(R.id.tUsername);
            usernameLabel.setTag(user);
            usernameLabel.setText(user.getUserName());

            // Minimum resolution is one hour, so a comment 30 minutes old counts as 0 hours rather
            // than in minutes.
            CharSequence csDate = DateUtils.getRelativeTimeSpanString(
                    comment.getDatePosted().getTime(),
                    System.currentTimeMillis(),
                    DateUtils.HOUR_IN_MILLIS, DATE_UTILS_FLAGS);
            TextView dateLabel = (TextView) rootView.findViewById(R.id.tDate);
            dateLabel.setText(csDate);

            TextView commentLabel = (TextView) rootView.findViewById(R.id.tComment);
            commentLabel.setText(comment.getText());

            setupVoteCounters(comment, rootView.findViewById(R.id.commentControls));

            return rootView;
        }

        /**
         * The view passed in must contain both vote buttons. onClick passes a button's parent, so
         * the two buttons must share one parent. Counts are compacted by Utils.formatCount only
         * when mFormatCount is set.
         */
        protected void setupVoteCounters(Comment2 comment, View view)
        {
            long upvotes = comment.getNumUpvotes();
            CheckedTextView btnUpvote = (CheckedTextView) view.findViewById(R.id.upvoteButton);
            btnUpvote.setTag(comment);
            btnUpvote.setChecked(comment.isUpvoted());
            btnUpvote.setText(mFormatCount ? Utils.formatCount(upvotes) : Long.toString(upvotes));

            long downvotes = comment.getNumDownvotes();
            CheckedTextView btnDownvote = (CheckedTextView) view.findViewById(R.id.downvoteButton);
            btnDownvote.setTag(comment);
            btnDownvote.setChecked(comment.isDownvoted());
            btnDownvote.setText(mFormatCount ? Utils.formatCount(downvotes) : Long.toString(downvotes));

            view.invalidate();
        }

        @Override
        public void onClick(View v)
        {
            // The tag is the User set in makeCommentView. The view's context is cast to Activity,
            // so it must be one.
            if (v.getId() == R.id.avatar || v.getId() == R.id.tUsername)
            {
                Intent profileIntent = new Intent(v.getContext(), ProfileActivity.class);
                profileIntent.putExtra("com.jalmevio.songfanatik.User", (User) v.getTag());
                Utils.startActivityFromOrigin((Activity) v.getContext(), profileIntent, v);
            }
            else if (v.getId() == R.id.upvoteButton)
            {
                if (SfSession.getSession().isValid())
                {
                    Comment2 comment = (Comment2) v.getTag();
                    // A checked button means the comment already has that vote, so a click removes
                    // it; otherwise the click casts it. The counts are redrawn at once from the
                    // comment's own state.
                    if (((CheckedTextView) v).isChecked())
                    {
                        comment.unVote(mUnvoteUrl);
                    }
                    else
                    {
                        comment.upVote(mUpvoteUrl);
                    }
                    setupVoteCounters(comment, (View) v.getParent());
                }
                else
                {
                    // Signed-out users are sent to sign in instead of voting.
                    getContext().startActivity(new Intent(getContext(), SignInActivity.class));
                }
            }
            else if (v.getId() == R.id.downvoteButton)
            {
                if (SfSession.getSession().isValid())
                {
                    Comment2 comment = (Comment2) v.getTag();
                    if (((CheckedTextView) v).isChecked())
                    {
                        comment.unVote(mUnvoteUrl);
                    }
                    else
                    {
                        comment.downVote(mDownvoteUrl);
                    }
                    setupVoteCounters(comment, (View) v.getParent());
                }
                else
                {
                    getContext().startActivity(new Intent(getContext(), SignInActivity.class));
                }
            }
            else if (v.getId() == R.id.earlierButton)
            {
                Comment2 comment = (Comment2) v.getTag();
                // The adapter is the listener for the reply request; redrawing right away lets the
                // row show its new loading state.
                comment.loadMoreReplies(mChildUrl, mChildParams, this);
                notifyDataSetChanged();
            }
            else if (v.getId() == R.id.replyButton)
            {
                // A signed-in reply click is passed on to the hosting context, which must
                // implement View.OnClickListener; the button's tag carries the comment.
                if (SfSession.getSession().isValid())
                {
                    ((View.OnClickListener) v.getContext()).onClick(v);
                }
                else
                {
                    getContext().startActivity(new Intent(getContext(), SignInActivity.class));
                }
            }
        }

        @Override
        public void onResponse(ApiJsonObjectRequest request, JSONObject response)
        {
            // Reply data is kept in the Comment2 itself, so success and failure both only redraw
            // the rows.
            notifyDataSetChanged();
        }

        @Override
        public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
        {
            notifyDataSetChanged();
        }
    }

}
