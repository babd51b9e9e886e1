/*
 * Drives the app from the launcher intent through the splash screen into the main screen. It then
 * checks the featured grid, the one-time pull-to-refresh guide, banner ads by account type, tab
 * and sub-tab switching, the side menu's buttons, and the log badge count fed by a local
 * broadcast. Each test either stays signed out or calls signIn(), which installs an SfSession with
 * user info, before calling start(). The main looper is idled after clicks because fragment
 * transactions and other UI work posted to it only run once it is idled.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jalmevio.songfanatik.etc.PtrGuideDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.feed.BaseParcelItem;
import com.jalmevio.songfanatik.model.User;

import indigo.android.widget.FragmentTabHost;
import indigo.android.widget.ScrollableTabWidget;
import indigo.android.widget.SlidingLayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the splash hands over to the main screen with its featured grid, tabs, side menu, log
 * button and banner ad.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Holds the current main screen's lifecycle so that a repeated start() and the teardown can
	 * destroy it; it is null until the first start().
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {

		TestServer.start();
		SfSession.getSession().disconnect();
		// ShowAds is static and shared across tests, so it is reset on both sides of each test to
		// keep the ad assertions independent of test order.
		BaseActivity.ShowAds = true;
	}

	@After
	public void closeAndSignOut() {

		// Destroyed, so that its broadcast receiver does not outlive the test.
		controller.destroy();
		SfSession.getSession().disconnect();
		BaseActivity.ShowAds = true;
	}

	/** Signs in as the server's user with the given id, token and account type, as sign-in does. */
	private static void signIn(String id, String name, String token, int type) throws Exception {

		// The session is built from a token response and made current first, and only then is user
		// info attached, so the info lands on the session the app reads.
		SfSession session = new SfSession(new JSONObject().put("user_id", id).put("access_token", token)
				.put("expires_in", 3600));
		SfSession.setSession(session);
		// The account type drives what the app shows: these tests use 3 for the account that sees
		// no ad and 1 for a regular one.
		session.setInfo(new User(new JSONObject().put("user_id", id).put("username", name).put("firstname", name)
				.put("account_type", type)));
	}

	/** Launches the app as the launcher does and follows the splash to the main screen. */
	private void start() {

		// The MAIN action, the LAUNCHER category and the explicit class match what the launcher
		// sends, so the splash takes its normal start path.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jalmevio.songfanatik", PreloadActivity.class.getName());
		PreloadActivity splash = Robolectric.buildActivity(PreloadActivity.class, launch).setup().get();
		// Advances the main looper's clock by one second so the splash's delayed hand-over runs;
		// the following lines require that the splash has finished itself and started
		// MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A second start() in the same test destroys the earlier main screen first, so only one
		// stays alive and the teardown has just that one to destroy.
		if (controller != null) {
			controller.destroy();
		}
		// Building the main screen from the splash's own intent passes on whatever the splash put
		// into it.
		controller = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
		main = controller.get();
		idle();
	}

	private static void idle() {

		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment tab(String tag) {

		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private String featuredSubTab() {

		// The Featured tab fragment's root view is its own FragmentTabHost, so its current tag
		// names the visible sub-tab.
		return ((FragmentTabHost) tab("Featured").getView()).getCurrentTabTag();
	}

	private String currentTab() {

		return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	private ViewGroup adContainer() {

		return (ViewGroup) main.findViewById(R.id.adContainer);
	}

	@Test
	public void startShowsFeaturedGridFromServerGuideOnceAndAd() throws Exception {

		start();
		// The grid belongs to the Featured tab's child fragment manager, under the sub-tab tag
		// Featured_Featured, not to the activity's manager.
		final AdapterView<?> grid = (AdapterView<?>) tab("Featured").getChildFragmentManager()
				.findFragmentByTag("Featured_Featured").getView().findViewById(android.R.id.list);
		TestServer.await(() -> grid.getAdapter().getCount() > 0);
		// The server's first page of featured videos, less those YouTube no longer plays.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("Featured", currentTab());
		// Signed out with ShowAds on, an AdView is the container's first child.
		assertTrue(adContainer().getChildAt(0) instanceof AdView);
		// Signed out: the log badge shows no count.
		assertEquals(View.GONE, logBadge().getVisibility());

		// On a first run the guide dialog is added under the tag PtrGuide. Its positive button
		// stores the shown flag in the app's records and dismisses it, which the next two checks
		// confirm.
		DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PtrGuide");
		assertTrue(guide instanceof PtrGuideDialog);
		((AlertDialog) guide.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(SfApplication.getRecords(main).getBoolean("Pull to Refresh Guide Shown", false));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("PtrGuide"));

		// The second launch runs the splash and main screen again with the flag already stored, so
		// no guide is added this time.
		start();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("PtrGuide"));
	}

	@Test
	public void premiumAccountSeesNoAd() throws Exception {

		signIn("5", "zoepark", "at-zoe-0005", 3);
		start();
		// For account type 3 the container stays empty, while the signed-out start in the test
		// above got an AdView.
		assertEquals(0, adContainer().getChildCount());
	}

	@Test
	public void eachTabOpensItsFragment() {

		start();
		ScrollableTabWidget tabs = (ScrollableTabWidget) main.findViewById(android.R.id.tabs);
		String[] tags = {"Featured", "SongOff", "ShareLyrics", "Search", "Me"};
		Class<?>[] screens = {MainFeaturedFragment.class, MainSongOffFragment.class, MainShareLyricsFragment.class,
				MainSearchFragment.class, MainMeFragment.class};
		// Tabs are clicked from last to first so every click changes the current tab, including
		// the final one back to Featured, which is already current after start().
		for (int i = tags.length - 1; i >= 0; i--) {
			tabs.getTabViewAt(i).performClick();
			idle();
			assertEquals(tags[i], currentTab());
			assertTrue(screens[i].isInstance(tab(tags[i])));
			// isResumed and isShown together check that the fragment is active and on screen, not
			// merely attached.
			assertTrue(tags[i], tab(tags[i]).isResumed() && tab(tags[i]).getView().isShown());
		}

		// The Featured tab's own New and Featured sub-tabs.
		FragmentTabHost featured = (FragmentTabHost) tab("Featured").getView();
		FragmentManager sub = tab("Featured").getChildFragmentManager();
		// Setting the sub-tab host directly: index 1 is Featured_New and index 0 is
		// Featured_Featured.
		featured.setCurrentTab(1);
		idle();
		assertEquals("Featured_New", featured.getCurrentTabTag());
		assertTrue(sub.findFragmentByTag("Featured_New") instanceof MFNewFragment);
		assertTrue(sub.findFragmentByTag("Featured_New").getView().isShown());
		featured.setCurrentTab(0);
		idle();
		assertTrue(sub.findFragmentByTag("Featured_Featured").getView().isShown());
		// Going back to Featured pauses the New sub-tab rather than leaving it resumed behind the
		// other one.
		assertFalse(sub.findFragmentByTag("Featured_New").isResumed());
	}

	@Test
	public void sideMenuOpensFromLogoClosesWithBackAndItsButtonsOpenTheirScreens() throws Exception {

		signIn("2", "benrivers", "at-ben-0002", 1);
		start();
		SlidingLayer menu = (SlidingLayer) main.findViewById(R.id.menuLayer);
		View logo = main.getSupportActionBar().getCustomView();
		logo.performClick();
		idle();
		// The shadow view's selected state follows the menu: it is selected while the menu is open
		// and cleared once back closes it.
		assertTrue(menu.isOpened());
		assertTrue(main.findViewById(R.id.shadow).isSelected());
		// With the menu open, back only closes the menu; the activity does not finish.
		main.onBackPressed();
		idle();
		assertFalse(menu.isOpened());
		assertFalse(main.isFinishing());
		assertFalse(main.findViewById(R.id.shadow).isSelected());

		// Each of these buttons closes the menu and switches the tab. newButton also picks the
		// Featured_New sub-tab and featuredButton the Featured_Featured one, so clicking newButton
		// again after featuredButton shows it switches back.
		clickMenu(R.id.profileButton);
		assertEquals("Me", currentTab());
		clickMenu(R.id.newButton);
		assertEquals("Featured", currentTab());
		assertEquals("Featured_New", featuredSubTab());
		clickMenu(R.id.songOffButton);
		assertEquals("SongOff", currentTab());
		clickMenu(R.id.featuredButton);
		assertEquals("Featured", currentTab());
		assertEquals("Featured_Featured", featuredSubTab());
		clickMenu(R.id.newButton);
		assertEquals("Featured_New", featuredSubTab());
		assertFalse(menu.isOpened());

		// Following opens the user list screen for the signed-in user, id 2, with the following
		// endpoint as its URL extra.
		Intent following = clickMenu(R.id.followingButton);
		assertEquals(ListProfileUsersActivity.class.getName(), following.getComponent().getClassName());
		assertTrue(following.getStringExtra("com.jalmevio.songfanatik.Url").endsWith("/public_user/fetch_following"));
		assertEquals("2", following.<User>getParcelableExtra("com.jalmevio.songfanatik.User").getUserID());
		assertEquals(StoreActivity.class.getName(), clickMenu(R.id.storeButton).getComponent().getClassName());
		assertEquals(SearchUsersActivity.class.getName(),
				clickMenu(R.id.searchUsersButton).getComponent().getClassName());
		assertEquals(SfSettings.class.getName(), clickMenu(R.id.settingsButton).getComponent().getClassName());
		// The pages open in the Facebook and Twitter apps.
		Intent facebook = clickMenu(R.id.facebookButton);
		// The social buttons start ACTION_VIEW intents whose URI schemes are fb and twitter, not
		// http.
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("fb", facebook.getData().getScheme());
		Intent twitter = clickMenu(R.id.twitterButton);
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals("twitter", twitter.getData().getScheme());

		// This button starts no activity; it shows a dialog fragment tagged Dialog instead, so the
		// returned intent is null.
		assertNull(clickMenu(R.id.unSettingsButton));
		DialogFragment unSettings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Dialog");
		assertTrue(unSettings instanceof MainActivity.UnSettingsFragment);
		// Signed in: sign out and profile are offered, sign in is not.
		assertEquals(View.GONE, unSettings.getView().findViewById(R.id.signInButton).getVisibility());
		assertEquals(View.VISIBLE, unSettings.getView().findViewById(R.id.signOutButton).getVisibility());
		// The terms button inside that dialog starts a view intent.
		unSettings.getView().findViewById(R.id.touButton).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	/** Opens the side menu from the logo, clicks a button on it; returns the screen it started, if any. */
	private Intent clickMenu(int button) {

		// The logo is the action bar's custom view and opens the side menu. Idling lets the menu
		// settle before the button inside menuLayer is clicked. getNextStartedActivity gives null
		// when the click started nothing.
		main.getSupportActionBar().getCustomView().performClick();
		idle();
		main.findViewById(R.id.menuLayer).findViewById(button).performClick();
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private TextView logBadge() {

		// The badge is the text1 view inside the appcompat action bar; its parent is the log
		// button clicked in the test below.
		return (TextView) main.findViewById(android.support.v7.appcompat.R.id.action_bar)
				.findViewById(android.R.id.text1);
	}

	@Test
	public void logButtonCountsUnreadItemsUntilOpened() throws Exception {

		signIn("2", "benrivers", "at-ben-0002", 1);
		start();
		SlidingLayer log = (SlidingLayer) main.findViewById(R.id.logLayer);
		View logButton = (View) logBadge().getParent();
		logButton.performClick();
		idle();
		assertTrue(log.isOpened());
		main.onBackPressed();
		idle();
		assertFalse(log.isOpened());
		// Opening and closing the log with nothing new leaves the badge hidden.
		assertEquals(View.GONE, logBadge().getVisibility());

		// A push for this user, as the push service broadcasts it.
		BaseParcelItem item = BaseParcelItem.parseIntent(new Intent().putExtra("sf_parcel_type", "10")
				.putExtra("sf_parcel_ts", "1500000000").putExtra("sf_parcel_target", "2")
				.putExtra("sf_parcel", "{\"user\":{\"user_id\":\"6\",\"username\":\"leogrant\",\"avatar_url\":\"\"}}"));
		// parseIntent turns push extras into an item with a type, a timestamp, a target user id
		// and a JSON payload. The target is user 2, the signed-in user. Broadcasting the item
		// locally under the ReceiveParcel action reaches the main screen's receiver; after the
		// idle, the badge counts it as one unread item.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.jalmevio.songfanatik.ReceiveParcel")
				.putExtra("com.jalmevio.songfanatik.Parcel", item));
		idle();
		assertEquals(View.VISIBLE, logBadge().getVisibility());
		assertEquals("1", logBadge().getText().toString());

		// Opening the log hides the badge again, so opening clears the unread count.
		logButton.performClick();
		idle();
		assertTrue(log.isOpened());
		assertEquals(View.GONE, logBadge().getVisibility());
	}
}
