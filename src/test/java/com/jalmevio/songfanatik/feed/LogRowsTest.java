/*
 * Builds one activity feed entry per parcel type, parses it with BaseParcelItem.PARSER, inflates
 * its row and checks the message text that each type produces. The row helper wraps the parcel
 * JSON in the type, timestamp and target envelope and checks that a date is shown. The test
 * installs a signed-in session for u1, with user info, before building any row, and signOut clears
 * it afterwards. Type 11 parses to null, while incomplete or unknown payloads still give a row.
 */
package com.jalmevio.songfanatik.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each activity feed entry, parsed as MainLogFragment's list parses it, fills its log row.
 */
@RunWith(RobolectricTestRunner.class)
public class LogRowsTest {

    /**
     * Video JSON shared by most cases; its stats.no_of_votes of 3 is the count that the type 3
     * message reports.
     */
    private static final String VIDEO =
            "{\"video_id\":\"v1\",\"youtube_id\":\"yt1\",\"video_title\":\"Song A\",\"artist\":{}," +
            "\"stats\":{\"no_of_votes\":3}}";
    /**
     * The other user, fan2, who appears as commentator, discoverer, follower or followed user
     * depending on the type.
     */
    private static final String USER = "{\"user_id\":\"u2\",\"username\":\"fan2\",\"avatar_url\":\"\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The session is static, so it is disconnected after each test to keep it from reaching later
     * tests.
     */
    @After
    public void signOut() {
        SfSession.getSession().disconnect();
    }

    /**
     * Wraps a parcel in the log envelope: the type, a timestamp in seconds and target u1, which
     * matches the session user; getView with a null convert view inflates a new row into the given
     * parent.
     */
    private String row(int type, String parcel) throws Exception {
        JSONObject log = new JSONObject().put("sf_parcel_type", type).put("sf_parcel_ts", 1500000000L)
                .put("sf_parcel_target", "u1").put("sf_parcel", new JSONObject(parcel));
        View v = BaseParcelItem.PARSER.parseJson(log).getView(null, app, new FrameLayout(app));
        // Every row must show a non-empty date, taken from the envelope's timestamp.
        assertTrue(((TextView) v.findViewById(R.id.tDate)).getText().length() > 0);
        return ((TextView) v.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void everyFeedTypeFillsItsRow() throws Exception {
        // The session for u1 must be set, with its User info, before any row is built, because the
        // rows word their messages for the signed-in user ("Your video", "You gave").
        SfSession session = new SfSession(new JSONObject()
                .put("user_id", "u1").put("access_token", "t1").put("expires_in", 3600));
        SfSession.setSession(session);
        session.setInfo(new User(new JSONObject("{\"user_id\":\"u1\",\"username\":\"me\"}")));

        // Type 1 reads award_count 2, and the award is picked by bucket_type 3 with award_id 1,
        // which the message names Hot Cover.
        assertEquals("Your video \"Song A\" received 2 Hot Cover awards.", row(1,
                "{\"video\":" + VIDEO + ",\"award\":{\"bucket_type\":3,\"award_id\":1,\"award_count\":2}}"));
        assertEquals("nice", row(2,
                "{\"video\":" + VIDEO + ",\"comment\":{\"comment\":\"nice\",\"commentator\":" + USER + "}}"));
        assertEquals("Your video \"Song A\" has 3 votes.", row(3, "{\"video\":" + VIDEO + "}"));
        assertTrue(row(4, "{\"achievement\":{\"type\":1,\"level\":1}}").length() > 0);
        assertEquals("fan2 discovered you.", row(5, "{\"user\":" + USER + "}"));
        assertEquals("fan2 is now following you.", row(6, "{\"follower\":" + USER + "}"));
        assertEquals("Your video \"Song A\" was approved.", row(7, "{\"video\":" + VIDEO + "}"));
        assertEquals("You gave \"Song A\" the Hot Cover award.", row(8, "{\"video\":" + VIDEO +
                ",\"action\":2,\"action_extra\":{\"bucket_type\":3,\"award_id\":1}}"));
        // Type 9 matches action_extra "v2" against the song-off's video_2, so the message names
        // Song B and not video_1's Song A.
        assertEquals("You voted for \"Song B\" in the song-off \"Duel\".", row(9,
                "{\"songoff\":{\"songoff_title\":\"Duel\",\"videos\":{" +
                "\"video_1\":" + VIDEO + ",\"video_2\":{\"video_id\":\"v2\",\"video_title\":\"Song B\",\"artist\":{}}}}," +
                "\"action\":2,\"action_extra\":\"v2\"}"));
        assertEquals("You are now following fan2.", row(10, "{\"followed\":" + USER + "}"));
        // An unknown type returns null instead of throwing, so callers of the parser have to skip
        // null items.
        assertNull(BaseParcelItem.PARSER.parseJson(new JSONObject("{\"sf_parcel_type\":11}")));

        // An award action without its award, and an achievement this app does not know, still
        // fill their rows.
        assertTrue(row(8, "{\"video\":" + VIDEO + ",\"action\":2}").startsWith("You gave \"Song A\" the "));
        // Achievement type 99 makes the row show the generic unexpected-error text instead of
        // failing.
        assertEquals(app.getString(R.string.error_unexpected), row(4, "{\"achievement\":{\"type\":99,\"level\":1}}"));
    }
}
