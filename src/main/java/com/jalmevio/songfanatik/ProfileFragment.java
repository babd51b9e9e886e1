/*
 * Shows a user's profile as two stacked panes, an info pane and a video pane, whose layout weights
 * one animator trades so that only one pane is expanded at a time. The profile request fills four
 * cached sections (info, stats, awards, achievements). The setup methods read these caches when
 * the view is built, and again when a response arrives while the fragment is visible. An overlay
 * inflated on first use in the info pane shows progress, errors and retry/cancel buttons, and its
 * flag stops a second refresh while one is pending. The account type, which a response can change,
 * decides the video header, which stat buttons show, whether awards show and which child video
 * fragment is attached.
 */
package com.jalmevio.songfanatik;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.AchieveDescDialog;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.Achievement;
import com.jalmevio.songfanatik.model.AwardStat;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays a user's profile information and videos. The shown stats, awards
 * and video list depend on the user's account type: REGULAR and UNKNOWN
 * accounts get recently watched videos and a discovered stat, other accounts
 * get user videos, user videos/with votes stats and awards.
 */
public class ProfileFragment extends Fragment implements OnClickListener,
        ApiJsonObjectRequest.Listener {

    /**
     * Shared placeholders used until a response arrives, so the setup methods get non-null input
     * when the view is first built; the empty stats object makes every stat fall back to -1.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();
    private static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    private TextView mVideoToggle;
    private TextView mInfoToggle;

    private ViewGroup mVideoContainer;
    private ViewGroup mInfoContainer;
    private ScrollView mScroller;

    private NetworkImageView mAvatarView;
    private ImageView mAccountView;
    private TextView mNameLabel;
    private TextView mLocationLabel;
    private View mLinkContainer;
    private TextView mLinkLabel;
    private TextView mDescriptionLabel;
    private Button mFollowersButton;
    private Button mFollowingButton;
    private Button mPlaylistButton;
    private Button mUserVideosButton;
    private Button mWithVotesButton;
    private Button mDiscoveredButton;
    private ViewGroup mAwardContainer;
    private ViewGroup mAwardList;
    private ViewGroup mAchieveList;

    private View mNetworkOverlay;
    private TextView mMessageView;
    private View mProgress;
    private View mActionContainer;

    private TextAppearanceSpan mStatSpan;

    /**
     * Copied from the User argument in onCreate. mAccount and mAvatarUrl can be replaced later by
     * values from the "info" section of a response.
     */
    private String mUserID;
    private AccountType mAccount;
    private String mAvatarUrl;
    private ApiJsonObjectRequest mProfileRequest = null;
    /**
     * Last request sent by refreshProfile. A retry queues a clone of it and keeps the clone here.
     * While it is non-null, onViewStateRestored does not start a new refresh.
     */
    private ApiJsonObjectRequest mRetryRequest = null;
    /**
     * Kept after an error so that onCreateView can show the error again on a rebuilt view.
     */
    private VolleyError mRequestError = null;
    private ValueAnimator mExpandAnim;

    /**
     * True on every screen size except xlarge, where stat counts are shown as plain digits instead
     * of through Utils.formatCount.
     */
    private boolean mFormatCount;

    /**
     * Last received section of each kind, or the empty placeholders. A section missing from a
     * response keeps its previous value.
     */
    protected JSONObject mProfileInfo;
    protected JSONObject mProfileStats;
    protected JSONArray mProfileAwards;
    protected JSONArray mProfileAchievements;

    /**
     * True when the info pane has weight 1 and the video pane 0. It starts true in onCreate, and
     * onClick toggles it together with the animator.
     */
    private boolean mInfoExpanded;

    /**
     * Set by showNetworkOverlay and cleared by hideNetworkOverlay and showError. It stops
     * refreshProfile from queueing a duplicate request.
     */
    private boolean mIsRefreshingProfile = false;

    @Override
    public void onClick(View v) {
        // The info header expands the info pane when it is collapsed. Tapped again while expanded,
        // it reloads the profile instead.
        if (v == mInfoToggle) {
            if (!mInfoExpanded) {
                mExpandAnim.start();
                mInfoExpanded = true;
            } else {
                refreshProfile();
            }
        } else if (v == mVideoToggle || v == mUserVideosButton) {
            // Collapsing the info pane also attaches the video fragment. The first attach can
            // happen here or in onCreateView, whichever runs first with the pane collapsed.
            if (mInfoExpanded) {
                mExpandAnim.reverse();
                mInfoExpanded = false;
                setupVideoFragments();
            }
        } else if (v == mFollowersButton) {
            // Each list screen gets the same User argument from makeIntent, plus an endpoint and
            // an array resource for its title.
            Intent intent = makeIntent(ListProfileUsersActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Url",
                    "http://api.videoapp.example/apiv1.4/public_user/fetch_followers");
            intent.putExtra("com.jalmevio.songfanatik.Label", R.array.title_followers);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v == mFollowingButton) {
            Intent intent = makeIntent(ListProfileUsersActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Url",
                    "http://api.videoapp.example/apiv1.4/public_user/fetch_following");
            intent.putExtra("com.jalmevio.songfanatik.Label", R.array.title_following);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v == mPlaylistButton) {
            Intent intent = makeIntent(ListProfileVideosActivity.class);
            intent.putExtra(
                    "com.jalmevio.songfanatik.Url",
                    "http://api.videoapp.example/apiv1.4/public_user_playlist/fetch_playlist?is_android=1");
            intent.putExtra("com.jalmevio.songfanatik.Label", R.array.title_playlist);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v == mWithVotesButton) {
            Intent intent = makeIntent(ListProfileVideosActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Url",
                    "http://api.videoapp.example/apiv1.4/public_user_video/fetch_videos_with_votes?is_android=1");
            intent.putExtra("com.jalmevio.songfanatik.Label", R.array.title_with_votes);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v == mDiscoveredButton) {
            Intent intent = makeIntent(ListProfileUsersActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Url",
                    "http://api.videoapp.example/apiv1.4/public_user/fetch_discovered_artists");
            intent.putExtra("com.jalmevio.songfanatik.Label", R.array.title_discovered);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v.getId() == R.id.awardGuideButton) {
            // The guide dialog gets an up intent that returns to a ProfileActivity for the same
            // user.
            Intent upIntent = new Intent(getActivity(), ProfileActivity.class);
            upIntent.putExtra("com.jalmevio.songfanatik.User",
                    (Parcelable) getArguments().getParcelable("com.jalmevio.songfanatik.User"));

            Intent intent = new Intent(getActivity(), LayoutViewerDialog.class);
            intent.putExtra("com.jalmevio.songfanatik.Label", R.string.title_dialog_award);
            intent.putExtra("com.jalmevio.songfanatik.Layout", R.layout.guide_awards);
            intent.putExtra("com.jalmevio.songfanatik.UpIntent", upIntent);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v.getId() == R.id.achieveGuideButton) {
            Intent upIntent = new Intent(getActivity(), ProfileActivity.class);
            upIntent.putExtra("com.jalmevio.songfanatik.User",
                    (Parcelable) getArguments().getParcelable("com.jalmevio.songfanatik.User"));

            Intent intent = new Intent(getActivity(), AchieveDescDialog.class);
            intent.putExtra("com.jalmevio.songfanatik.UpIntent", upIntent);
            Utils.startActivityFromOrigin(getActivity(), intent, v);
        } else if (v.getId() == R.id.retryButton) {
            // Puts the overlay back to its progress state, then queues a copy of the last request
            // rather than the request object that already ran. The copy becomes the new retry
            // request.
            showNetworkOverlay();
            mRetryRequest = mRetryRequest.clone();
            SfApplication.queue(mRetryRequest);
        } else if (v.getId() == R.id.cancelButton) {
            // Cancelling only hides the overlay and clears the refreshing flag, so tapping the
            // info header again can start a new request.
            hideNetworkOverlay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drives the pane weights from 0 to 1. start() expands the info pane and reverse()
        // collapses it.
        mExpandAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        mExpandAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params;

                params = (LinearLayout.LayoutParams) mInfoContainer
                        .getLayoutParams();
                // Info and video weights always add up to 1. For example, at animated value 0.25
                // the info pane has weight 0.25 and the video pane 0.75.
                params.weight = (Float) animation.getAnimatedValue();
                mInfoContainer.setLayoutParams(params);
                // Holds the info scroller at the top while the pane resizes.
                mScroller.scrollTo(0, 0);

                params = (LinearLayout.LayoutParams) mVideoContainer
                        .getLayoutParams();
                params.weight = 1 - (Float) animation.getAnimatedValue();
                mVideoContainer.setLayoutParams(params);
            }
        });
        mInfoExpanded = true;

        int layout = getResources().getConfiguration().screenLayout;
        // Masks out the size class of the screen layout; only XLARGE turns count formatting off.
        mFormatCount = (layout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE;

        mProfileAwards = mProfileAchievements = EMPTY_JSON_ARRAY;
        mProfileInfo = mProfileStats = EMPTY_JSON_OBJECT;

        // Requires a User parcelable in the arguments; the ID, account type and avatar URL are
        // read from it once, here.
        User user = getArguments().getParcelable("com.jalmevio.songfanatik.User");
        mUserID = user.getUserID();
        mAccount = user.getAccountType();
        mAvatarUrl = user.getAvatarUrl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any outstanding request so that no response is delivered to a destroyed
        // fragment.
        if (mProfileRequest != null) {
            mProfileRequest.cancel();
            mProfileRequest = null;
        }
        if (mRetryRequest != null) {
            mRetryRequest.cancel();
            mRetryRequest = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built with the attached activity as context and shared by every stat button. It is null
        // again after onDetach.
        mStatSpan = new TextAppearanceSpan(activity,
                android.R.style.TextAppearance_Medium_Inverse);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mStatSpan = null;
    }

    /**
     * Sends a request to the server for profile information for this user.
     */
    protected void refreshProfile() {
        // Does nothing while a request is pending. The flag is raised by showNetworkOverlay before
        // the request is queued and cleared when the response or error is handled.
        if (!mIsRefreshingProfile) {
            Map<String, String> params = new ArrayMap<String, String>(1);
            params.put("user_id", mUserID);

            mProfileRequest = new ApiJsonObjectRequest(
                    "http://api.videoapp.example/apiv1.4/public_user/retrieve_user_p",
                    params);
            mProfileRequest.setListener(this);
            // The new request also becomes the retry request, which stops onViewStateRestored from
            // refreshing again for this fragment instance.
            setRetryRequest(mProfileRequest);
            showNetworkOverlay();
            SfApplication.queue(mProfileRequest);
        }
    }

    /**
     * Sets a retry request.
     * 
     * @param request
     *            Request that is sent again when retrying
     */
    protected void setRetryRequest(ApiJsonObjectRequest request) {
        mRetryRequest = request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the view from the cached state, so a view rebuilt after a response shows the last
        // data without sending a new request.
        View layout = inflater.inflate(R.layout.profile, container, false);

        mInfoToggle = (TextView) layout.findViewById(R.id.infoToggle);
        mInfoToggle.setOnClickListener(this);
        mVideoToggle = (TextView) layout.findViewById(R.id.videoToggle);
        mVideoToggle.setOnClickListener(this);

        mInfoContainer = (ViewGroup) layout.findViewById(R.id.infoContainer);
        mVideoContainer = (ViewGroup) layout
                .findViewById(R.id.videoGridContainer);

        mScroller = (ScrollView) mInfoContainer.findViewById(R.id.scroller);
        // Premium accounts get a different info layout; both stubs must provide the same view IDs
        // that are looked up below.
        if (mAccount == AccountType.PREMIUM) {
            ((ViewStub) mInfoContainer.findViewById(R.id.infoPremium))
                    .inflate();
        } else {
            ((ViewStub) mInfoContainer.findViewById(R.id.info)).inflate();
        }

        mAvatarView = (NetworkImageView) mInfoContainer
                .findViewById(R.id.avatar);
        mAvatarView.setBackgroundColor(mAccount.getAccountColor());
        SfApplication.setImageUrl(mAvatarView, mAvatarUrl);

        mAccountView = (ImageView) mInfoContainer.findViewById(R.id.account);
        mAccountView.setImageResource(mAccount.getDrawableRes());

        mNameLabel = (TextView) mInfoContainer.findViewById(R.id.tName);
        mLocationLabel = (TextView) mInfoContainer.findViewById(R.id.tLocation);
        mLinkContainer = mInfoContainer.findViewById(R.id.linkContainer);
        mLinkLabel = (TextView) mLinkContainer.findViewById(R.id.tLink);
        mDescriptionLabel = (TextView) mInfoContainer
                .findViewById(R.id.tDescription);

        mFollowersButton = (Button) mInfoContainer
                .findViewById(R.id.followersButton);
        mFollowersButton.setOnClickListener(this);
        mFollowingButton = (Button) mInfoContainer
                .findViewById(R.id.followingButton);
        mFollowingButton.setOnClickListener(this);
        mPlaylistButton = (Button) mInfoContainer
                .findViewById(R.id.playlistButton);
        mPlaylistButton.setOnClickListener(this);
        mUserVideosButton = (Button) mInfoContainer
                .findViewById(R.id.userVideosButton);
        mUserVideosButton.setOnClickListener(this);
        mWithVotesButton = (Button) mInfoContainer
                .findViewById(R.id.withVotesButton);
        mWithVotesButton.setOnClickListener(this);
        mDiscoveredButton = (Button) mInfoContainer
                .findViewById(R.id.discoveredButton);
        mDiscoveredButton.setOnClickListener(this);

        mAwardContainer = (ViewGroup) mInfoContainer
                .findViewById(R.id.awardContainer);
        mAwardContainer.findViewById(R.id.awardGuideButton).setOnClickListener(
                this);
        mAwardList = (ViewGroup) mAwardContainer.findViewById(R.id.awardList);

        mInfoContainer.findViewById(R.id.achieveGuideButton)
                .setOnClickListener(this);
        mAchieveList = (ViewGroup) mInfoContainer
                .findViewById(R.id.achieveList);

        // Fills the new views from the caches. Before any response arrives, the empty placeholders
        // give blank text and disabled stat buttons showing -1.
        setupHeaders();
        setupInfo(mProfileInfo);
        setupStats(mProfileStats);
        setupAwards(mProfileAwards);
        setupAchievements(mProfileAchievements);

        // A rebuilt view has no overlay yet, so showError does nothing here; the error appears
        // only once showNetworkOverlay has created the overlay.
        if (mRequestError != null) {
            showError(mRequestError);
        }

        // Applies the final pane weights directly instead of animating, matching the current
        // expanded state.
        if (mInfoExpanded) {
            LinearLayout.LayoutParams params;

            params = (LinearLayout.LayoutParams) mInfoContainer
                    .getLayoutParams();
            params.weight = 1.0f;
            mInfoContainer.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) mVideoContainer
                    .getLayoutParams();
            params.weight = 0.0f;
            mVideoContainer.setLayoutParams(params);

        } else {
            LinearLayout.LayoutParams params;

            params = (LinearLayout.LayoutParams) mInfoContainer
                    .getLayoutParams();
            params.weight = 0.0f;
            mInfoContainer.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) mVideoContainer
                    .getLayoutParams();
            params.weight = 1.0f;
            mVideoContainer.setLayoutParams(params);

            // With the info pane collapsed, the video pane is visible, so its child fragment is
            // attached here.
            setupVideoFragments();
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references so the old view tree is not kept after the view is destroyed.
        // The overlay is nulled too, so the next showNetworkOverlay inflates a new one into the
        // new info pane.
        mVideoToggle = null;
        mInfoToggle = null;

        mVideoContainer = null;
        mInfoContainer = null;

        mAvatarView = null;
        mAccountView = null;
        mDescriptionLabel = null;
        mLinkLabel = null;
        mLocationLabel = null;
        mNameLabel = null;
        mWithVotesButton = null;
        mUserVideosButton = null;
        mPlaylistButton = null;
        mFollowingButton = null;
        mFollowersButton = null;

        mAchieveList = null;
        mAwardList = null;
        mAwardContainer = null;

        mActionContainer = null;
        mProgress = null;
        mNetworkOverlay = null;
        mMessageView = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Refreshes only when no request has been made yet for this fragment instance. A view
        // rebuilt later reuses the cached data instead.
        if (mRetryRequest == null) {
            refreshProfile();
        }
    }

    /*
     * Shows the network indicator overlay.
     */
    protected void showNetworkOverlay() {
        // The overlay is inflated on first use and added as a child of the info pane; after that
        // it is only shown and hidden.
        if (mNetworkOverlay == null) {
            LayoutInflater factory = LayoutInflater.from(getActivity());

            mNetworkOverlay = factory.inflate(R.layout.net_indicator_w_btn,
                    mInfoContainer, false);

            mProgress = mNetworkOverlay.findViewById(android.R.id.progress);

            mMessageView = (TextView) mNetworkOverlay
                    .findViewById(android.R.id.message);

            mActionContainer = mNetworkOverlay
                    .findViewById(R.id.actionContainer);

            View button = mActionContainer.findViewById(R.id.retryButton);
            button.setOnClickListener(this);
            button = mActionContainer.findViewById(R.id.cancelButton);
            button.setOnClickListener(this);

            mInfoContainer.addView(mNetworkOverlay);
        }

        // Resets the overlay to the loading state: spinner shown, message and buttons hidden.
        mNetworkOverlay.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
        mActionContainer.setVisibility(View.GONE);
        mIsRefreshingProfile = true;
    }

    /*
     * Hides the network indicator overlay.
     */
    protected void hideNetworkOverlay() {
        mIsRefreshingProfile = false;
        if (mNetworkOverlay != null) {
            mNetworkOverlay.setVisibility(View.GONE);
        }
    }

    /*
     * Shows the given Volley error if the network indicator overlay has been
     * created.
     * 
     * @param error Volley error to display in the indicator overlay
     */
    protected void showError(VolleyError error) {
        // Clears the refreshing flag even when there is no overlay, so a later refreshProfile call
        // can run.
        mIsRefreshingProfile = false;
        if (mNetworkOverlay != null) {
            mNetworkOverlay.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mMessageView.setText(Utils.getMessage(error, getResources()));
            mMessageView.setVisibility(View.VISIBLE);

            // Retry and cancel are shown only for errors that Utils considers user-recoverable;
            // for other errors the overlay shows only the message.
            if (Utils.isUserRecoverable(error)) {
                mActionContainer.setVisibility(View.VISIBLE);
            } else {
                mActionContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
        JSONObject jsonObject;
        // Every section is optional. A missing or non-object "info" leaves the cached info,
        // account type and avatar unchanged.
        jsonObject = response.optJSONObject("info");
        if (jsonObject != null) {
            mProfileInfo = jsonObject;
            // The account type falls back to the current level, so a response without
            // "account_type" keeps the type from the User argument.
            mAccount = AccountType.getAccount(jsonObject.optInt(
                    "account_type", mAccount.getLevel()));
            mAvatarUrl = jsonObject.optString("avatar_url", mAvatarUrl);

            // When the fragment is not visible, only the caches are updated and the next
            // onCreateView applies them.
            if (isVisible()) {
                // The headers follow the account type just read.
                setupHeaders();
                setupInfo(jsonObject);
            }
        }

        jsonObject = response.optJSONObject("stats");
        if (jsonObject != null) {
            mProfileStats = jsonObject;

            if (isVisible()) {
                setupStats(jsonObject);
            }
        }

        JSONArray jsonArray;
        jsonArray = response.optJSONArray("awards");
        if (jsonArray != null) {
            mProfileAwards = jsonArray;

            if (isVisible()) {
                setupAwards(jsonArray);
            }
        }

        jsonArray = response.optJSONArray("achievements");
        if (jsonArray != null) {
            mProfileAchievements = jsonArray;

            if (isVisible()) {
                setupAchievements(jsonArray);
            }
        }

        // Once the account type is known, attaches the matching video fragment if the video pane
        // is already showing. It is skipped unless the fragment is resumed.
        if (!mInfoExpanded && isResumed()) {
            setupVideoFragments();
        }

        // Hidden last, after every section is applied; this also clears the refreshing flag.
        hideNetworkOverlay();
    }

    @Override
    public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
        // Stored so that a view rebuilt later can show the same error.
        mRequestError = error;
        showError(error);
    }

    /**
     * Regular and unknown accounts label the video pane as recently watched. Other accounts get a
     * self or others label, depending on whether the profile's ID matches the session user.
     */
    private void setupHeaders() {
        if (mAccount == AccountType.REGULAR
                || mAccount == AccountType.UNKNOWN) {
            mVideoToggle.setText(R.string.label_recently_watched);
        } else {
            if (mUserID.equals(SfSession.getSession().userID)) {
                mVideoToggle.setText(R.string.label_videos_self);
            } else {
                mVideoToggle.setText(R.string.label_videos_others);
            }
        }
    }

    private void setupInfo(JSONObject jsonObject) {
        // The avatar background and account badge are set again because a response may have
        // changed the account type or avatar URL.
        mAvatarView.setBackgroundColor(mAccount.getAccountColor());
        SfApplication.setImageUrl(mAvatarView, mAvatarUrl);

        mAccountView.setImageResource(mAccount.getDrawableRes());

        String field;
        field = jsonObject.optString("firstname");
        // Joins first and last name with one space, then trims. For example, "Ann" with no last
        // name gives "Ann", and two empty names give "".
        field = new StringBuilder(field).append(' ')
                .append(jsonObject.optString("lastname")).toString().trim();
        mNameLabel.setText(field);

        field = jsonObject.optString("location");
        mLocationLabel.setText(field);

        field = jsonObject.optString("link");
        // Each match of Utils.PATTERN_SPACES becomes a blank line, so several links show on
        // separate lines.
        field = Utils.PATTERN_SPACES.matcher(field).replaceAll("\n\n");
        // An empty link, including the default "" when the key is missing, hides the whole link
        // row.
        mLinkContainer.setVisibility(field.isEmpty() ? View.GONE : View.VISIBLE);
        mLinkLabel.setText(field, TextView.BufferType.SPANNABLE);

        field = jsonObject.optString("description");
        mDescriptionLabel.setText(field);

    }

    /**
     * Sets the button label from a plurals resource, with the count styled by mStatSpan. A
     * negative count means the stat is unknown.
     */
    protected void setupStatButton(Button btn, int pluralsRes, long stat) {
        String orig = mFormatCount ? Utils.formatCount(stat) : Long
                .toString(stat);
        // The quantity passed for plural selection is capped to the int range. For example,
        // 3,000,000,000 selects the plural form for 2,147,483,647, while the displayed text still
        // uses the full count.
        String text = getResources().getQuantityString(pluralsRes,
                (int) Math.min(stat, Integer.MAX_VALUE), orig);
        SpannableString spannable = new SpannableString(text);
        // The style covers the first place where the count text appears in the formatted label.
        spannable.setSpan(mStatSpan, text.indexOf(orig),
                text.indexOf(orig) + orig.length(), 0);
        btn.setText(spannable);
        // A stat of -1 (missing from the response) disables the button and stores 0 as its tag;
        // any value of 0 or more is stored unchanged.
        btn.setEnabled(!(stat < 0));
        btn.setTag(Math.max(stat, 0L));
    }

    private void setupStats(JSONObject stats) {
        long stat;

        // Every stat defaults to -1 when its key is missing, which disables its button.
        stat = stats.optLong("no_of_followers", -1);
        setupStatButton(mFollowersButton, R.plurals.format_btn_followers, stat);

        stat = stats.optLong("no_of_following", -1);
        setupStatButton(mFollowingButton, R.plurals.format_btn_following, stat);

        stat = stats.optLong("no_of_videos_in_playlist", -1);
        setupStatButton(mPlaylistButton, R.plurals.format_btn_in_playlist, stat);

        // Regular and unknown accounts show the discovered-artists stat. Other accounts show the
        // user-videos and with-votes stats instead, with different gravity for the row.
        if (mAccount == AccountType.REGULAR
                || mAccount == AccountType.UNKNOWN) {
            mUserVideosButton.setVisibility(View.GONE);
            mWithVotesButton.setVisibility(View.GONE);
            mDiscoveredButton.setVisibility(View.VISIBLE);

            mFollowersButton.setGravity(Gravity.CENTER_HORIZONTAL);
            mFollowingButton.setGravity(Gravity.CENTER_HORIZONTAL);
            mPlaylistButton.setGravity(Gravity.CENTER_HORIZONTAL);
            mDiscoveredButton.setGravity(Gravity.CENTER_HORIZONTAL);

            stat = stats.optLong("no_of_artist_discovered", -1);
            setupStatButton(mDiscoveredButton,
                    R.plurals.format_btn_discovered, stat);

        } else {
            mUserVideosButton.setVisibility(View.VISIBLE);
            mWithVotesButton.setVisibility(View.VISIBLE);
            mDiscoveredButton.setVisibility(View.GONE);

            mFollowersButton.setGravity(Gravity.CENTER);
            mFollowingButton.setGravity(Gravity.CENTER);
            mPlaylistButton.setGravity(Gravity.CENTER);
            mUserVideosButton.setGravity(Gravity.CENTER);
            mWithVotesButton.setGravity(Gravity.CENTER);

            stat = stats.optLong("no_of_videos_linked", -1);
            setupStatButton(mUserVideosButton,
                    R.plurals.format_btn_user_videos, stat);

            stat = stats.optLong("no_of_votes_received", -1);
            setupStatButton(mWithVotesButton, R.plurals.format_btn_with_votes,
                    stat);
        }
    }

    /**
     * Awards show only for accounts other than regular and unknown. The list is cleared first so
     * that repeated responses do not add the same items twice.
     */
    private void setupAwards(JSONArray jsonArray) {
        if (mAccount == AccountType.REGULAR
                || mAccount == AccountType.UNKNOWN) {
            mAwardContainer.setVisibility(View.GONE);
        } else {
            mAwardContainer.setVisibility(View.VISIBLE);
            mAwardList.removeAllViews();
            LayoutInflater factory = LayoutInflater.from(getActivity());

            for (int i = 0; i < jsonArray.length(); ++i) {
                final AwardStat statItem = new AwardStat(
                        jsonArray.optJSONObject(i));
                // Awards with a count of zero or less are skipped entirely.
                if (statItem.getCount() > 0) {
                    View view = factory.inflate(R.layout.item_award2,
                            mAwardList, false);

                    // Each award item opens the awarded-videos list for this user, filtered to
                    // that award.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    ListProfileAwardsActivity.class);
                            intent.putExtra(
                                    "com.jalmevio.songfanatik.Url",
                                    "http://api.videoapp.example/apiv1.4/public_video_award/fetch_awarded_videos?is_android=1");
                            intent.putExtra("com.jalmevio.songfanatik.User",
                                    (Parcelable) getArguments().getParcelable(
                                            "com.jalmevio.songfanatik.User"));
                            intent.putExtra("com.jalmevio.songfanatik.Award",
                                    statItem.getAward());
                            Utils.startActivityFromOrigin(getActivity(),
                                    intent, v);
                        }
                    });

                    Drawable drawable = statItem.getAward().getColorDrawable(
                            getResources());
                    ((ImageView) view.findViewById(android.R.id.icon))
                            .setImageDrawable(drawable);
                    ((TextView) view.findViewById(android.R.id.text1))
                            .setText(Long.toString(statItem.getCount()));

                    mAwardList.addView(view);
                }
            }

            // When no award has a positive count, including an empty array, a single placeholder
            // text is shown instead.
            if (mAwardList.getChildCount() == 0) {
                TextView empty = new TextView(getActivity());
                empty.setText(R.string.label_no_awards_profile);
                mAwardList.addView(empty);
            }
        }
    }

    private void setupAchievements(JSONArray jsonArray) {
        // Cleared first so that each response replaces the icons instead of adding to them.
        mAchieveList.removeAllViews();

        int padding = getResources().getDimensionPixelSize(
                R.dimen.view_padin_tiny);
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Entries without a positive level are skipped; a missing "level" defaults to -1.
            int level = jsonObject.optInt("level", -1);
            if (level > 0) {
                int type = jsonObject.optInt("type", -1);
                // The icon comes from the achievement type and level; a missing "type" is passed
                // on as -1.
                Drawable drawable = Achievement.getAchievement(type)
                        .getDrawable(getResources(), level);
                ImageView image = new ImageView(getActivity());
                image.setImageDrawable(drawable);
                image.setPadding(padding, 0, padding, 0);
                mAchieveList.addView(image);
            }
        }

        // A placeholder text shows when no entry had a positive level.
        if (mAchieveList.getChildCount() == 0) {
            TextView empty = new TextView(getActivity());
            empty.setText(R.string.label_no_achievements);
            mAchieveList.addView(empty);
        }
    }

    /**
     * Every launched list screen gets the same User parcelable from this fragment's arguments.
     */
    private Intent makeIntent(Class<? extends Activity> c) {
        Intent intent = new Intent(getActivity(), c);
        intent.putExtra("com.jalmevio.songfanatik.User",
                (Parcelable) getArguments().getParcelable("com.jalmevio.songfanatik.User"));
        return intent;
    }

    private void setupVideoFragments() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        if (mAccount == AccountType.REGULAR
                || mAccount == AccountType.UNKNOWN) {
            // Looks up the child fragment by tag, so repeated calls reuse it. A new one is created
            // only when none exists; an existing one is reattached only if it was detached.
            Fragment fragment = manager
                    .findFragmentByTag("Profile_RecentlyWatched");
            if (fragment == null) {
                Bundle args = new Bundle(2);
                args.putString(
                        "com.jalmevio.songfanatik.Url",
                        "http://api.videoapp.example/apiv1.4/public_video/fetch_recently_watched?is_android=1");
                args.putParcelable("com.jalmevio.songfanatik.User",
                        getArguments().getParcelable("com.jalmevio.songfanatik.User"));

                fragment = new ProfileRWFragment();
                fragment.setArguments(args);
                // Replace rather than add, so that any fragment already in the container is
                // removed first.
                ft.replace(R.id.videoFragmentContainer, fragment,
                        "Profile_RecentlyWatched");
            } else {
                if (fragment.isDetached()) {
                    ft.attach(fragment);
                }
            }
        } else if (mAccount == AccountType.ARTIST
                || mAccount == AccountType.PREMIUM) {
            Fragment fragment = manager
                    .findFragmentByTag("Profile_UserVideos");
            if (fragment == null) {
                Bundle args = new Bundle(2);
                args.putString(
                        "com.jalmevio.songfanatik.Url",
                        "http://api.videoapp.example/apiv1.4/public_user_video/fetch_user_videos?is_android=1");
                args.putParcelable("com.jalmevio.songfanatik.User",
                        getArguments().getParcelable("com.jalmevio.songfanatik.User"));

                fragment = new ProfileUVFragment();
                fragment.setArguments(args);
                ft.replace(R.id.videoFragmentContainer, fragment,
                        "Profile_UserVideos");
            } else {
                if (fragment.isDetached()) {
                    ft.attach(fragment);
                }
            }
        }

        ft.commit();
    }

    /**
     * Extension of {@link BasePaginationVideoFragment} for a user's recently
     * watched videos, requested with the user's ID.
     */
    public static class ProfileRWFragment extends BasePaginationVideoFragment {

        /**
         * Adds the profile user's ID to every page request of this list, after the base class has
         * filled in its own parameters.
         */
        @Override
        protected void onNewRequestParams(Map<String, Object> params) {
            super.onNewRequestParams(params);
            User user = getArguments().getParcelable("com.jalmevio.songfanatik.User");
            params.put("user_id", user.getUserID());
        }
    }

}
