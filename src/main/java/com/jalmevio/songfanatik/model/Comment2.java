/*
 * Represents a comment parsed from the server, with vote counts, the viewer's own vote and, for
 * top-level comments, a growing list of loaded replies. A vote changes the counts at once and then
 * sends a request. ensureFields first cancels any unfinished vote and rolls it back, and a failed
 * vote restores the saved copies. Replies are fetched page by page through loadMoreReplies; each
 * response appends them, advances the paging token and offset, and is passed once to the caller's
 * listener. Equality and hashing use the comment ID only.
 */
package com.jalmevio.songfanatik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment2 implements Parcelable, ApiJsonObjectRequest.Listener {
    private final String commentID;
    private final String text;
    private final User commentator;
    private final Date postDate;
    /**
     * The Tmp fields keep the values from before the latest optimistic vote, so a failed or
     * cancelled request can be undone.
     */
    private long numUpvotes, numUpvotesTmp;
    private long numDownvotes, numDownvotesTmp;
    private long numReplies;
    /**
     * 1 means upvoted, -1 downvoted, 0 no vote.
     */
    private byte userAction, userActionTmp;
    /**
     * Non-null only for parent comments; replies built from a page are children with no list.
     */
    private final List<Comment2> replies;

    private ApiJsonObjectRequest actionRequest;
    private ApiJsonObjectRequest loadRequest;
    private ApiJsonObjectRequest.Listener loadRequestListener;
    private String pageToken;
    /**
     * An empty offset marks that the server reported no further page.
     */
    private String pageOffset;
    /**
     * Page size for the next reply request; it starts at 2 and grows by one after each successful
     * page.
     */
    private int resultLimit;
    private boolean loadingReplies;

    public Comment2(JSONObject obj, boolean isParent) {
        commentID = obj.optString("comment_id");
        text = obj.optString("comment");
        commentator = new User(obj.optJSONObject("commentator"));
        // The server timestamp is in seconds, while Date takes milliseconds.
        postDate = new Date(obj.optLong("date_posted_ts") * 1000);
        numUpvotes = numUpvotesTmp = obj.optLong("no_of_upvotes");
        numDownvotes = numDownvotesTmp = obj.optLong("no_of_downvotes");
        numReplies = obj.optLong("no_of_replies");
        userAction = userActionTmp = (byte) obj.optInt("user_action");
        replies = isParent ? new ArrayList<>() : null;
        pageToken = "";
        pageOffset = "0";
        resultLimit = 2;
        loadingReplies = false;
    }

    public String getCommentID() {
        return commentID;
    }

    public String getText() {
        return text;
    }

    public User getCommentator() {
        return commentator;
    }

    public Date getDatePosted() {
        return postDate;
    }

    public long getNumUpvotes() {
        return numUpvotes;
    }

    public long getNumDownvotes() {
        return numDownvotes;
    }

    public long getNumReplies() {
        return numReplies;
    }

    public boolean isUpvoted() {
        return userAction == 1;
    }

    public boolean isDownvoted() {
        return userAction == -1;
    }

    /**
     * Called through ensureFields before each vote, so the snapshot holds the last settled state.
     */
    private void saveFields() {
        userActionTmp = userAction;
        numUpvotesTmp = numUpvotes;
        numDownvotesTmp = numDownvotes;
    }

    private void restoreFields() {
        userAction = userActionTmp;
        numUpvotes = numUpvotesTmp;
        numDownvotes = numDownvotesTmp;
    }

    /**
     * Cancels a pending vote request and rolls back its optimistic changes, then saves the current state.
     */
    private void ensureFields() {
        if (actionRequest != null && !actionRequest.hasHadResponseDelivered()) {
            actionRequest.cancel();

            restoreFields();
        }

        saveFields();
    }

    /**
     * @param url URL of comment action endpoint
     */
    private void queueAction(String url) {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("comment_id", getCommentID());
        params.put("user_id", SfSession.getSession().userID);
        params.put("access_token", SfSession.getSession().accessToken);

        // Only the latest vote request is kept; ensureFields cancels the previous one if no
        // response has been delivered for it.
        actionRequest = new ApiJsonObjectRequest(url, params);
        actionRequest.setListener(this);
        SfApplication.queue(actionRequest);
    }

    /**
     * @param url URL of comment upvote endpoint
     */
    public void upVote(String url) {
        ensureFields();

        // Upvoting an upvoted comment changes nothing and sends nothing. Example: downvoted with 4
        // up and 2 down becomes upvoted with 5 up and 1 down.
        if (!isUpvoted()) {
            if (isDownvoted())
                --numDownvotes;
            userAction = 1;
            ++numUpvotes;

            queueAction(url);
        }
    }

    /**
     * @param url URL of comment downvote endpoint
     */
    public void downVote(String url) {
        ensureFields();

        // The mirror of upVote: upvoted with 5 up and 1 down becomes downvoted with 4 up and 2
        // down.
        if (!isDownvoted()) {
            if (isUpvoted())
                --numUpvotes;
            userAction = -1;
            ++numDownvotes;

            queueAction(url);
        }
    }

    /**
     * @param url URL of comment unvote endpoint
     */
    public void unVote(String url) {
        ensureFields();

        // Removes whichever vote is present; with no vote, nothing changes and no request is sent.
        if (isUpvoted() || isDownvoted()) {
            if (isUpvoted())
                --numUpvotes;
            if (isDownvoted())
                --numDownvotes;
            userAction = 0;

            queueAction(url);
        }
    }

    public ListIterator<Comment2> repliesReverseIterator() {
        // Starts past the last element, so previous() walks from the end of the list back to its
        // start.
        return replies.listIterator(replies.size());
    }

    public int numRepliesLoaded() {
        return replies.size();
    }

    public boolean hasMoreReplies() {
        // True only while fewer replies are loaded than numReplies and paging has not ended; for
        // example 3 of 10 with offset "5" gives true, but an empty offset gives false.
        return numRepliesLoaded() < numReplies && !pageOffset.isEmpty();
    }

    public boolean isLoadingReplies() {
        return loadingReplies;
    }

    public void loadMoreReplies(String url, Map<String, String> params, ApiJsonObjectRequest.Listener listener) {
        if (replies == null)
            throw new UnsupportedOperationException("cannot perform operation on a child comment");
        if (isLoadingReplies())
            throw new IllegalStateException("network operation is already in progress");
        if (!hasMoreReplies())
            throw new IllegalStateException("no more child comments");

        // Caller params are copied into a new map, and the four paging keys override any
        // same-named caller keys.
        Map<String, String> mParams = new ArrayMap<>(params.size() + 4);
        mParams.putAll(params);
        mParams.put("parent_id", commentID);
        mParams.put("page_token", pageToken);
        mParams.put("offset", pageOffset);
        mParams.put("limit", Integer.toString(resultLimit));

        // Set before queuing, so a second call throws until a response or an error arrives.
        loadingReplies = true;
        loadRequestListener = listener;
        loadRequest = new ApiJsonObjectRequest(url, mParams);
        loadRequest.setListener(this);
        SfApplication.queue(loadRequest);
    }

    @Override
    public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
        if (request == loadRequest) {
            JSONArray children = response.optJSONArray("comments");

            for (int i = 0; i < children.length(); ++i)
                replies.add(new Comment2(children.optJSONObject(i), false));

            // If next_offset is missing, optString yields an empty string and hasMoreReplies
            // becomes false.
            pageToken = response.optString("page_token");
            pageOffset = response.optString("next_offset");
            // Each page asks for one more reply than the last: 2, then 3, then 4.
            ++resultLimit;
            loadingReplies = false;

            // The listener is one-shot and is cleared before a result is delivered, so the listener
            // may ask for the next page.
            ApiJsonObjectRequest.Listener listener = loadRequestListener;
            loadRequestListener = null;
            if (listener != null) {
                listener.onResponse(request, response);
            }
        }
    }

    @Override
    public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
        // A successful vote needs no handling because the counts already changed; on failure the
        // snapshot from before this vote is restored.
        if (request == actionRequest) {
            actionRequest.markDelivered();

            restoreFields();
        } else if (request == loadRequest) {
            // Only a non-recoverable error ends paging by clearing the token and offset; otherwise
            // the same page can be requested again.
            if (! Utils.isUserRecoverable(error)) {
                pageToken = "";
                pageOffset = "";
            }
            loadingReplies = false;

            ApiJsonObjectRequest.Listener listener = loadRequestListener;
            loadRequestListener = null;
            if (listener != null) {
                listener.onErrorResponse(request, error);
            }
        }
    }

    public void addReply(Comment2 reply) {
        // The reply goes to the front only if some replies are already loaded; otherwise only the
        // count grows.
        if (numRepliesLoaded() > 0)
            replies.add(0, reply);

        ++numReplies;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        result = prime * result + commentID.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Comment2))
			return false;
		Comment2 other = (Comment2) obj;
        return commentID.equals(other.commentID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(commentID);
        dest.writeString(text);
        // Only ID, text, commentator and date are written; votes, replies and paging state are not
        // parceled.
        dest.writeParcelable(commentator, 0);
        dest.writeLong(postDate.getTime());
    }

    protected Comment2(Parcel in) {
        commentID = in.readString();
        text = in.readString();
        commentator = in.readParcelable(User.class.getClassLoader());
        postDate = new Date(in.readLong());
        // A parceled comment has no reply list, so it acts as a child and loadMoreReplies throws
        // UnsupportedOperationException.
        replies = null;
    }

    public static final Parcelable.Creator<Comment2> CREATOR = new Parcelable.Creator<Comment2>() {
        public Comment2 createFromParcel(Parcel source) {
            return new Comment2(source);
        }
        public Comment2[] newArray(int size) {
            return new Comment2[size];
        }
    };
}
