/*
 * Parses model objects from hand-written JSON and checks the state derived from it: when a
 * song-off has ended, comment votes and reply loading, award lookup with an unknown fallback, and
 * the validity and equality of videos. Every model is built directly from JSON through the json
 * helper, with no network or session involved.
 */
package com.jalmevio.songfanatik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void songOffKeepsItsEntriesApartAndEndsByFlagOrDate() throws Exception {
        // The current time in seconds plus 3600, one hour ahead; end_date_ts is read as seconds,
        // since the value 1 counts as past while this value does not.
        long future = System.currentTimeMillis() / 1000 + 3600;
        String videos = "\"videos\":{\"video_1\":{\"video_id\":\"v1\",\"youtube_id\":\"y1\",\"artist\":{}},"
                + "\"video_2\":{\"video_id\":\"v2\",\"youtube_id\":\"y2\",\"artist\":{}}}";

        SongOff ongoing = new SongOff(json("{\"songoff_id\":\"s\",\"expired\":0,\"end_date_ts\":" + future + ","
                + videos + "}"));
        assertEquals("y1", ongoing.getVideo1().getYoutubeID());
        assertEquals("y2", ongoing.getVideo2().getYoutubeID());
        assertFalse(ongoing.hasEnded());

        // An end_date_ts of 1 is long past, so the song-off has ended although expired is 0; with
        // the expired key missing, it counts as ended even before a future end date.
        assertTrue(new SongOff(json("{\"expired\":0,\"end_date_ts\":1," + videos + "}")).hasEnded());
        assertTrue(new SongOff(json("{\"end_date_ts\":" + future + "," + videos + "}")).hasEnded());
    }

    @Test
    public void commentReadsItsVoteAndOnlyParentsHoldReplies() throws Exception {
        // user_action 1 marks an upvote and -1 a downvote; the final true builds a parent comment,
        // the only kind that may load replies.
        Comment2 upvoted = new Comment2(json("{\"comment_id\":\"c\",\"user_action\":1,\"no_of_upvotes\":3,"
                + "\"no_of_replies\":2,\"date_posted_ts\":1500,\"commentator\":{}}"), true);
        assertTrue(upvoted.isUpvoted());
        assertFalse(upvoted.isDownvoted());
        // date_posted_ts is in seconds: 1500 × 1000 = 1500000 ms.
        assertEquals(1500000L, upvoted.getDatePosted().getTime());
        // no_of_replies is 2 and the JSON holds no replies, so more replies remain to be loaded.
        assertTrue(upvoted.hasMoreReplies());

        Comment2 child = new Comment2(json("{\"comment_id\":\"r\",\"user_action\":-1,\"commentator\":{}}"), false);
        assertTrue(child.isDownvoted());
        // A comment built with false throws UnsupportedOperationException from loadMoreReplies;
        // the AssertionError just after the call catches a missing throw.
        try {
            child.loadMoreReplies("http://example.test/", new java.util.HashMap<String, String>(), null);
            throw new AssertionError("a reply has no replies to load");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void awardStatFindsItsAwardOrFallsBackToUnknown() throws Exception {
        AwardStat stat = new AwardStat(json("{\"bucket_type\":3,\"award_id\":2,\"award_count\":7,\"awarded\":1,"
                + "\"video_awarded\":{\"video_id\":\"v9\",\"artist\":{}}}"));
        // bucket_type 3 together with award_id 2 selects Award.HOT_ORIGINAL, and awarded 1 makes
        // hasAwardedThis true.
        assertEquals(Award.HOT_ORIGINAL, stat.getAward());
        assertEquals(7, stat.getCount());
        assertTrue(stat.hasAwardedThis());
        assertEquals("v9", stat.getAwardedVideo().getVideoID());

        // An empty object gives Award.UNKNOWN, a count of awards not given by this user and no
        // awarded video, without throwing.
        AwardStat unknown = new AwardStat(json("{}"));
        assertEquals(Award.UNKNOWN, unknown.getAward());
        assertFalse(unknown.hasAwardedThis());
        assertNull(unknown.getAwardedVideo());
    }

    @Test
    public void videoIsValidOnlyWhenPublicAndEmbeddable() throws Exception {
        String snippet = "\"snippet\":{\"thumbnails\":{\"medium\":{\"url\":\"http://t/1.jpg\"}}}";
        Video video = new Video(json("{\"video_id\":\"v\",\"youtube_id\":\"y\",\"artist\":{}}"));

        // The thumbnail comes from snippet.thumbnails.medium.url, and validity from the status
        // block.
        video.setYoutubeInfo(json("{" + snippet + ",\"status\":{\"privacyStatus\":\"public\",\"embeddable\":true}}"));
        assertTrue(video.isValid());
        assertEquals("http://t/1.jpg", video.getThumbUrl());

        // A private status, or an embeddable flag that is missing, makes the video invalid even
        // when the other field would pass.
        video.setYoutubeInfo(json("{" + snippet + ",\"status\":{\"privacyStatus\":\"private\",\"embeddable\":true}}"));
        assertFalse(video.isValid());
        video.setYoutubeInfo(json("{" + snippet + ",\"status\":{\"privacyStatus\":\"public\"}}"));
        assertFalse(video.isValid());

        // A YouTube search result, not in the app yet, has no video ID and no counts.
        String result = "{\"snippet\":{\"title\":\"T\",\"channelId\":\"c\",\"thumbnails\":{\"medium\":{}}}}";
        // A search result takes its YouTube ID as a separate argument; two results built from the
        // same JSON are equal, with equal hash codes, only when the IDs match, and neither equals
        // the app video above.
        Video found = new Video(json(result), "y1");
        assertEquals(found, new Video(json(result), "y1"));
        assertEquals(found.hashCode(), new Video(json(result), "y1").hashCode());
        assertFalse(found.equals(new Video(json(result), "y2")));
        assertFalse(found.equals(video));
        // -1 stands for the vote count of a result that has no counts.
        assertEquals(-1, found.getNumVotes());
    }
}
