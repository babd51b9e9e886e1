/*
 * Sends push messages through the app's broadcast receivers and intent services under Robolectric,
 * then checks the in-app broadcasts and system notifications that result. signIn sets a session
 * and last user u1, resets notification state and marks no screen as alive, and parcelReceiver
 * records every parcel that the service broadcasts locally. deliverToService idles the main looper
 * so the broadcast reaches the receiver, runs the GcmIntentService it started on the test thread
 * through handle, then idles again so the local broadcast arrives. The tests cover the GCM and ADM
 * paths, dropping by target, malformed messages, notifications that replace each other, and the
 * fan-activity ping, which starts no service.
 */
package com.jalmevio.songfanatik.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalmevio.songfanatik.BaseActivity;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.TestServer;
import com.jalmevio.songfanatik.VideoCommentsActivity;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A push message, delivered to the receivers as GCM or ADM delivers it, runs through
 * GcmBroadcastReceiver and GcmIntentService. Video items wait for the server stand-in, since the
 * service fetches their YouTube details.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parcels that the service broadcast locally, in arrival order; JUnit makes a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<BaseParcelItem> broadcasts = new ArrayList<>();
    private final BroadcastReceiver parcelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the parcel from the same extra key under which the service puts it in the
            // ReceiveParcel broadcast.
            broadcasts.add(intent.<BaseParcelItem>getParcelableExtra("com.jalmevio.songfanatik.Parcel"));
        }
    };

    @Before
    public void signIn() throws Exception {
        SfSession.setSession(new SfSession(new JSONObject()
                .put("user_id", "u1").put("access_token", "t1").put("expires_in", 3600)));
        // Stores u1 as the last user; messagesForAnotherOrNoUserAreDropped shows that a message is
        // dropped when its target differs from this value or the value is missing.
        SfApplication.getRecords(app).edit().putString(SfApplication.PROPERTY_LAST_USER, "u1").commit();
        // A static reset, run before each test, so notification state left by an earlier test
        // cannot carry over.
        BaseParcelItem.resetNotifications();
        // No screen of the app is alive, as when a push arrives in the background.
        BaseActivity.NumInstances = 0;
        // Registered before any message is sent so no parcel broadcast is missed, and unregistered
        // in signOut so later tests do not hear it.
        LocalBroadcastManager.getInstance(app).registerReceiver(parcelReceiver,
                new IntentFilter("com.jalmevio.songfanatik.ReceiveParcel"));
    }

    @After
    public void signOut() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(parcelReceiver);
        SfSession.getSession().disconnect();
    }

    /** A follow (type 10): needs no YouTube details. */
    private static Intent followMessage(Intent intent, String target) {
        // Extras are shaped like a data message in which every value is a string, including the
        // type and the timestamp in seconds; collapse_key "do_not_collapse" sets it apart from the
        // "sf_fan_activity" ping.
        return intent
                .putExtra("collapse_key", "do_not_collapse")
                .putExtra("sf_parcel_type", "10")
                .putExtra("sf_parcel_ts", "1500000000")
                .putExtra("sf_parcel_target", target)
                .putExtra("sf_parcel", "{\"user\":{\"user_id\":\"u2\",\"username\":\"fan2\",\"avatar_url\":\"\"}}");
    }

    private static Intent gcmMessage(String target) {
        // The RECEIVE action together with the app's package is what sends this broadcast to the
        // app's GCM receiver.
        return followMessage(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.jalmevio.songfanatik"), target);
    }

    /** Runs a started service's work as its worker thread would. */
    private static void handle(Class<? extends IntentService> service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called by reflection on a service built by
        // setupService; the work then runs on the test thread and finishes before handle returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.setupService(service), intent);
    }

    /** Delivers pending broadcasts, then runs GcmIntentService on what the receiver started. */
    private void deliverToService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service; Robolectric records the start without running it,
        // so the service is run here by hand.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
            // When nothing was started, the receiver dropped the message, and the later assertions
            // see no broadcast and no notification.
            handle(GcmIntentService.class, started);
        }
        // The second idle delivers the service's local broadcast and any work it posted to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        // Lists the notifications currently posted through the shadowed NotificationManager; a
        // notification that took another's place counts once.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gcmMessageForSignedInUserBecomesLogItemAndNotification() throws Exception {
        app.sendBroadcast(gcmMessage("u1"));
        deliverToService();

        assertEquals(1, broadcasts.size());
        UserItem item = (UserItem) broadcasts.get(0);
        assertEquals(10, item.getType());
        // The message gives the timestamp as the string "1500000000" in seconds; the item keeps
        // milliseconds, 1500000000 × 1000 = 1500000000000.
        assertEquals(1500000000000L, item.getDate().getTime());
        assertEquals("fan2", item.getUser().getUserName());

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("fan2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are now following fan2.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.contentIntent);

        // A second follow, from a fan whose avatar is no image, takes the notification's place
        // with the app icon and opens that fan's profile.
        app.sendBroadcast(gcmMessage("u1").putExtra("sf_parcel_ts", "1500000001").putExtra("sf_parcel",
                "{\"user\":{\"user_id\":\"u3\",\"username\":\"fan3\",\"avatar_url\":\""
                        + TestServer.start() + "/apiv1.4/app_genre/fetch_genres\"}}"));
        deliverToService();
        // The count stays at 1: the second follow took the first notification's place instead of
        // being added beside it.
        assertEquals(1, notifications().size());
        assertEquals("fan3", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The top screen of the tap's back stack must carry the new fan, u3, not the earlier u2.
        assertEquals("u3", opened(notifications().get(0)).<User>getParcelableExtra("com.jalmevio.songfanatik.User")
                .getUserID());
    }

    /** The last screen a notification's tap opens. */
    private static Intent opened(Notification notification) {
        // A notification that opens a stack of screens saves its intents in order, so the last one
        // is the screen the user sees.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private void show(int type, String parcel) throws Exception {
        // Parses the envelope and shows it as a notification directly, without the receiver or the
        // service; every call here passes false as the second argument.
        BaseParcelItem.PARSER.parseJson(new JSONObject().put("sf_parcel_type", type).put("sf_parcel_ts", 1500000000L)
                .put("sf_parcel_target", "u1").put("sf_parcel", new JSONObject(parcel))).showAsNotification(app, false);
    }

    @Test
    public void aNotificationTakingAnothersPlaceOpensItsOwnItem() throws Exception {
        // The video ID goes into %s, so the two entries of each song-off differ only by ID.
        String video = "{\"video_id\":\"%s\",\"youtube_id\":\"yt\",\"video_title\":\"Song\",\"artist\":{}}";
        // Two song-off items, s1 then s2, are shown in turn; the notification left must open s2,
        // not the s1 of the one it replaced.
        for (String id : new String[] {"s1", "s2"}) {
            show(9, "{\"songoff\":{\"songoff_id\":\"" + id + "\",\"songoff_title\":\"Duel\",\"videos\":{\"video_1\":"
                    + String.format(video, "v1") + ",\"video_2\":" + String.format(video, "v2") + "}},\"action\":1}");
        }
        assertEquals("s2", opened(notifications().get(0)).<SongOff>getParcelableExtra("com.jalmevio.songfanatik.SongOff")
                .getSongOffID());
        // The same check for type 8 with action 4, on videos v1 then v2.
        for (String id : new String[] {"v1", "v2"}) {
            show(8, "{\"video\":" + String.format(video, id) + ",\"action\":4}");
        }
        assertEquals("v2", opened(notifications().get(0)).<Video>getParcelableExtra("com.jalmevio.songfanatik.Video")
                .getVideoID());
    }

    @Test
    public void receiptMessageNotifiesAndOpensTheItemsScreen() throws Exception {
        // A comment on the user's video (type 2); the service checks the video through the server.
        TestServer.start();
        app.sendBroadcast(gcmMessage("u1").putExtra("sf_parcel_type", "2").putExtra("sf_parcel",
                "{\"video\":{\"video_id\":\"11\",\"youtube_id\":\"kaiFallin05\",\"video_title\":\"Falling Slowly\"},"
                        + "\"comment\":{\"comment\":\"Lovely\",\"commentator\":{\"user_id\":\"u2\",\"username\":\"fan2\"}}}"));
        deliverToService();

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Falling Slowly", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // Only the top intent of the stack is checked, so the screens below it are not pinned
        // down.
        assertEquals(VideoCommentsActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    @Test
    public void messagesForAnotherOrNoUserAreDropped() throws Exception {
        // Target u9 differs from the stored last user u1, so it is dropped; once the last user is
        // removed, even a message for u1 is dropped.
        app.sendBroadcast(gcmMessage("u9"));
        deliverToService();
        SfApplication.getRecords(app).edit().remove(SfApplication.PROPERTY_LAST_USER).commit();
        app.sendBroadcast(gcmMessage("u1"));
        deliverToService();

        assertTrue(broadcasts.isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void malformedMessageNeverStartsTheService() {
        // Type 99 and unparsable JSON are both rejected inside the receiver before any service
        // starts, so a single idle is enough and no service work follows.
        app.sendBroadcast(gcmMessage("u1").putExtra("sf_parcel_type", "99"));
        app.sendBroadcast(gcmMessage("u1").putExtra("sf_parcel", "{not json"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void admMessageTakesTheSamePath() throws Exception {
        app.sendBroadcast(followMessage(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage("com.jalmevio.songfanatik"), "u1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdmIntentService.class.getName(), started.getComponent().getClassName());
        // AdmIntentService is run by hand like the GCM service; deliverToService then runs any
        // GcmIntentService it started, so the same parcel and notification result.
        handle(AdmIntentService.class, started);
        deliverToService();

        assertEquals(1, broadcasts.size());
        assertEquals("fan2", ((UserItem) broadcasts.get(0)).getUser().getUserName());
        assertEquals(1, notifications().size());
    }

    @Test
    public void fanActivityPingRefreshesListenersAndNotifies() {
        // The counter sits in an array so the anonymous receiver can change it.
        final int[] pings = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pings[0]++;
            }
        }, new IntentFilter("com.jalmevio.songfanatik.ReceiveFanSpam"));

        // A message with collapse_key "sf_fan_activity" carries no parcel; the receiver handles it
        // by itself, broadcasting ReceiveFanSpam once and posting a "New fan activity"
        // notification without starting a service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.jalmevio.songfanatik").putExtra("collapse_key", "sf_fan_activity"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pings[0]);
        assertEquals(1, notifications().size());
        assertEquals("New fan activity", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
