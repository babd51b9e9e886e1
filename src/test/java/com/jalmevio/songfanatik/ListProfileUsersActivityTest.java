/*
 * Checks the followers screen. It is opened with three extras: a user, a fetch URL and a title
 * resource. The test checks that it titles itself from that user, pages the followers from the
 * test server into its grid in the server's order, and opens a tapped follower's profile. The
 * setup starts the server and signs out first, so the list is fetched with no session.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A profile's followers, paged from the server into the grid of ListProfileUsersActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ListProfileUsersActivityTest {

	@Before
	public void setUp() throws Exception {

		TestServer.start();
		// SfSession is shared app-wide state, so disconnecting here starts the test signed out
		// whatever an earlier test left behind.
		SfSession.getSession().disconnect();
	}

	@Test
	public void followersArePagedIntoTheGridAndOpenTheirProfiles() throws Exception {

		// As a profile's followers button opens it.
		User maya = new User(new JSONObject().put("user_id", "3").put("username", "mayalin").put("account_type", 2));
		// These three extras are what the screen reads: whose list it is, the endpoint to page
		// from, and a string-array resource that the asserted title combines with the user's name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListProfileUsersActivity.class)
				.putExtra("com.jalmevio.songfanatik.User", maya)
				.putExtra("com.jalmevio.songfanatik.Url", "http://api.videoapp.example/apiv1.4/public_user/fetch_followers")
				.putExtra("com.jalmevio.songfanatik.Label", R.array.title_followers);
		// visible() attaches the content to a window so the grid lays out row views, which the
		// wait, the username check and the item click below all read.
		ListProfileUsersActivity activity = Robolectric.buildActivity(ListProfileUsersActivity.class, intent)
				.setup().visible().get();
		assertEquals("mayalin's followers", activity.getTitle().toString());

		final GridView grid = (GridView) activity.findViewById(android.R.id.list);
		// Both conditions are needed: the adapter may hold items before the grid has built any
		// child views for them.
		TestServer.await(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((User) grid.getAdapter().getItem(i)).getUserName());
		}
		// Latest follower first, as the server lists them.
		assertTrue(names.toString(), names.indexOf("kaisato") >= 0 && names.indexOf("kaisato") < names.indexOf("leogrant")
				&& names.indexOf("leogrant") < names.indexOf("anafan"));
		// The first row's view shows the first adapter item's user name with an '@' in front,
		// which ties the row binding to the adapter order.
		assertEquals("@" + names.get(0), ((TextView) grid.getChildAt(0).findViewById(R.id.tUsername)).getText().toString());

		int last = names.indexOf("anafan");
		// Position and adapter item id are passed as a real tap would pass them; the follower
		// listed last of the three is expected to open the profile of the user with id "1".
		grid.performItemClick(grid.getChildAt(last), last, grid.getAdapter().getItemId(last));
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("1", profile.<User>getParcelableExtra("com.jalmevio.songfanatik.User").getUserID());
	}
}
