/*
 * Runs the app's request classes against TestServer, started before each test, and waits for the
 * asynchronous answers with TestServer.await. Requests queued through SfApplication.queue report
 * into the shared results list through collect(). ApiPaginationThread reads a paged list by
 * calling next() from its own listener. Follow and unfollow are checked by asking the server for
 * the follow state, and API refusals arrive as ApiError through the request listener or as an
 * ApiException built from the JSON that NetworkThread returns.
 */
package com.jalmevio.songfanatik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.TestServer;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's request classes against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    /**
     * Holds each response or error in arrival order; the helpers that count on its size clear it
     * first.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Installs a one-hour session for the given user, so that model calls such as follow act as
     * that user.
     */
    private static SfSession signedIn(String userID, String token) throws JSONException {
        SfSession session = new SfSession(new JSONObject().put("user_id", userID).put("access_token", token)
                .put("expires_in", 3600));
        SfSession.setSession(session);
        return session;
    }

    /**
     * Success and failure both land in results, so a wait for size 1 ends on either and the caller
     * checks the type.
     */
    private ApiJsonObjectRequest.Listener collect() {
        return new ApiJsonObjectRequest.Listener() {
            @Override
            public void onResponse(ApiJsonObjectRequest request, JSONObject result) {
                results.add(result);
            }

            @Override
            public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
                results.add(error);
            }
        };
    }

    @Test
    public void aPagedListIsReadToItsEnd() throws Exception {
        // Each element of a page is turned into a Video by the given JsonParser.
        final ApiPaginationThread<Video> thread = new ApiPaginationThread<Video>(
                "http://api.app.example/apiv1.4/public_video/fetch_videos?is_android=1", "videos",
                new ApiPaginationThread.JsonParser<Video>() {
                    @Override
                    public Video parseJson(JSONObject json) {
                        return new Video(json);
                    }
                });
        final List<Integer> pageSizes = new ArrayList<Integer>();
        thread.setListener(new BasePaginationThread.Listener<Video>() {
            @Override
            public void onPageRequest(boolean first) {
            }

            @Override
            public void onPageResponse(boolean first, List<Video> result, Exception exception) {
                pageSizes.add(result.size());
                // Asking for the next page from inside the callback keeps the thread reading until
                // the server's last page, after which the thread ends.
                thread.next();
            }
        });
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("video_status", 1);
        thread.initRequestParams(params);
        thread.start();

        // Waits until the thread has ended, then expects two pages: a full first page of 12 and a
        // last page that is not empty.
        TestServer.await(() -> !thread.isAlive());
        assertEquals(2, pageSizes.size());
        assertEquals(12, (int) pageSizes.get(0));
        assertTrue(pageSizes.get(1) > 0);
    }

    @Test
    public void aFollowIsReadBackAndAnUnfollowUndoesIt() throws Exception {
        signedIn("2", "at-ben-0002");
        User artist = new User(new JSONObject().put("user_id", "4").put("username", "kaisato"));

        artist.follow();
        // Each poll sends a fresh check_following query, so the loop ends once the server has
        // recorded the follow.
        TestServer.await(() -> followState("2", "4") == 1);
        // the follow's own answer reaches the user object after the server has it
        long settled = System.currentTimeMillis() + 500;
        TestServer.await(() -> System.currentTimeMillis() > settled);
        assertTrue(artist.amFollowing());

        artist.unfollow();
        TestServer.await(() -> followState("2", "4") == 0);
        assertFalse(artist.amFollowing());
    }

    /**
     * Whether user a follows user b, as the server says.
     */
    private int followState(String a, String b) throws Exception {
        // Clearing first lets the wait below count only this query's answer.
        results.clear();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id_a", a);
        params.put("user_id_b", b);
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(
                "http://api.app.example/apiv1.4/public_user/check_following", params);
        request.setListener(collect());
        SfApplication.queue(request);
        TestServer.await(() -> results.size() == 1);
        // is_following_b is 1 when user a follows b and 0 otherwise, which is what the follow test
        // polls for.
        return ((JSONObject) results.get(0)).getInt("is_following_b");
    }

    @Test
    public void anApiRefusalReachesTheCallerAsError() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", "6");
        // The token does not match user 6, so the server refuses, and the request reports an
        // ApiError carrying the server's message instead of a response.
        params.put("access_token", "not-leo's");
        params.put("follower_id", "4");
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(
                "http://api.app.example/apiv1.4/user/follow_user", params);
        request.setListener(collect());
        SfApplication.queue(request);
        TestServer.await(() -> results.size() == 1);
        assertTrue(results.get(0) instanceof ApiError);
        assertEquals("invalid access token", ((ApiError) results.get(0)).getMessage());

        // performRequest posts the form directly and returns the refusal JSON as it is; the thread
        // itself turns a success value other than 1 into an ApiException, whose message is the
        // server's.
        NetworkThread thread = new NetworkThread() {
            @Override
            public void run() {
                try {
                    JSONObject json = performRequest(new java.net.URL(
                            "http://api.app.example/apiv1.4/user/reg_id"), new com.squareup.okhttp.FormEncodingBuilder()
                            .add("user_id", "6").add("access_token", "wrong").build());
                    results.add(json.getInt("success") == 1 ? json : new ApiException(json));
                } catch (Exception e) {
                    results.add(e);
                }
            }
        };
        // Cleared before the thread starts so that index 0 holds the thread's own result; join
        // waits at most 10 seconds.
        results.clear();
        thread.start();
        thread.join(10000);
        assertEquals("invalid access token", ((ApiException) results.get(0)).getMessage());
    }

    @Test
    public void aGetListArrivesAsArray() throws Exception {
        final List<JSONArray> arrays = new ArrayList<JSONArray>();
        // No parameters are passed; the genre list comes back as a JSONArray whose entries carry
        // genre_id.
        ApiJsonArrayRequest request = new ApiJsonArrayRequest(
                "http://api.app.example/apiv1.4/app_genre/fetch_genres", null);
        request.setListener(new ApiJsonArrayRequest.Listener() {
            @Override
            public void onResponse(ApiJsonArrayRequest request, JSONArray result) {
                arrays.add(result);
            }

            @Override
            public void onErrorResponse(ApiJsonArrayRequest request, VolleyError error) {
                throw new AssertionError(error);
            }
        });
        SfApplication.queue(request);
        TestServer.await(() -> arrays.size() == 1);
        assertTrue(arrays.get(0).length() > 0);
        assertTrue(arrays.get(0).getJSONObject(0).has("genre_id"));
    }
}
