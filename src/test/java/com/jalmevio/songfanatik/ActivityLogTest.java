/*
 * Robolectric tests that drive the main screen's activity log list, push intents and ADM
 * registration against a test server while user 4 is signed in. Before each test, signIn starts
 * the server and installs a session and a user record; afterwards, signOut destroys any activity
 * and disconnects the session. openLog builds MainActivity and waits for the log fragment's first
 * page. runStarted finds a started service's intent and calls its onHandleIntent by reflection.
 * Expected values come from the same server endpoints the app calls, so the list is checked
 * against live server replies.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.feed.AdmIntentService;
import com.jalmevio.songfanatik.feed.BaseParcelItem;
import com.jalmevio.songfanatik.feed.BaseReceiptItem;
import com.jalmevio.songfanatik.feed.GcmBroadcastReceiver;
import com.jalmevio.songfanatik.feed.GcmIntentService;
import com.jalmevio.songfanatik.feed.VideoItem;
import com.jalmevio.songfanatik.model.User;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The activity log layer (MainLogFragment in MainActivity) against the server's feed, push messages
 * reaching it and the badge, and ADM registration. Kai (user 4) is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	@Before
	public void signIn() throws Exception {
		TestServer.start();
		// Resets a static instance count so the previous test's activity does not carry over into
		// this one.
		BaseActivity.NumInstances = 0;
		BaseParcelItem.resetNotifications();
		SfSession session = new SfSession(new JSONObject().put("user_id", "4").put("access_token", "at-kai-0004")
				.put("expires_in", 3600));
		SfSession.setSession(session);
		session.setInfo(new User(new JSONObject("{\"user_id\":\"4\",\"username\":\"kaisato\",\"firstname\":\"Kai\","
				+ "\"account_type\":2}")));
		// Stores user 4 as the last user and sets the PTR_SHOWN flag before any activity starts.
		SfApplication.getRecords(app).edit().putString(SfApplication.PROPERTY_LAST_USER, "4")
				.putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).commit();
	}

	@After
	public void signOut() {
		// Its receivers stay with the process-wide LocalBroadcastManager until it is destroyed.
		if (controller != null) {
			// The activity is destroyed only if this test built one.
			controller.pause().stop().destroy();
		}
		SfSession.getSession().disconnect();
	}

	/** Opens the main screen and waits for the log layer's first page. */
	private ListView openLog(MainActivity[] main) throws Exception {
		// setup takes the activity through create, start and resume, so its fragments exist when
		// they are looked up below.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main[0] = controller.get();
		final MainLogFragment log = (MainLogFragment) main[0].getSupportFragmentManager()
				.findFragmentByTag("ActivityLog");
		final ListView list = (ListView) log.getView().findViewById(android.R.id.list);
		// The wait lasts until the adapter has rows and no request is running, so tests never read
		// a half-loaded list.
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& !log.isRequestInProgress());
		return list;
	}

	/** Runs a started service's work as its worker thread would. */
	private void runStarted(Class<? extends IntentService> service) throws Exception {
		// This first await lets pending work queue the service start. The loop then skips services
		// of other classes, and it fails with a NullPointerException if none matches.
		TestServer.await(() -> true);
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started.getComponent() == null || !service.getName().equals(started.getComponent().getClassName()));
		// onHandleIntent is protected, so it is reached by reflection and runs on the test thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(Robolectric.setupService(service), started);
		// A second await lets work that the service triggered finish.
		TestServer.await(() -> true);
	}

	private static ListAdapter adapter(ListView list) {
		return list.getAdapter();
	}

	@Test
	public void theLogListsTheFeedPrependsNewerItemsAndOpensOrRefiresThem() throws Exception {
		MainActivity[] main = new MainActivity[1];
		ListView list = openLog(main);

		// The server's first page, newest first.
		JSONArray feed = TestServer.post("/apiv1.4/user/activity_feed", "user_id=4&access_token=at-kai-0004&offset=0&limit=12"
				+ "&page_token=").getJSONObject("data").getJSONArray("items");
		// The list must match the server's first page for offset 0, limit 12 and an empty page
		// token, in the same order. Each item's date is sf_parcel_ts seconds times 1000.
		assertEquals(feed.length(), adapter(list).getCount());
		for (int i = 0; i < feed.length(); ++i) {
			BaseParcelItem item = (BaseParcelItem) adapter(list).getItem(i);
			assertEquals(feed.getJSONObject(i).getInt("sf_parcel_type"), item.getType());
			assertEquals(feed.getJSONObject(i).getLong("sf_parcel_ts") * 1000, item.getDate().getTime());
		}

		// Ben follows Kai; a refresh adds only what is newer than the top item, the follow on top.
		TestServer.post("/apiv1.4/user/unfollow_user", "user_id=2&access_token=at-ben-0002&follower_id=4");
		TestServer.post("/apiv1.4/user/follow_user", "user_id=2&access_token=at-ben-0002&follower_id=4");
		MainLogFragment log = (MainLogFragment) main[0].getSupportFragmentManager().findFragmentByTag("ActivityLog");
		final int before = adapter(list).getCount();
		long top = ((BaseParcelItem) adapter(list).getItem(0)).getDate().getTime() / 1000;
		// The top item's time in seconds is sent as end_ts, which asks for only the items newer
		// than the list shows. Their count is what the refresh must add.
		int newer = TestServer.post("/apiv1.4/user/activity_feed", "user_id=4&access_token=at-kai-0004&offset=0&limit=12"
				+ "&page_token=&end_ts=" + top).getJSONObject("data").getJSONArray("items").length();
		log.onRefresh();
		TestServer.await(() -> adapter(list).getCount() > before && !log.isRequestInProgress());
		// Undoing the follow returns the server to its starting state for the other tests.
		TestServer.post("/apiv1.4/user/unfollow_user", "user_id=2&access_token=at-ben-0002&follower_id=4");
		assertEquals(before + newer, adapter(list).getCount());
		String added = "";
		for (int i = 0; i < newer; ++i) {
			// The texts of the added rows are joined so the assertion message shows all of them if
			// the follow text is missing.
			added += ((TextView) adapter(list).getView(i, null, list).findViewById(android.R.id.message)).getText() + "\n";
		}
		assertTrue(added, added.contains("benrivers is now following you."));

		// A tap opens the item's screen: a receipt opens its video.
		int receipt = 0;
		// Scans for the first receipt row on the page.
		while (!(adapter(list).getItem(receipt) instanceof BaseReceiptItem)) {
			++receipt;
		}
		// The row index is passed as both the position and the id.
		list.performItemClick(adapter(list).getView(receipt, null, list), receipt, receipt);
		assertEquals(VideoActivity.class.getName(),
				shadowOf(main[0]).getNextStartedActivity().getComponent().getClassName());

		// A long press re-fires a receipt through GcmBroadcastReceiver, which pings the listeners.
		final AtomicInteger pings = new AtomicInteger();
		BroadcastReceiver ping = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pings.incrementAndGet();
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(ping, new IntentFilter("com.jalmevio.songfanatik.ReceiveFanSpam"));
		// A long press on the receipt row re-fires it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, receipt, receipt);
		TestServer.await(() -> pings.get() == 1);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(ping);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent must be addressed to GcmBroadcastReceiver, showing that the
		// re-fire took the push path.
		assertEquals(GcmBroadcastReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
	}

	@Test
	public void aVideoMessageJoinsTheLogRaisesTheBadgeAndNotifiesWhenRefired() throws Exception {
		MainActivity[] main = new MainActivity[1];
		ListView list = openLog(main);
		// Opening the log layer reads the unread items.
		View logButton = shadowOf(main[0]).getOptionsMenu().findItem(R.id.action_view_log).getActionView();
		// Clicking the log button must leave the badge hidden, since opening the layer reads the
		// unread items.
		logButton.performClick();
		TextView badge = (TextView) logButton.findViewById(android.R.id.text1);
		assertEquals(View.GONE, badge.getVisibility());

		// Kai's video 11 is approved; the service checks it on YouTube through the server.
		long ts = System.currentTimeMillis() / 1000 + 60;
		// The timestamp is a minute ahead of now, and the test expects the pushed item at row 0.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("collapse_key", "do_not_collapse")
				.putExtra("sf_parcel_type", "7")
				.putExtra("sf_parcel_ts", Long.toString(ts))
				.putExtra("sf_parcel_target", "4")
				.putExtra("sf_parcel", "{\"video\":{\"video_id\":\"11\",\"youtube_id\":\"kaiFallin05\","
						+ "\"video_title\":\"Falling Slowly\",\"artist\":{\"user_id\":\"4\",\"username\":\"kaisato\"},"
						+ "\"stats\":{}}}"));
		// The broadcast queues GcmIntentService, and running it processes the parcel.
		runStarted(GcmIntentService.class);

		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		VideoItem item = (VideoItem) adapter(list).getItem(0);
		assertEquals(ts * 1000, item.getDate().getTime());
		assertTrue(item.getVideo().isValid());
		// The app is open, so no notification yet.
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification may appear yet, because the app is open.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		// A long press re-fires it as a test parcel, which always notifies.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The re-fired parcel goes through GcmIntentService again.
		runStarted(GcmIntentService.class);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		// The notification must carry an intent that opens when tapped.
		assertNotNull(shown.get(0).contentIntent);
	}

	@Test
	public void admRegistrationSendsTheIdToTheServer() throws Exception {
		// Registration is expected to start AdmIntentService, which runStarted then runs.
		new ADM(app).startRegister();
		runStarted(AdmIntentService.class);

		String id = SfApplication.readRegistrationID();
		assertTrue(id.startsWith("adm:"));
		// Removing another id lists the ids the server holds for Kai.
		JSONArray ids = TestServer.post("/apiv1.4/user/reg_id", "user_id=4&access_token=at-kai-0004&ids=none&action=remove")
				.getJSONObject("data").getJSONArray("ids");
		// Removing the id none makes the server answer with the ids it holds for user 4, and that
		// list must contain the stored adm id.
		assertTrue(ids.toString().contains(id));
	}
}
