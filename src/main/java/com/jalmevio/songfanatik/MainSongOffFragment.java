/*
 * Shows a paged grid of Song Offs, each pairing two videos with their vote counts, and keeps the
 * list current. The base grid fragment gets a SongOffPaginationThread from onNewRequest. That
 * thread fetches each page, looks up both videos of every Song Off in one YouTube request and
 * drops entries whose videos fail validation. SongOffAdapter then binds the title, end date,
 * artists, thumbnails and vote results. Lifecycle callbacks report tab load, open, close and
 * unload timings to FuseBoxx. The list reloads in onStart once the refresh interval has passed
 * since the last first-page request, and in onResume when the session user differs from the one
 * the list was requested for.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.FuseBoxx;
import com.jalmevio.songfanatik.net.YoutubeStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSongOffFragment extends BasePaginationGridFragment<SongOff> {
    /**
     * Parser that builds one SongOff per JSON object of a page; it is static so the static thread
     * class can pass it to its superclass constructor.
     */
    private static final ApiPaginationThread.JsonParser<SongOff> PARSER =
            new ApiPaginationThread.JsonParser<SongOff>() {
        @Override
        public SongOff parseJson(JSONObject json) throws JSONException {
            return new SongOff(json);
        }
    };

    /**
     * User ID the current list belongs to; it is set at construction and on each new request, and
     * onResume compares it with the session to detect a change of user.
     */
    private String mLastUserID;
    /**
     * Elapsed-realtime of the last first-page request; 0 until one is made, which onStart reads as
     * nothing to refresh yet.
     */
    private long mLastRequest;
    /**
     * Elapsed-realtime when the fragment last became visible in onStart; onStop measures the
     * visible span from it.
     */
    private long mStartTime;
    /**
     * Sum of every onStart-to-onStop visible span, reported once in onDestroy.
     */
    private long mTotalTime;

    //**********************************************************************************************
    //LIFECYCLE
    //**********************************************************************************************
    public MainSongOffFragment() {
        super(R.layout.fragment_page_song_off);
        mLastUserID = SfSession.getSession().userID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTotalTime = 0L;
        mStartTime = 0L;
        FuseBoxx.registerLoadTabEvent(getTag());
    }

    @Override
    public void onStart() {
        super.onStart();

        mStartTime = SystemClock.elapsedRealtime();
        FuseBoxx.registerOpenTabEvent(getTag());

        // Check if the list has become stale according to the set refresh rate
        final long interval = getIntervalMillis();
        // A negative interval turns refresh off, a running request is left alone, and an
        // mLastRequest of 0 means nothing was requested yet. With the default 5 minutes, returning
        // after 6 gives a diff of 360000, which is at least 300000, so the list reloads.
        if ((interval >= 0) && !isRequestInProgress() && (mLastRequest != 0L)) {
            long diff = SystemClock.elapsedRealtime() - mLastRequest;
            if (diff >= interval) {
                forceReload();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Elapsed-realtime ignores wall-clock changes; starting at 10000 and stopping at 70000
        // reports 60000 ms and adds it to the total.
        long diffTime = (SystemClock.elapsedRealtime() - mStartTime);
        mTotalTime += diffTime;
        FuseBoxx.registerCloseTabEvent(getTag(), diffTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FuseBoxx.registerUnloadTabEvent(getTag(), mTotalTime);
    }

    /**
     * Get how often the list should be refreshed, taken from the settings value in minutes.
     * @return the refresh interval in milliseconds; negative if the list should never refresh
     */
    private long getIntervalMillis() {
        final SharedPreferences settings;
        settings = SfSettings.getSettings(getActivity());
        final int interval;
        // The preference is stored as a string and must parse as a decimal int, or Integer.valueOf
        // throws NumberFormatException. The default "5" gives 5 × 60000 = 300000 ms. Multiplying
        // by the long constant widens the result to long, and a negative setting stays negative.
        interval = Integer.valueOf(settings.getString("refresh_interval_song_off", "5"));
        return interval * DateUtils.MINUTE_IN_MILLIS;
    }

    @Override
    public void onPageRequest(final boolean isFirstPage) {
        super.onPageRequest(isFirstPage);
        // Only a first-page request counts as a refresh, so loading further pages does not delay
        // the staleness check in onStart.
        if (isFirstPage) {
            mLastRequest = SystemClock.elapsedRealtime();
        }
    }

    //**********************************************************************************************
    //ADAPTER IMPL & RELATED
    //**********************************************************************************************
    private static class SongOffAdapter extends ArrayAdapter<SongOff> {
        /**
         * One formatter reused for every bound row; its default StringBuilder target is emptied
         * before each date is written.
         */
        private final Formatter mFormatter;
        private final boolean mScaleLabels;
        private final int mScaleOffset;

        public SongOffAdapter(Context context, List<SongOff> objects) {
            super(context, 0, objects);
            mFormatter = new Formatter();

            final int screenSize;
            screenSize = context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            // Small and normal screens, and an undefined size (value 0), get shrunken result and
            // percentage labels.
            mScaleLabels = screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
            // Pixel offset that shifts the shrunken labels back toward their corners.
            mScaleOffset = context.getResources().getDimensionPixelSize(R.dimen.view_padin_tiny);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("CutPasteId")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;
            // Only a freshly inflated row gets placeholders and label scaling; a recycled
            // convertView keeps them, because the binding below never touches these settings.
            if (rootView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                rootView = inflater.inflate(R.layout.item_song_off, parent, false);

                View container = rootView.findViewById(R.id.videoContainer1);
                NetworkImageView ytThumb;
                ytThumb = (NetworkImageView) container.findViewById(R.id.ytThumb);
                ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
                ytThumb.setErrorImageResId(R.drawable.yt_error);
                // Labels are drawn at 62.5% size; the result label moves up by one offset, and the
                // percentage label moves left by three offsets and down by one.
                if (mScaleLabels) {
                    final View tResult = container.findViewById(R.id.tResult);
                    tResult.setScaleX(0.625f);
                    tResult.setScaleY(0.625f);
                    tResult.setTranslationY(-mScaleOffset);

                    final View tPercentage = container.findViewById(R.id.tPercentage);
                    tPercentage.setScaleX(0.625f);
                    tPercentage.setScaleY(0.625f);
                    tPercentage.setTranslationX(-mScaleOffset * 3);
                    tPercentage.setTranslationY(mScaleOffset);
                }

                // The same setup is repeated for the second video's container.
                container = rootView.findViewById(R.id.videoContainer2);
                ytThumb = (NetworkImageView) container.findViewById(R.id.ytThumb);
                ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
                ytThumb.setErrorImageResId(R.drawable.yt_error);
                if (mScaleLabels) {
                    final View tResult = container.findViewById(R.id.tResult);
                    tResult.setScaleX(0.625f);
                    tResult.setScaleY(0.625f);
                    tResult.setTranslationY(-mScaleOffset);

                    final View tPercentage = container.findViewById(R.id.tPercentage);
                    tPercentage.setScaleX(0.625f);
                    tPercentage.setScaleY(0.625f);
                    tPercentage.setTranslationX(-mScaleOffset * 3);
                    tPercentage.setTranslationY(mScaleOffset);
                }
            }

            SongOff songOff = getItem(position);
            Resources res = getContext().getResources();

            TextView title = (TextView) rootView.findViewById(R.id.tTitle);
            TextView endDate = (TextView) rootView.findViewById(R.id.tEndDate);
            // Ended Song Offs show the inactive text and the ended color on the title and on the
            // end date's parent row. Ongoing ones show the formatted end time with the ongoing
            // color.
            if (songOff.hasEnded()) {
                title.setText(songOff.getTitle());
                title.setBackgroundColor(res.getColor(R.color.song_off_ended));

                endDate.setText(R.string.format_song_off_inactive);
                ((View) endDate.getParent()).setBackgroundColor(res.getColor(R.color.song_off_ended));
            } else {
                ((StringBuilder) mFormatter.out()).setLength(0);

                Date date;
                date = songOff.getEndDate();
                long time = date.getTime();
                // Writes into the shared formatter, which must be emptied first or each row would
                // show every date bound before it. Start and end are the same instant, so a single
                // date and time appear.
                DateUtils.formatDateRange(getContext(), mFormatter, time, time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                DateUtils.FORMAT_ABBREV_TIME);

                title.setText(songOff.getTitle());
                title.setBackgroundColor(res.getColor(R.color.song_off_ongoing));

                endDate.setText(res.getString(R.string.format_song_off_active, mFormatter.out()));
                ((View) endDate.getParent()).setBackgroundColor(res.getColor(R.color.song_off_ongoing));
            }

            View blueContainer = rootView.findViewById(R.id.videoContainer1);
            View redContainer = rootView.findViewById(R.id.videoContainer2);
            // Video 1 fills the first (blue) container and video 2 the second (red) one.
            SongOff.Entry blue = songOff.getVideo1();
            SongOff.Entry red = songOff.getVideo2();

            setupInfo(blueContainer, blue);
            setupInfo(redContainer, red);

            long blueVotes = blue.getNumVotes();
            long redVotes = red.getNumVotes();

            // With no votes the total is 0 and the percentage division would be 0/0, so both sides
            // get 0% and neither is marked winner.
            if ((blueVotes == 0L) && (redVotes == 0L)) {
                // No votes yet, so neither side is marked as winner.
                setupResult(blueContainer, 0, false, songOff.hasEnded());
                setupResult(redContainer, 0, false, songOff.hasEnded());

                boolean showPercentage;
                // Percentages are shown only once the Song Off has ended or the current user has
                // voted on it.
                showPercentage = songOff.hasEnded() || songOff.hasVotedThis();
                setupPercentage(blueContainer, 0, false, showPercentage);
                setupPercentage(redContainer, 0, false, showPercentage);
            } else {
                long total = blueVotes + redVotes;
                // Math.rint rounds half to even. For 1 vs 7 votes (total 8): 12.5 becomes 12 and
                // 87.5 becomes 88. The winner is read from the votes, as 199 vs 201 both round to
                // 50; a tie such as 3 vs 3 makes both sides winner.
                int bluePercent = (int) Math.rint(1.0 * blueVotes / total * 100.0);
                int redPercent = (int) Math.rint(1.0 * redVotes / total * 100.0);
                // Result labels only appear for ended Song Offs (see setupResult).
                setupResult(blueContainer, bluePercent, blueVotes >= redVotes, songOff.hasEnded());
                setupResult(redContainer, redPercent, redVotes >= blueVotes, songOff.hasEnded());

                boolean showPercentage;
                showPercentage = songOff.hasEnded() || songOff.hasVotedThis();
                setupPercentage(blueContainer, bluePercent, (blueVotes >= redVotes), showPercentage);
                setupPercentage(redContainer, redPercent, (redVotes >= blueVotes), showPercentage);
            }

            return rootView;
        }

        /**
         * Sets the artist's user name and loads the thumbnail URL into the NetworkImageView; it
         * runs for both containers on every bind.
         */
        private static void setupInfo(View parent, Video video) {
            TextView tArtist = (TextView) parent.findViewById(R.id.tArtist);
            tArtist.setText(video.getArtist().getUserName());
            NetworkImageView ytThumb = (NetworkImageView) parent.findViewById(R.id.ytThumb);
            SfApplication.setImageUrl(ytThumb, video.getThumbUrl());
        }

        /**
         * Shows a winner or loser label with the matching background only when ended is true;
         * otherwise GONE hides the label so it takes no layout space.
         */
        private static void setupResult(View parent, int percentage, boolean winner,
                                        boolean ended) {
            if (ended) {
                TextView tResult = (TextView) parent.findViewById(R.id.tResult);
                tResult.setText(winner ? R.string.label_winner : R.string.label_loser);
                tResult.setBackgroundResource(winner ? R.drawable.sf_bg_winner : R.drawable.sf_bg_nominee);
                tResult.setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.tResult).setVisibility(View.GONE);
            }
        }

        /**
         * Writes the percentage as text such as "63%" on a win or loss background, or hides it
         * with GONE when showPercentage is false.
         */
        private static void setupPercentage(View parent, int percentage, boolean winner,
                                            boolean showPercentage) {
            if (showPercentage) {
                TextView tPercentage = (TextView) parent.findViewById(R.id.tPercentage);
                tPercentage.setText(percentage + "%");
                tPercentage.setBackgroundResource(winner ? R.drawable.sf_bg_winp : R.drawable.sf_bg_losep);
                tPercentage.setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.tPercentage).setVisibility(View.GONE);
            }
        }
    }

    //**********************************************************************************************
    //PAGINATION THREAD IMPL
    //**********************************************************************************************
    private static class SongOffPaginationThread extends ApiPaginationThread<SongOff> {
        /**
         * Reused for every page and emptied in the finally block. Keys are the YouTube IDs of the
         * page; values are the matching API item, or null when YouTube returned none.
         */
        private final Map<String, JSONObject> mYtIDMap; // youtubeID-->JSONObject

        public SongOffPaginationThread() {
            super("http://api.music-app.example/apiv1.4/public_songoff/fetch_songoffs?is_android=1",
                    "songoffs", PARSER);
            mYtIDMap = new ArrayMap<String, JSONObject>();
        }

        /**
         * Called with each parsed page. One extra YouTube request covers every video on the page,
         * so 10 Song Offs need at most 20 IDs in one call, and fewer when videos repeat because
         * map keys are unique.
         */
        @Override
        protected void appendPage(List<SongOff> songOffs) throws IOException, JSONException {
            try {
                // Collect the YouTube IDs of both videos of every Song Off.
                for (SongOff songOff : songOffs) {
                    mYtIDMap.put(songOff.getVideo1().getYoutubeID(), null);
                    mYtIDMap.put(songOff.getVideo2().getYoutubeID(), null);
                }

                // Map each YouTube ID to its item from the YouTube API
                String url = YoutubeStrings.videoListUrl(mYtIDMap.keySet());
                // A failing request or a malformed response leaves through the finally block, so
                // the map is still emptied for the next page.
                JSONObject ret = performRequest(new URL(url), null);

                JSONArray items = ret.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jObj = items.getJSONObject(i);
                    // Only IDs that YouTube returned get a value; any requested ID missing from
                    // items keeps its null.
                    mYtIDMap.put(jObj.getString("id"), jObj);
                }

                // Attach the YouTube info to the videos and drop Song Offs with an invalid video.
                Video blue, red;
                for (Iterator<SongOff> iterator = songOffs.iterator(); iterator.hasNext();) {
                    final SongOff songOff;
                    songOff = iterator.next();

                    blue = songOff.getVideo1();
                    red = songOff.getVideo2();

                    // IDs without a YouTube item pass null to setYoutubeInfo.
                    blue.setYoutubeInfo(mYtIDMap.get(blue.getYoutubeID()));
                    red.setYoutubeInfo(mYtIDMap.get(red.getYoutubeID()));

                    if (!blue.isValid() || !red.isValid()) {
                        // Removing through the iterator is what allows deleting while looping;
                        // calling songOffs.remove here would make the next step throw
                        // ConcurrentModificationException on the standard list types.
                        iterator.remove();
                    }
                }
            } finally {
                // Clear the values in the map in case there was an error.
                mYtIDMap.clear();
            }
       }
    }

    //**********************************************************************************************
    //'PRIVATE' METHODS
    //**********************************************************************************************
    @Override
    protected ArrayAdapter<SongOff> onCreateDataAdapter(Activity activity, List<SongOff> data) {
        return new SongOffAdapter(activity, data);
    }

    @Override
    protected BasePaginationThread<SongOff> onNewRequest() {
        // Each request gets a new thread, so its YouTube ID map starts empty.
        return new SongOffPaginationThread();
    }

    @Override
    protected void onNewRequestParams(final Map<String, Object> params) {
        super.onNewRequestParams(params);

        // Remember which user the list is requested for.
        SfSession session = SfSession.getSession();
        // An anonymous session sends no user_id, yet mLastUserID is still updated so onResume
        // compares against the user this request was made for.
        if (session.isValid()) {
            params.put("user_id", session.userID);
        }
        mLastUserID = session.userID;
    }

    @Override
    protected int onCalculateNumColumns(final int displayWidth) {
        int cols = 1;
        // When column calculation is off in the settings, a single column is used.
        if (SfSettings.calculateColumns(getActivity())) {
            // each item shows two thumbnails side by side.
            final int width;
            // The left shift doubles the thumbnail width to fit two per item. With a 320 px
            // thumbnail the item is 640 px: a 1280 px display gives 2 columns, 1000 px rounds 1.56
            // to 2, and 200 px rounds 0.31 to 0, which max raises to 1.
            width = getResources().getDimensionPixelSize(R.dimen.yt_thumbnail_width) << 1;
            cols = Math.max(1, Math.round((1.0f * displayWidth) / width));
        }
        return cols;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SongOff songOff;
        // The clicked item is cast back to SongOff and passed whole to SongOffActivity as an
        // intent extra.
        songOff = (SongOff) adapterView.getItemAtPosition(position);

        Intent intent;
        intent = new Intent(getActivity(), SongOffActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.SongOff", songOff);
        Utils.startActivityFromOrigin(getActivity(), intent, view);
    }

    @Override
    public void onResume() {
        super.onResume();

        SfSession session = SfSession.getSession();

        // A session user other than the one the list was last requested for, after a sign-in,
        // sign-out or switch, reloads the list so per-user data such as hasVotedThis is fetched
        // again.
        if (!session.userID.equals(mLastUserID)) {
            forceReload();
        }
    }
}
