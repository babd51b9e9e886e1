/*
 * Shows one song-off between two video entries. A signed-in user can spend votes on either entry,
 * take votes back, and buy more votes through one of two in-app billing paths. onCreate builds
 * both entry panels from the SongOff in the intent. onResume then loads the current user's own
 * vote data, and mLastUserID records whose data is on screen, so clicks only vote or buy once that
 * load has succeeded. Server calls go through mRequest and a shared full-screen network overlay,
 * and purchases are registered with the server before they are consumed or fulfilled. An
 * interactive six-page guide can be laid over the screen from the options menu.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.iab.IabHelper;
import com.jalmevio.songfanatik.iab.IabResult;
import com.jalmevio.songfanatik.iab.Inventory;
import com.jalmevio.songfanatik.iab.Purchase;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.util.Formatter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click and long-click listener for every tappable view it wires, and as the IabHelper
 * purchase callback; the billing fields mIabHelper, mIabSetupped and mIabOperationInProgress used
 * below are inherited from BaseActivity.
 */
public class SongOffActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        IabHelper.OnIabPurchaseFinishedListener
{
    // This is the constant flags for formatDateRange().
    public static final int DATE_UTILS_FLAGS = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_TIME;

    // Scale of the result and percentage badges on small screens.
    public static final float SCALE_FACTOR = 5.0f / 8;

    // Index of the last guide page.
    private static final int LAST_GUIDE_PAGE = 5;

    /**
     * the song-off from the intent
     */
    private SongOff mSongOff;

    /**
     * Request code handed to launchPurchaseFlow so the purchase result can be told apart from
     * other activity results.
     */
    private final static int RC_BUY_VOTE = 45278;

    /**
     * Total votes of all users for video 1, seeded from the entry in onCreate and moved by one
     * locally after each successful vote or unvote on that entry; setupVoteCounters derives both
     * percentages from it and mRedVotes.
     */
    private long mBlueVotes;

    /**
     * Error text in the network overlay; null until showNetworkOverlay first inflates it.
     */
    private TextView mMessageView;

    /**
     * Holds the retry and cancel buttons; showError makes it visible only for user-recoverable
     * errors.
     */
    private View mActionContainer;

    /**
     * The last request started by fetchUserData, voteEntry, unvoteEntry or a purchase
     * registration; the retry button clones and requeues it and onDestroy cancels it. The
     * pending-purchase request from onQueryInventoryFinished is never stored here.
     */
    private ApiJsonObjectRequest mRequest;

    /**
     * Free votes the user still has, taken from the last votes_free value; it is 0 until user data
     * is loaded, and at 0 a vote tap starts a purchase instead of voting.
     */
    private int mVotesLeft;

    /**
     * Shown in place of the votes-left row when no session is valid and the screen is not
     * prettified.
     */
    private View mSignInContainer;

    /**
     * Label of the votes-left row; setupVoteContainer sets its text, and a tap on it either buys
     * votes or opens sign-in.
     */
    private TextView mVotesLeftLabel;

    /**
     * User ID whose vote data is on screen. It is set only when fetchUserData succeeds and cleared
     * when onResume finds no valid session. onResume refetches whenever the session user differs
     * from it, and every vote, unvote or buy click requires the session user to equal it.
     */
    private String mLastUserID;

    /**
     * Panel of video 1; every per-entry widget is looked up inside it by ids that both panels
     * share.
     */
    private View mBlueContainer;

    /**
     * Panel of video 2, searched the same way as mBlueContainer.
     */
    private View mRedContainer;

    /**
     * Total votes for video 2, kept and updated like mBlueVotes.
     */
    private long mRedVotes;

    /**
     * Row holding the votes-left label; hidden once the song-off has ended.
     */
    private View mVotesLeftContainer;

    /**
     * Full-screen overlay shown during requests. showNetworkOverlay inflates and attaches it on
     * first use and reuses it afterwards, so hideNetworkOverlay and showError need it to exist
     * already.
     */
    private View mNetworkOverlay;

    /**
     * Spinner in the overlay, hidden by showError to make room for the message.
     */
    private View mProgress;

    /**
     * the fake anchor used to illustrate the comparing video and this video
     */
    private View mFakeAnchor;

    /**
     * Thumbnail of the first fake video, dimmed on every guide page after the first.
     */
    private View mFakeThumb;

    /**
     * No-votes image of the first fake video; visible on guide pages 0 and 1 only.
     */
    private View mFakeNoVotesGiven;

    /**
     * Percentage badge of the first fake video; it shows a fixed 80% or 20% from page 2 on.
     */
    private TextView mFakePercentage;

    /**
     * Votes-given badge of the first fake video, set to 1 once when the guide is built and visible
     * on pages 2 and 3.
     */
    private TextView mFakeVotesGiven;

    /**
     * Result badge of the first fake video; it shows the winner label on page 4 and the loser
     * label on page 5.
     */
    private TextView mFakeResult;

    /**
     * the guide container
     */
    private View mGuideContainer;

    /**
     * the guide tap text
     */
    private TextView mGuideTapText;

    /**
     * the guide text 0
     */
    private View mGuideText0;

    /**
     * the guide text 1
     */
    private View mGuideText1;

    /**
     * the guide text 2
     */
    private View mGuideText2;

    /**
     * the guide text 3
     */
    private View mGuideText3;

    /**
     * the guide text 4
     */
    private View mGuideText4;

    /**
     * the guide text 5
     */
    private View mGuideText5;

    /**
     * the guide tap animation
     */
    private Animation mGuideTapAnimation;

    /**
     * the fake video1 container
     */
    private View mFakeVideo1;

    /**
     * the fake video2 container
     */
    private View mFakeVideo2;

    /**
     * the current guide page number
     */
    private int mGuidePage;

    /**
     * True from openGuide until closeGuide starts the fade-out. It blocks a second open, routes
     * the back key to closeGuide, and decides at the end of the fade whether the guide is
     * detached.
     */
    private boolean mIsGuideVisible;

    /**
     * Alpha applied to the fake thumbnail on guide pages 1 to 5; page 0 uses 1.0.
     */
    private static final float UNFOCUSED_ALPHA = 0.5f;

    /**
     * Builds the screen once from the SongOff parcelable in the intent, which is dereferenced at
     * once and so must be present. The user's own votes are not loaded here but in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // retrieve the intent
        mSongOff = getIntent().getParcelableExtra("com.jalmevio.songfanatik.SongOff");

        // The layout must be set before any findViewById below, and the ViewStubs inflated later
        // live in it.
        setContentView(R.layout.activity_song_off);

        final TextView title = (TextView) findViewById(R.id.tTitle);
        final TextView endDate = (TextView) findViewById(R.id.tEndDate);

        // An ended song-off gets the ended colour on the title and end-date bar plus a fixed
        // inactive text; a running one gets the ongoing colour and its formatted end time.
        if (mSongOff.hasEnded())
        {
            title.setText(mSongOff.getTitle());
            title.setBackgroundColor(getResources().getColor(R.color.song_off_ended));
            endDate.setText(R.string.format_song_off_inactive);
            // anchor
            ((View) endDate.getParent()).setBackgroundColor(getResources().getColor(R.color.song_off_ended));
        }
        else
        {
            // on going

            // formatter
            Formatter f = new Formatter();

            // end date
            long millis = mSongOff.getEndDate().getTime();

            // format, really ugly
            DateUtils.formatDateRange(this, f, millis, millis, DATE_UTILS_FLAGS);

            title.setText(mSongOff.getTitle());
            title.setBackgroundColor(getResources().getColor(R.color.song_off_ongoing));
            // f.out() holds what formatDateRange wrote; passing the same millis as start and end
            // yields a single date and abbreviated time rather than a range.
            endDate.setText(getResources().getString(R.string.format_song_off_active, f.out()));
            // anchor
            ((View) endDate.getParent()).setBackgroundColor(getResources().getColor(R.color.song_off_ongoing));
        }

        // video entries
        final SongOff.Entry blue = mSongOff.getVideo1();
        final SongOff.Entry red = mSongOff.getVideo2();

        // The prettify setting picks which artist stub is inflated and which expiration view is
        // hidden; avatars further down are wired only in the non-pretty branch, which inflates the
        // uglyArtist stub.
        if (SfSettings.prettify(this))
        {
            // hide the title
            findViewById(android.R.id.title).setVisibility(View.GONE);

            // inflate pretty artist
            ((ViewStub) findViewById(R.id.prettyArtist)).inflate();

            // hide ugly expiration
            findViewById(R.id.uglyExpiration).setVisibility(View.GONE);
        }
        else
        {
            // inflate artist
            ((ViewStub) findViewById(R.id.uglyArtist)).inflate();

            // hide pretty expiration
            findViewById(R.id.prettyExpiration).setVisibility(View.GONE);
        }

        // linkify blue
        SpannableString blueArtist = new SpannableString(blue.getArtist().getUserName());
        // The whole user name becomes one ClickableSpan that opens ProfileActivity for the video 1
        // artist, started from the tapped text through Utils.startActivityFromOrigin.
        blueArtist.setSpan(
                new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        // start the profile activity
                        Intent i = new Intent(SongOffActivity.this, ProfileActivity.class);

                        // user
                        i.putExtra("com.jalmevio.songfanatik.User", blue.getArtist());

                        // start
                        Utils.startActivityFromOrigin(SongOffActivity.this, i, widget);
                    }
                },
                0, blueArtist.length(), 0);

        // artist
        TextView blueArtistView = (TextView) findViewById(R.id.tArtist1);
        // LinkMovementMethod is what passes taps to the ClickableSpan; without it the name would
        // show but not react.
        blueArtistView.setMovementMethod(LinkMovementMethod.getInstance());
        blueArtistView.setText(blueArtist);

        if (!SfSettings.prettify(this))
        {
            // avatar
            NetworkImageView avatar1 = (NetworkImageView) findViewById(R.id.avatar1);
            // The account colour is set as the avatar's background; the tag holds the entry, which
            // onClick casts to Video to read the artist.
            avatar1.setBackgroundColor(blue.getArtist().getAccountColor());
            avatar1.setOnClickListener(this);
            avatar1.setTag(blue);
            SfApplication.setImageUrl(avatar1, blue.getArtist().getAvatarUrl());
        }

        // Same clickable-name setup as for video 1, pointing at the video 2 artist.
        final SpannableString redArtist = new SpannableString(red.getArtist().getUserName());
        redArtist.setSpan(
                new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        // start the profile activity
                        Intent i = new Intent(SongOffActivity.this, ProfileActivity.class);

                        // user
                        i.putExtra("com.jalmevio.songfanatik.User", red.getArtist());

                        // start
                        Utils.startActivityFromOrigin(SongOffActivity.this, i, widget);
                    }
                },
                0, redArtist.length(), 0);

        // linkify red
        TextView redArtistView = (TextView) findViewById(R.id.tArtist2);
        redArtistView.setMovementMethod(LinkMovementMethod.getInstance());
        redArtistView.setText(redArtist);

        if (!SfSettings.prettify(this))
        {
            // avatar
            NetworkImageView avatar2 = (NetworkImageView) findViewById(R.id.avatar2);
            avatar2.setBackgroundColor(red.getArtist().getAccountColor());
            avatar2.setOnClickListener(this);
            avatar2.setTag(red);
            SfApplication.setImageUrl(avatar2, red.getArtist().getAvatarUrl());
        }

        // Both panels share the same child ids, so every helper below takes the panel to search
        // in.
        mBlueContainer = findViewById(R.id.videoContainer1);
        mRedContainer = findViewById(R.id.videoContainer2);

        // initialize wires the thumbnail and vote controls and tags them with the entry;
        // SongOff.Entry is passed where a Video is expected.
        initialize(mBlueContainer, blue);
        initialize(mRedContainer, red);

        // votes
        mBlueVotes = blue.getNumVotes();
        // These totals count all users' votes and are kept in fields, because vote and unvote
        // adjust them and setupVoteCounters recomputes percentages from them.
        mRedVotes = red.getNumVotes();

        // there are no votes given
        if ((mBlueVotes == 0) && (mRedVotes == 0))
        {
            // With no votes at all, both panels get 0 and no winner. After the end both show the
            // loser badge, and wherever percentages are shown both read 0% on the losing
            // background.
            setupResult(mBlueContainer, 0, false, mSongOff.hasEnded());
            setupResult(mRedContainer, 0, false, mSongOff.hasEnded());

            // Percentages are shown once the song-off has ended or the user has voted in it;
            // otherwise they stay hidden until setupVoteCounters finds votes by this user.
            setupPercentage(mBlueContainer, 0, false, (mSongOff.hasEnded() || mSongOff.hasVotedThis()));
            setupPercentage(mRedContainer, 0, false, (mSongOff.hasEnded() || mSongOff.hasVotedThis()));
        }
        else
        {
            // votes given
            long total = mBlueVotes + mRedVotes;

            // percentages, round
            int bluePercentage = (int) Math.rint(1.0 * mBlueVotes / total * 100);
            // rint rounds each share on its own. For example, 1 blue and 2 red give 33.3 and 66.7,
            // shown as 33% and 67%; halves round to even, so 1 of 8 gives 12.5, shown as 12%.
            int redPercentage = (int) Math.rint(1.0 * mRedVotes / total * 100);

            // set the result
            setupResult(mBlueContainer, bluePercentage, mBlueVotes >= mRedVotes, mSongOff.hasEnded());
            // The votes pick the winner, as 199 and 201 both round to 50. Both use >=, so on a tie
            // both entries are marked winner.
            setupResult(mRedContainer, redPercentage, mRedVotes >= mBlueVotes, mSongOff.hasEnded());

            // percentage
            setupPercentage(mBlueContainer, bluePercentage, mBlueVotes >= mRedVotes,
                    mSongOff.hasEnded() || mSongOff.hasVotedThis());
            setupPercentage(mRedContainer, redPercentage, mRedVotes >= mBlueVotes,
                    mSongOff.hasEnded() || mSongOff.hasVotedThis());
        }

        // The votes-left row and the sign-in row are found once here, then toggled by
        // setupVoteContainer and onResume.
        mVotesLeftContainer = findViewById(R.id.votesLeftContainer);
        mVotesLeftLabel = (TextView) mVotesLeftContainer.findViewById(R.id.tVotesLeft);
        mVotesLeftLabel.setOnClickListener(this);

        mSignInContainer = findViewById(R.id.signInContainer);
        mSignInContainer.findViewById(R.id.signInButton).setOnClickListener(this);

        // First pass, with mVotesLeft still 0: a running song-off shows the buy-votes text until
        // user data arrives, and an ended one hides both rows.
        setupVoteContainer();

        // The buy button is wired only while the song-off is running, when the expired notice is
        // hidden; once it has ended the whole buy row is hidden instead.
        if (mSongOff.hasEnded())
        {
            findViewById(R.id.buyContainer).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.buyButton).setOnClickListener(this);
            findViewById(R.id.expiredContainer).setVisibility(View.GONE);
        }

        setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "grammies", "ima", "vma", "wma");

        // nothing changed yet
        setResult(RESULT_CANCELED);
    }

    /**
     * initialize the container
     *
     * @param container the root container
     * @param video the video
     */
    private void initialize(View container, Video video)
    {
        // The thumbnail shows a placeholder while loading and an error image on failure; its tag
        // is the entry, which a tap passes to VideoActivity.
        NetworkImageView ytThumb = (NetworkImageView) container.findViewById(R.id.ytThumb);
        ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
        ytThumb.setErrorImageResId(R.drawable.yt_error);
        ytThumb.setOnClickListener(this);
        ytThumb.setTag(video);
        SfApplication.setImageUrl(ytThumb, video.getThumbUrl());

        // A masked size class at or below normal counts as small, so small, normal and undefined
        // (0) screens scale the badges, while large and xlarge do not.
        boolean isSmall = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;

        // Badges shrink to 5/8 size. The result badge moves one tiny padding unit up, and the
        // percentage badge moves three units left and one down, all in pixels from that dimension.
        if (isSmall)
        {
            // scale down the result and percentage badges
            int offset = getResources().getDimensionPixelSize(R.dimen.view_padin_tiny);

            View tResult = container.findViewById(R.id.tResult);
            tResult.setScaleX(SCALE_FACTOR);
            tResult.setScaleY(SCALE_FACTOR);
            tResult.setTranslationY(-offset);

            View percentage = container.findViewById(R.id.tPercentage);
            percentage.setScaleX(SCALE_FACTOR);
            percentage.setScaleY(SCALE_FACTOR);
            percentage.setTranslationX(-3 * offset);
            percentage.setTranslationY(offset);
        }

        // Vote controls are wired only while the song-off is running, since after the end
        // setupResult hides them. Their tag carries the entry for voteEntry and unvoteEntry.
        if (!mSongOff.hasEnded())
        {
            // Tapping the no-votes image casts a vote. Its long click is consumed by onLongClick
            // without any other action.
            View imgNoVotesGiven = container.findViewById(R.id.imgNoVotesGiven);
            imgNoVotesGiven.setOnClickListener(this);
            imgNoVotesGiven.setOnLongClickListener(this);
            imgNoVotesGiven.setTag(video);

            View btnVotesGiven = container.findViewById(R.id.tVotesGiven);
            btnVotesGiven.setOnClickListener(this);
            // long clicks for unvoting
            btnVotesGiven.setOnLongClickListener(this);
            btnVotesGiven.setTag(video);
        }
    }

    /**
     * After the end, shows the winner or loser badge and hides both vote widgets of the panel;
     * while running, it only hides the badge.
     */
    private static void setupResult(View container, int percentage, boolean winner, boolean ended)
    {
        if (ended)
        {
            TextView tResult = (TextView) container.findViewById(R.id.tResult);
            tResult.setText(winner ? R.string.label_winner : R.string.label_loser);
            tResult.setBackgroundResource(winner ? R.drawable.sf_bg_winner : R.drawable.sf_bg_nominee);
            tResult.setVisibility(View.VISIBLE);

            // hide other widgets
            container.findViewById(R.id.tVotesGiven).setVisibility(View.GONE);
            container.findViewById(R.id.imgNoVotesGiven).setVisibility(View.GONE);
        }
        else
        {
            // we don't have a result
            container.findViewById(R.id.tResult).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the value followed by %, so 75 gives 75%, on the winning or losing background; with
     * show false it only hides the badge, which is why callers pass 0 and false just to hide it.
     */
    private static void setupPercentage(View container, int percentage, boolean winner, boolean show)
    {
        if (show)
        {
            TextView tPercentage = (TextView) container.findViewById(R.id.tPercentage);
            tPercentage.setText(percentage + "%");
            tPercentage.setBackgroundResource(winner ? R.drawable.sf_bg_winp : R.drawable.sf_bg_losep);
            tPercentage.setVisibility(View.VISIBLE);
        }
        else
        {
            // we don't have a result
            container.findViewById(R.id.tPercentage).setVisibility(View.GONE);
        }
    }

    /**
     * set up the container
     *
     * @param container the root container
     * @param count the votes the user gave to the video
     */
    private static void setupVideoVoteCount(View container, int count)
    {
        // Exactly one of the two widgets ends up visible: a positive count shows its number, so 2
        // shows 2, while 0 or less shows the no-votes image.
        View imgNoVotesGiven = container.findViewById(R.id.imgNoVotesGiven);
        TextView btnVotesGiven = (TextView) container.findViewById(R.id.tVotesGiven);

        if (count > 0)
        {
            // hide the no-votes image
            imgNoVotesGiven.setVisibility(View.GONE);

            // set count
            btnVotesGiven.setVisibility(View.VISIBLE);
            btnVotesGiven.setText(Integer.toString(count));
        }
        else
        {
            // show the no-votes image
            imgNoVotesGiven.setVisibility(View.VISIBLE);

            // remove count
            btnVotesGiven.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the rows below the panels from mVotesLeft. An ended song-off hides both rows; a
     * running one shows the votes-left row and hides sign-in, which onResume switches back on for
     * a signed-out user.
     */
    private void setupVoteContainer()
    {
        if (mSongOff.hasEnded())
        {
            mVotesLeftContainer.setVisibility(View.GONE);
            mSignInContainer.setVisibility(View.GONE);
        }
        else
        {
            // While votes remain, the label is a pluralised count, so 3 fills the quantity string
            // with 3. At 0 it shows the buy-votes text, and a vote tap then goes to buyVote.
            String s = (mVotesLeft > 0) ?
                    getResources().getQuantityString(R.plurals.format_btn_votes_left, mVotesLeft, mVotesLeft) :
                    getString(R.string.action_buy_votes);

            mVotesLeftLabel.setText(s);
            mVotesLeftContainer.setVisibility(View.VISIBLE);
            mSignInContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflated with a null parent because addContentView attaches it afterwards; the lint warning
     * is suppressed for that reason.
     */
    @SuppressLint("InflateParams")
    private void showNetworkOverlay()
    {
        // Built and attached only once; later calls only reset its state.
        if (mNetworkOverlay == null)
        {
            // inflate the overlay
            mNetworkOverlay = getLayoutInflater().inflate(R.layout.net_indicator_w_btn, null);
            mProgress = mNetworkOverlay.findViewById(android.R.id.progress);
            mMessageView = (TextView) mNetworkOverlay.findViewById(android.R.id.message);
            mActionContainer = mNetworkOverlay.findViewById(R.id.actionContainer);
            TextView btnRetry = (TextView) mActionContainer.findViewById(R.id.retryButton);
            btnRetry.setOnClickListener(this);
            TextView btnCancel = (TextView) mActionContainer.findViewById(R.id.cancelButton);
            btnCancel.setOnClickListener(this);

            // add the layout
            addContentView(mNetworkOverlay, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
            );
        }

        // Each show resets the overlay to the loading state: spinner on, message and buttons off.
        mNetworkOverlay.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
        mActionContainer.setVisibility(View.GONE);
    }

    /**
     * Only hides the overlay; the view must already have been created by showNetworkOverlay.
     */
    private void hideNetworkOverlay()
    {
        mNetworkOverlay.setVisibility(View.GONE);
    }

    /**
     * Turns the overlay from a loading view into an error view. It stays visible until cancel
     * hides it or a retried request succeeds.
     */
    private void showError(VolleyError e)
    {
        // hide progress
        mProgress.setVisibility(View.GONE);

        // set message
        mMessageView.setText(Utils.getMessage(e, getResources()));
        mMessageView.setVisibility(View.VISIBLE);

        // check for recover
        if (Utils.isUserRecoverable(e))
        {
            // Retry and cancel appear only for errors that Utils.isUserRecoverable accepts; for
            // other errors only the message is shown over the screen.
            mActionContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mActionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every return to the activity, including after SignInActivity, and reloads user data
     * when the session user differs from mLastUserID. On the first resume mLastUserID is null, so
     * a signed-in user's data is always fetched; once the song-off has ended nothing happens.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (!mSongOff.hasEnded())
        {
            // obtain the session
            final SfSession session = SfSession.getSession();

            // If the user already loaded is the same, the fetch is skipped, so returning to the
            // screen does not reload the same data.
            if (!session.userID.equals(mLastUserID))
            {
                // something changed and was not hooked

                if (session.isValid())
                {
                    // valid and different, fetch user's votes data
                    fetchUserData();
                }
                else
                {
                    // user not signed in

                    // hide percentages
                    setupPercentage(mBlueContainer, 0, false, false);
                    setupPercentage(mRedContainer, 0, false, false);

                    // mark no last user
                    mLastUserID = null;

                    // Signed out: pretty mode keeps the votes-left row with a default text, whose
                    // tap leads to sign-in through onClick; otherwise that row is swapped for the
                    // sign-in row.
                    if (SfSettings.prettify(this))
                    {
                        mVotesLeftLabel.setText(R.string.format_btn_votes_left_def);
                        mSignInContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        mVotesLeftContainer.setVisibility(View.GONE);
                        mSignInContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

   /**
    * Cancels the request held in mRequest, if any, and drops the reference.
    */
   @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mRequest != null)
        {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Loads the user's part of this song-off. On success the user object feeds setupVoteCounters
     * and mLastUserID is set last, after which clicks may vote or buy. On failure mLastUserID is
     * left unchanged, so the next onResume tries again.
     */
    private void fetchUserData()
    {
        // the request and user data
        Map<String, String> data = new ArrayMap<String, String>(3);
        data.put("songoff_id", mSongOff.getSongOffID());
        data.put("part", "user");
        data.put("user_id", SfSession.getSession().userID);

        // retrieve the song off
        mRequest = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/public_songoff/retrieve_songoff_p",
                data);

        mRequest.setListener(new ApiJsonObjectRequest.Listener()
        {
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject response)
            {
                // setup container with own data
                setupVoteCounters(response.optJSONObject("user"));

                // hide the overlay
                hideNetworkOverlay();

                // mark login state
                mLastUserID = SfSession.getSession().userID;
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
            {
                showError(error);
            }
        });

        // show overlay
        showNetworkOverlay();

        // queue
        SfApplication.queue(mRequest);
    }

    /**
     * Sends one vote for the entry with the session's user ID and access token. The response must
     * carry the same fields as the user object from fetchUserData, since it goes through
     * setupVoteCounters.
     */
    private void voteEntry(final SongOff.Entry entry)
    {
        Map<String, String> data = new ArrayMap<String, String>(3);
        data.put("songoff_video_id", entry.getEntryID());
        data.put("user_id", SfSession.getSession().userID);
        data.put("access_token", SfSession.getSession().accessToken);

        // vote for the entry
        mRequest = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/songoff_video_vote/vote", data);

        mRequest.setListener(new ApiJsonObjectRequest.Listener()
        {
            // On success: adjust the totals, redraw, hide the overlay, and set RESULT_OK in place
            // of the RESULT_CANCELED from onCreate, so the caller sees a change.
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject response)
            {
                // The entry is matched to its side by video ID, and the matching total rises by
                // one before the redraw; for example, totals 3 and 1 become 4 and 1, shown as 80%
                // and 20%.
                if (entry.getVideoID() == mSongOff.getVideo1().getVideoID())
                {
                    ++mBlueVotes;
                }

                if (entry.getVideoID() == mSongOff.getVideo2().getVideoID())
                {
                    ++mRedVotes;
                }

                // setup container with own data
                setupVoteCounters(response);

                // hide the overlay
                hideNetworkOverlay();

                // we need to update
                setResult(RESULT_OK);
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
            {
                showError(error);
            }
        });

        // show overlay
        showNetworkOverlay();

        // queue
        SfApplication.queue(mRequest);
    }

    /**
     * Mirror of voteEntry that removes one vote; it is reached from a long click on the
     * votes-given badge.
     */
    private void unvoteEntry(final SongOff.Entry entry)
    {
        Map<String, String> data = new ArrayMap<String, String>(3);
        data.put("songoff_video_id", entry.getEntryID());
        data.put("user_id", SfSession.getSession().userID);
        data.put("access_token", SfSession.getSession().accessToken);

        // remove the vote from the entry
        mRequest = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/songoff_video_vote/remove_vote", data);

        mRequest.setListener(new ApiJsonObjectRequest.Listener()
        {
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject response)
            {
                // Lowers the matching total by one before the redraw, so 4 and 1 go back to 3 and
                // 1, shown as 75% and 25%.
                if (entry.getVideoID() == mSongOff.getVideo1().getVideoID())
                {
                    --mBlueVotes;
                }

                if (entry.getVideoID() == mSongOff.getVideo2().getVideoID())
                {
                    --mRedVotes;
                }

                // setup container with own data
                setupVoteCounters(response);

                // hide the overlay
                hideNetworkOverlay();

                // we need to update
                setResult(RESULT_OK);
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
            {
                showError(error);
            }
        });

        // show overlay
        showNetworkOverlay();

        // queue
        SfApplication.queue(mRequest);
    }

    /**
     * helper method to set votes user and price of votes
     *
     * @param data the user's vote data
     */
    private void setupVoteCounters(JSONObject data)
    {
        // get the video votes used
        int blue = data.optInt("votes_used_1");
        // optInt yields 0 for a missing key, so an absent count reads as no votes for that side.
        int red = data.optInt("votes_used_2");

        // setup
        setupVideoVoteCount(mBlueContainer, blue);
        setupVideoVoteCount(mRedContainer, red);

        // there are no votes given
        if ((blue == 0) && (red == 0))
        {
            // hide percentages
            setupPercentage(mBlueContainer, 0, false, false);
            // Percentages are shown only if this user has votes on either side, matching the
            // hasVotedThis rule in onCreate; otherwise they stay hidden even when others have
            // voted.
            setupPercentage(mRedContainer, 0, false, false);
        }
        else
        {
            // votes given
            long total = mBlueVotes + mRedVotes;

            // percentages, round
            int bluePercentage = (int) Math.rint(1.0 * mBlueVotes / total * 100);
            // Same rounding as in onCreate, but from the locally adjusted totals, so a vote just
            // cast already counts.
            int redPercentage = (int) Math.rint(1.0 * mRedVotes / total * 100);

            // percentage
            setupPercentage(mBlueContainer, bluePercentage, mBlueVotes >= mRedVotes, true);
            // After the panels are set, votes_free becomes mVotesLeft and is applied to the row
            // below through setupVoteContainer.
            setupPercentage(mRedContainer, redPercentage, mRedVotes >= mBlueVotes, true);
        }

        // get the votes free
        mVotesLeft = data.optInt("votes_free");

        // update
        setupVoteContainer();
    }

    /**
     * Dispatches on the tapped view. Avatars and thumbnails open activities from their tags, the
     * vote and buy controls check the session first, and retry and cancel drive the overlay.
     */
    @Override
    public void onClick(View v)
    {
        // Avatar tags hold the entry set in onCreate, read here as a Video for its artist.
        if ((v.getId() == R.id.avatar1) || (v.getId() == R.id.avatar2))
        {
            // start the profile activity
            Intent i = new Intent(this, ProfileActivity.class);

            // user
            i.putExtra("com.jalmevio.songfanatik.User", ((Video) v.getTag()).getArtist());

            // start
            Utils.startActivityFromOrigin(this, i, v);
        }
        else if (v.getId() == R.id.ytThumb)
        {
            // open a video
            Intent i = new Intent(this, VideoActivity.class);
            // The tapped thumbnail's entry is passed as the Video to play.
            i.putExtra("com.jalmevio.songfanatik.Video", (Video) v.getTag());
            Utils.startActivityFromOrigin(this, i, v);
        }
        else if ((v == mVotesLeftLabel) || (v.getId() == R.id.signInButton) || (v.getId() == R.id.buyButton))
        {
            // obtain the session
            final SfSession session = SfSession.getSession();

            // Buying needs a valid session whose user data has loaded; a valid session whose fetch
            // has not yet succeeded also goes to SignInActivity.
            if (session.isValid() && session.userID.equals(mLastUserID))
            {
                // buy votes
                buyVote();
            }
            else
            {
                startActivity(new Intent(this, SignInActivity.class));
            }
        }
        else if ((v.getId() == R.id.imgNoVotesGiven) || (v.getId() == R.id.tVotesGiven))
        {
            // obtain the session
            final SfSession session = SfSession.getSession();

            // Same gate as for buying. With votes left a tap votes for the tagged entry; at 0 it
            // starts a purchase.
            if (session.isValid() && session.userID.equals(mLastUserID))
            {
                if (mVotesLeft > 0)
                {
                    // vote entry
                    voteEntry((SongOff.Entry) v.getTag());
                }
                else
                {
                    // buy votes
                    buyVote();
                }
            }
            else
            {
                startActivity(new Intent(this, SignInActivity.class));
            }
        }
        else if (v.getId() == R.id.retryButton)
        {
            // Retry shows the loading state again and queues a clone of mRequest, storing the
            // clone so that a further retry or onDestroy acts on it.
            showNetworkOverlay();
            mRequest = mRequest.clone();
            SfApplication.queue(mRequest);
        }
        else if (v.getId() == R.id.cancelButton)
        {
            // Cancel only hides the overlay; mRequest is left as it is.
            hideNetworkOverlay();
        }
    }

    /**
     * Every long click is consumed by returning true. Only the votes-given badge acts, removing
     * one vote when user data has loaded and otherwise opening sign-in; the no-votes image has
     * this listener too but does nothing.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == R.id.tVotesGiven)
        {
            // obtain the session
            final SfSession session = SfSession.getSession();

            if (session.isValid() && session.userID.equals(mLastUserID))
            {
                // unvote entry
                unvoteEntry((SongOff.Entry) v.getTag());
            }
            else
            {
                startActivity(new Intent(this, SignInActivity.class));
            }
        }

        return true;
    }

    /**
     * Start the song-off vote purchase
     */
    private void buyVote()
    {
        // When Utils.isAmazon is false, the IabHelper flow runs only if billing setup has finished
        // and no other billing operation is in progress; otherwise the tap does nothing.
        if (!Utils.isAmazon)
        {
            if (mIabSetupped && !mIabOperationInProgress)
            {
                try
                {
                    // The payload carries the user ID. Building it is treated as unable to fail,
                    // so a JSONException is rethrown as an AssertionError. The busy flag is set
                    // before launching, and onIabPurchaseFinished clears it.
                    JSONObject payload = new JSONObject();
                    payload.put("user_id", SfSession.getSession().userID);

                    // set the busy flag
                    mIabOperationInProgress = true;

                    // start the operation
                    mIabHelper.launchPurchaseFlow(this, "songfanatik_songoffvote", RC_BUY_VOTE, this, payload.toString());
                }
                catch (JSONException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        else
        {
            // This PurchasingService path has no busy check; its result arrives in
            // onPurchaseResponse.
            PurchasingService.purchase("com.jalmevio.songfanatik.purchase_songoff_vot");
        }
    }

    /**
     * Only a purchase whose state is 0 is registered with the server, and any other outcome just
     * clears the busy flag. For a registered purchase the flag stays set through registration and
     * is cleared in both listener branches.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, final Purchase info)
    {
        if ((info != null) && (info.getPurchaseState() == 0))
        {
            Log.d("SfUiTracer", "song-off vote purchased");

            Map<String, String> data = new ArrayMap<String, String>(1);
            // The server registration is keyed by the purchase token.
            data.put("token", info.getToken());

            ApiJsonObjectRequest r = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/shop/register_songoff_vote_purchase_ps", data);
            r.setListener(new ApiJsonObjectRequest.Listener()
            {
                // The purchase is consumed only after the server has accepted it, and the response
                // carries updated vote data such as the new votes_free. If registration fails, the
                // purchase stays unconsumed and onQueryInventoryFinished registers it again on a
                // later inventory query.
                @Override
                public void onResponse(ApiJsonObjectRequest request, JSONObject response)
                {
                    // consume the purchase
                    mIabHelper.consumeAsync(info, null);

                    // reset the busy flag
                    mIabOperationInProgress = false;

                    // setup container with own data
                    setupVoteCounters(response);

                    // hide the overlay
                    hideNetworkOverlay();
                }

                @Override
                public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
                {
                    // reset the busy flag
                    mIabOperationInProgress = false;

                    showError(error);
                }
            });

            // set the busy flag
            mIabOperationInProgress = true;

            // assign and launch
            mRequest = r;
            // Stored in mRequest so that retry can repeat the registration; the overlay shows the
            // loading state meanwhile.
            showNetworkOverlay();
            SfApplication.queue(mRequest);
        }
        else
        {
            // reset the busy flag
            mIabOperationInProgress = false;
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        // this consumes the pending song-off vote purchase from the user
        super.onQueryInventoryFinished(result, inv);

        // A failed query returns without touching any pending purchase.
        if (result.isFailure())
        {
            return;
        }

        // Picks up an earlier purchase of the same vote product that was never consumed, such as
        // one whose registration failed.
        final Purchase info = inv.getPurchase("songfanatik_songoffvote");

        if ((info != null) && (info.getPurchaseState() == 0))
        {
            Log.d("SfUiTracer", "pending song-off vote purchase");

            Map<String, String> data = new ArrayMap<String, String>(1);
            data.put("token", info.getToken());

            // Registered in the background, with no overlay and not stored in mRequest, so retry
            // and onDestroy never act on it. On error the purchase stays unconsumed and is found
            // again by the next successful query.
            ApiJsonObjectRequest r = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/shop/register_songoff_vote_purchase_ps", data);
            r.setListener(new ApiJsonObjectRequest.Listener()
            {
                @Override
                public void onResponse(ApiJsonObjectRequest request, JSONObject response)
                {
                    // everything is good, use the account
                    mIabHelper.consumeAsync(info, null);
                }

                @Override
                public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
                {
                    // server is down, don't do anything
                }
            });

            // queue it without the overlay
            SfApplication.queue(r);
        }
    }

    /**
     * PurchasingService counterpart of onIabPurchaseFinished; only a SUCCESSFUL response is
     * handled, and any other status leaves state alone.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
        {
            // log
            Log.d("SfUiTracer", "song-off vote purchased");

            // obtain the needed data
            final String amazonID = response.getUserData().getUserId();
            final String receiptID = response.getReceipt().getReceiptId();

            // The server receives the store user ID, the receipt ID, the sandbox flag as 1 or 0,
            // and the app's own user ID.
            Map<String, String> data = new ArrayMap<String, String>(5);
            data.put("amazon_id", amazonID);
            data.put("receipt_id", receiptID);
            data.put("is_sandbox", Integer.toString(PurchasingService.IS_SANDBOX_MODE ? 1 : 0));
            data.put("user_id", SfSession.getSession().userID);

            ApiJsonObjectRequest r = new ApiJsonObjectRequest("https://api.tunebattle.example/apiv1.4/shop/register_songoff_vote_purchase_aa",
                    data);
            r.setListener(new ApiJsonObjectRequest.Listener()
            {
                // notifyFulfillment is sent only after the server has registered the receipt; on
                // error the receipt is not marked fulfilled.
                @Override
                public void onResponse(ApiJsonObjectRequest request, JSONObject response)
                {
                    // consume the purchase
                    PurchasingService.notifyFulfillment(receiptID, FulfillmentResult.FULFILLED);

                    // reset the busy flag
                    mIabOperationInProgress = false;

                    // update the vote counters
                    setupVoteCounters(response);

                    // hide the overlay
                    hideNetworkOverlay();
                }

                @Override
                public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error)
                {
                    // reset the busy flag
                    mIabOperationInProgress = false;

                    // show the error to the user
                    showError(error);
                }
            });

            // set the busy flag
            mIabOperationInProgress = true;

            // assign and launch
            mRequest = r;
            // Kept in mRequest so that retry can repeat it, with the overlay in its loading state.
            showNetworkOverlay();
            SfApplication.queue(mRequest);
        }
    }

    /**
     * Adds the guide item from R.menu.guide after whatever the base class added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.guide, menu);

        return true;
    }

    /**
     * The guide item opens the in-activity guide when interactive mode is on, and a static layout
     * dialog otherwise; all other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;

        if (item.getItemId() == R.id.action_guide)
        {
            if (SfSettings.isInteractiveModeEnabled(this))
            {
                // open a pretty guide
                openGuide();
            }
            else
            {
                // The up intent rebuilds this screen with the same SongOff and is handed to
                // LayoutViewerDialog under its UpIntent key.
                Intent upIntent = new Intent(this, SongOffActivity.class);
                upIntent.putExtra("com.jalmevio.songfanatik.SongOff", mSongOff);

                // open a static miniguide
                Intent i = new Intent(this, LayoutViewerDialog.class);
                i.putExtra("com.jalmevio.songfanatik.Label", R.string.title_dialog_song_off);
                i.putExtra("com.jalmevio.songfanatik.Layout", R.layout.guide_song_off_ugly);
                i.putExtra("com.jalmevio.songfanatik.UpIntent", upIntent);

                startActivity(i);
            }

            ret = true;
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Inflated with a null parent since addContentView attaches it; the lint warning is suppressed
     * for that reason.
     */
    @SuppressLint("InflateParams")
    private void openGuide()
    {
        // Does nothing while the guide is visible; each open restarts at page 0.
        if (!mIsGuideVisible)
        {
            // ensure that the UI is ready
            if (mGuideContainer == null)
            {
                // Built only once and reused; every guide and fake view is cached in a field here.
                mGuideContainer = getLayoutInflater().inflate(R.layout.guide_song_off, null);

                mGuideTapText = (TextView) mGuideContainer.findViewById(R.id.tGuideTap);
                mGuideText0 = mGuideContainer.findViewById(R.id.tGuide0);
                mGuideText1 = mGuideContainer.findViewById(R.id.tGuide1);
                mGuideText2 = mGuideContainer.findViewById(R.id.tGuide2);
                mGuideText3 = mGuideContainer.findViewById(R.id.tGuide3);
                mGuideText4 = mGuideContainer.findViewById(R.id.tGuide4);
                mGuideText5 = mGuideContainer.findViewById(R.id.tGuide5);

                // animation
                mGuideTapAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_cycle);

                // fake video
                mFakeVideo1 = mGuideContainer.findViewById(R.id.fakeVideoContainer1);
                // The two fake thumbnails get no image URL, so each shows only its default image:
                // the placeholder for the first and the error image for the second.
                NetworkImageView ytThumb1 = (NetworkImageView) mFakeVideo1.findViewById(R.id.ytThumb);
                ytThumb1.setDefaultImageResId(R.drawable.yt_placeholder);

                mFakeVideo2 = mGuideContainer.findViewById(R.id.fakeVideoContainer2);
                NetworkImageView ytThumb2 = (NetworkImageView) mFakeVideo2.findViewById(R.id.ytThumb);
                ytThumb2.setDefaultImageResId(R.drawable.yt_error);

                mFakeAnchor = mGuideContainer.findViewById(R.id.fakeAnchor);
                // mFakeThumb and all the badge fields come from the first fake video; the second
                // fake video is only shown or hidden.
                mFakeThumb = mFakeVideo1.findViewById(R.id.ytThumb);
                mFakeNoVotesGiven = mFakeVideo1.findViewById(R.id.imgNoVotesGiven);
                mFakePercentage = (TextView) mFakeVideo1.findViewById(R.id.tPercentage);
                mFakeVotesGiven = (TextView) mFakeVideo1.findViewById(R.id.tVotesGiven);
                mFakeVotesGiven.setText(Integer.toString(1));
                mFakeResult = (TextView) mFakeVideo1.findViewById(R.id.tResult);

                // handle taps
                mGuideContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Pages run from 0 to LAST_GUIDE_PAGE, six in all. A tap on the last page
                        // moves the index to 6 and closes the guide.
                        if (++mGuidePage <= LAST_GUIDE_PAGE)
                        {
                            showGuidePage(mGuidePage);
                        }
                        else
                        {
                            // time to close
                            closeGuide();
                        }
                    }
                });
            }

            // show
            mIsGuideVisible = true;

            // first page
            mGuidePage = 0;
            // showGuidePage sets the visibility of every guide view, so a reopen shows page 0
            // whatever page was left.
            showGuidePage(mGuidePage);

            // start blinking
            mGuideTapText.startAnimation(mGuideTapAnimation);

            // closeGuide detaches the container at the end of its fade-out, so it can be added
            // again here. Reopened during the fade, it is still attached and stays.
            if (mGuideContainer.getParent() == null)
            {
                addContentView(mGuideContainer, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)
                );
            }

            // animate
            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // Fades in on every open, whether the container was just attached or is still attached
            // from a fade-out in progress.
            mGuideContainer.startAnimation(fadeIn);
        }
    }

    /**
     * Maps a page index to the visibility of the six texts, the fake anchor and the first fake
     * video's badges. Page 0 shows only text 0, and pages 1 to 5 show texts 1 up to the index, so
     * page 3 shows texts 1, 2 and 3. An index outside 0 to 5 matches no case and leaves the texts
     * as they were.
     */
    private void showGuidePage(int index)
    {
        // show the texts of the page
        switch (index)
        {
            case 0:
            {
                mGuideText0.setVisibility(View.VISIBLE);
                mGuideText1.setVisibility(View.GONE);
                mGuideText2.setVisibility(View.GONE);
                mGuideText3.setVisibility(View.GONE);
                mGuideText4.setVisibility(View.GONE);
                mGuideText5.setVisibility(View.GONE);
                break;
            }

            case 1:
            {
                mGuideText0.setVisibility(View.GONE);
                mGuideText1.setVisibility(View.VISIBLE);
                mGuideText2.setVisibility(View.GONE);
                mGuideText3.setVisibility(View.GONE);
                mGuideText4.setVisibility(View.GONE);
                mGuideText5.setVisibility(View.GONE);
                break;
            }

            case 2:
            {
                mGuideText0.setVisibility(View.GONE);
                mGuideText1.setVisibility(View.VISIBLE);
                mGuideText2.setVisibility(View.VISIBLE);
                mGuideText3.setVisibility(View.GONE);
                mGuideText4.setVisibility(View.GONE);
                mGuideText5.setVisibility(View.GONE);
                break;
            }

            case 3:
            {
                mGuideText0.setVisibility(View.GONE);
                mGuideText1.setVisibility(View.VISIBLE);
                mGuideText2.setVisibility(View.VISIBLE);
                mGuideText3.setVisibility(View.VISIBLE);
                mGuideText4.setVisibility(View.GONE);
                mGuideText5.setVisibility(View.GONE);
                break;
            }

            case 4:
            {
                mGuideText0.setVisibility(View.GONE);
                mGuideText1.setVisibility(View.VISIBLE);
                mGuideText2.setVisibility(View.VISIBLE);
                mGuideText3.setVisibility(View.VISIBLE);
                mGuideText4.setVisibility(View.VISIBLE);
                mGuideText5.setVisibility(View.GONE);
                break;
            }

            case 5:
            {
                mGuideText0.setVisibility(View.GONE);
                mGuideText1.setVisibility(View.VISIBLE);
                mGuideText2.setVisibility(View.VISIBLE);
                mGuideText3.setVisibility(View.VISIBLE);
                mGuideText4.setVisibility(View.VISIBLE);
                mGuideText5.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Page 0 shows both fake videos and the anchor with the thumbnail at full opacity; later
        // pages hide the second video and the anchor and dim the thumbnail.
        if (index == 0)
        {
            mFakeAnchor.setVisibility(View.VISIBLE);
            mFakeVideo2.setVisibility(View.VISIBLE);
            mFakeThumb.setAlpha(1.0f);
        }
        else
        {
            mFakeAnchor.setVisibility(View.GONE);
            mFakeVideo2.setVisibility(View.GONE);
            mFakeThumb.setAlpha(UNFOCUSED_ALPHA);
        }

        // Badge states per page: pages 0 and 1 show no vote; page 2 one vote with 80% winning;
        // page 3 one vote with 20% losing; page 4 the winner result with 80%; page 5 the loser
        // result with 20%.
        if (index <= 1)
        {
            mFakeVotesGiven.setVisibility(View.GONE);
            mFakeNoVotesGiven.setVisibility(View.VISIBLE);
            mFakeResult.setVisibility(View.GONE);
            mFakePercentage.setVisibility(View.GONE);
        }
        else if (index == 2)
        {
            mFakeVotesGiven.setVisibility(View.VISIBLE);
            mFakeNoVotesGiven.setVisibility(View.GONE);
            mFakeResult.setVisibility(View.GONE);
            mFakePercentage.setBackgroundResource(R.drawable.sf_bg_winp);
            mFakePercentage.setText("80%");
            mFakePercentage.setVisibility(View.VISIBLE);
        }
        else if (index == 3)
        {
            mFakeVotesGiven.setVisibility(View.VISIBLE);
            mFakeNoVotesGiven.setVisibility(View.GONE);
            mFakeResult.setVisibility(View.GONE);
            mFakePercentage.setBackgroundResource(R.drawable.sf_bg_losep);
            mFakePercentage.setText("20%");
            mFakePercentage.setVisibility(View.VISIBLE);
        }
        else if (index == 4)
        {
            mFakeVotesGiven.setVisibility(View.GONE);
            mFakeNoVotesGiven.setVisibility(View.GONE);
            mFakeResult.setBackgroundResource(R.drawable.sf_bg_winner);
            mFakeResult.setText(R.string.label_winner);
            mFakeResult.setVisibility(View.VISIBLE);
            mFakePercentage.setBackgroundResource(R.drawable.sf_bg_winp);
            mFakePercentage.setText("80%");
            mFakePercentage.setVisibility(View.VISIBLE);
        }
        else if (index == 5)
        {
            mFakeVotesGiven.setVisibility(View.GONE);
            mFakeNoVotesGiven.setVisibility(View.GONE);
            mFakeResult.setBackgroundResource(R.drawable.sf_bg_nominee);
            mFakeResult.setText(R.string.label_loser);
            mFakeResult.setVisibility(View.VISIBLE);
            mFakePercentage.setBackgroundResource(R.drawable.sf_bg_losep);
            mFakePercentage.setText("20%");
            mFakePercentage.setVisibility(View.VISIBLE);
        }

        // The tap text says continue on pages 0 to 4 and close on page 5, where the next tap
        // closes the guide.
        mGuideTapText.setText(index < LAST_GUIDE_PAGE ? R.string.guide_tap_continue : R.string.guide_tap_close);
    }

    /**
     * Starts the fade-out, stops the blinking tap text and clears the visible flag at once, so the
     * back key and openGuide act on the new state while the fade runs.
     */
    private void closeGuide()
    {
        // the fade out anim
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            // The container is removed only after the fade ends so the fade stays visible, and not
            // when the guide was reopened meanwhile. The visible flag is cleared right away.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (!mIsGuideVisible)
                {
                    ((ViewGroup) mGuideContainer.getParent()).removeView(mGuideContainer);
                }
            }
        });

        mGuideContainer.startAnimation(fadeOut);

        mGuideTapText.clearAnimation();

        // hide
        mIsGuideVisible = false;
    }

    /**
     * Back closes the guide first, and leaves the activity only when no guide is showing.
     */
    @Override
    public void onBackPressed()
    {
        if (mIsGuideVisible)
        {
            // close the pop-up
            closeGuide();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
