/*
 * Shows another user's profile and lets the signed-in user follow or unfollow them. The base
 * ProfileFragment loads the profile; the onResponse override then reads the follower count and,
 * when signed in, fetchStatus asks whether the session user follows the viewed one. The follow
 * button toggles between follow and unfollow. Each updates mIsFollowing from the reply and moves
 * the local follower count by one. mRequest holds whichever request started last so onDestroyView
 * can cancel it, and mLastUserID records which session user the follow status belongs to.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.FuseBoxx;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment for browsing the profiles of users other than the current
 * {@link com.jalmevio.songfanatik.etc.SfSession SfSession}'s user.
 */
public class ProfileOtherFragment extends ProfileFragment {

    /**
     * Request code for the sign-in activity started from onClick and checked in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0x51;

    private String mUserID;
    /**
     * Follower count shown on the stat button. It is -1 when the profile stats lack
     * no_of_followers, and it is adjusted locally after each follow or unfollow instead of being
     * fetched again.
     */
    private long mFollowerCount;
    private boolean mIsFollowing;

    private ViewGroup mInfoContainer;
    private CheckedTextView mFollowButton;
    private Button mFollowersButton;

    private ApiJsonObjectRequest mRequest;
    /**
     * Session user ID at the time the follow status last arrived, null until fetchStatus succeeds.
     * onClick compares it with the current session to know mIsFollowing still applies.
     */
    private String mLastUserID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a User under this key; only its ID is kept.
        User user = getArguments().getParcelable("com.jalmevio.songfanatik.User");
        mUserID = user.getUserID();

        mFollowerCount = 0;
        mIsFollowing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        mInfoContainer = (ViewGroup)layout.findViewById(R.id.infoContainer);
        // Setup a "follow" button
        mFollowButton = (CheckedTextView)mInfoContainer.findViewById(R.id.actionButton);
        mFollowButton.setOnClickListener(this);
        // Setup a stat button
        mFollowersButton = (Button)mInfoContainer.findViewById(R.id.followersButton);

        return layout;
    }

    /** Reads the follower count from the profile response, then checks the follow status if signed in. */
    @Override
    public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
        super.onResponse(request, response);
        // Read only after the base class has handled the same response.
        mFollowerCount = mProfileStats.optLong("no_of_followers", -1);

        if (SfSession.getSession().isValid()) {
            // Signed-out viewers skip the status check, which leaves mLastUserID unset, so a tap
            // on follow leads to sign-in.
            fetchStatus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels whichever request is pending so its listener does not touch the views cleared
        // below.
        if(mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        mInfoContainer = null;
        mFollowButton = null;
        mFollowersButton = null;
    }

    private void setupFollowButton() {
        // Label and checked state both follow mIsFollowing, so the button reads as a toggle.
        mFollowButton.setText(mIsFollowing ? R.string.label_btn_unfollow : R.string.label_btn_follow);
        mFollowButton.setChecked(mIsFollowing);
    }

    private void fetchStatus() {
        showNetworkOverlay();

        Map<String, String> params = new ArrayMap<String, String>(2);
        // user_id_a is the session user and user_id_b the viewed user. In the reply,
        // is_following_b equal to 1 marks the session user as following, and a missing value reads
        // as 0.
        params.put("user_id_a", SfSession.getSession().userID);
        params.put("user_id_b", mUserID);

        mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/public_user/check_following",
                                             params);
        mRequest.setListener(new ApiJsonObjectRequest.Listener() {
            public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
                mLastUserID = SfSession.getSession().userID;
                mIsFollowing =  response.optInt("is_following_b") == 1;
                setupFollowButton();
                hideNetworkOverlay();
            }
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
                ProfileOtherFragment.this.onErrorResponse(request, error);
            }
        });
        setRetryRequest(mRequest);
        SfApplication.queue(mRequest);
    }

    private void follow() {
        showNetworkOverlay();

        Map<String, String> params = new ArrayMap<String, String>(3);
        // follower_id carries the viewed user's ID, user_id carries the session user's, and
        // access_token goes with the change.
        params.put("follower_id", mUserID);
        params.put("user_id", SfSession.getSession().userID);
        params.put("access_token", SfSession.getSession().accessToken);

        mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/user/follow_user", params);
        mRequest.setListener(new ApiJsonObjectRequest.Listener() {
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
                mIsFollowing = response.optInt("is_following") == 1;
                setupFollowButton();

                // The count rises by one locally, so 41 becomes 42 on the button, and an unknown
                // count of -1 becomes 0.
                setupStatButton(mFollowersButton, R.plurals.format_btn_followers, ++mFollowerCount);

                hideNetworkOverlay();
                FuseBoxx.registerFollowEvent(true);
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
                ProfileOtherFragment.this.onErrorResponse(request, error);
            }
        });
        setRetryRequest(mRequest);
        SfApplication.queue(mRequest);
    }

    private void unfollow() {
        showNetworkOverlay();

        Map<String, String> params = new ArrayMap<String, String>(3);
        params.put("follower_id", mUserID);
        params.put("user_id", SfSession.getSession().userID);
        params.put("access_token", SfSession.getSession().accessToken);

        mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/user/unfollow_user", params);
        mRequest.setListener(new ApiJsonObjectRequest.Listener() {
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
                mIsFollowing = response.optInt("is_following") == 1;
                setupFollowButton();

                // The count drops by one locally, the mirror of follow().
                setupStatButton(mFollowersButton, R.plurals.format_btn_followers, --mFollowerCount);

                hideNetworkOverlay();
                FuseBoxx.registerFollowEvent(false);
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
                ProfileOtherFragment.this.onErrorResponse(request, error);
            }
        });
        setRetryRequest(mRequest);
        SfApplication.queue(mRequest);
    }

    @Override
    public void onClick(View view) {
        if (view == mFollowButton) {
            SfSession session = SfSession.getSession();
            // Only act when the follow status was fetched for the current session's user
            if (session.isValid() && session.userID.equals(mLastUserID)) {
                // The current follow state picks the opposite action.
                if (mIsFollowing) {
                    unfollow();
                } else {
                    follow();
                }
            } else {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                // Started for a result so onActivityResult can fetch the follow status once
                // sign-in succeeds.
                startActivityForResult(intent, RC_SIGN_IN);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // A cancelled sign-in leaves the status untouched; other request codes go to the base
            // class.
            if (resultCode == Activity.RESULT_OK) {
                fetchStatus();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
