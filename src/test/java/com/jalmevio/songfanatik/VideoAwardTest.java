/*
 * Exercises the award pane of the video screen against the test server. A signed-in user enters
 * edit mode, gives, takes back and gives again one award kind, then gives the same kind to a
 * second video, which brings a transfer dialog, and view mode then shows which video holds it and
 * who gave it. Other tests cover the signed-out redirect, the server refusing an artist's award to
 * her own video, and the guide screen with its up intent. Every click in the pane sends a request,
 * so settled is called after each one before the list is read again.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.LayoutViewerDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Award;
import com.jalmevio.songfanatik.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Giving, taking back and transferring awards on the video screen, the awarders list and
 * the award guide.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAwardTest {

	/**
	 * Position in the edit-mode list, which shows every awardable kind; in view mode the list
	 * shows only held awards, so this index is not valid there.
	 */
	private static final int HOT_MASHUP = 2; // third user-awardable kind the server lists

	@Before
	public void setUp() throws Exception {

		TestServer.start();
		SfSession.getSession().disconnect();
		BaseActivity.NumInstances = 0;
	}

	/**
	 * Waits until the award pane's overlay is gone (the request answered) and gives the pane.
	 */
	private static ViewGroup settled(VideoActivity activity) throws Exception {

		// The award fragment's root holds the list at child 0 and an overlay at child 1 that
		// covers it while a request is open.
		final ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.videoAwards).getView();
		// The child count check keeps getChildAt(1) from failing before the overlay has been
		// added.
		TestServer.await(() -> root.getChildCount() > 1 && root.getChildAt(1).getVisibility() == View.GONE);
		// The list is looked up again each time, as the pane may have rebuilt it after the
		// request.
		return (ViewGroup) root.findViewById(R.id.awardList);
	}

	private static boolean given(ViewGroup awards, int index) {

		// Awards this user gave to the video are in colour; the rest are grey.
		return ((ImageView) awards.getChildAt(index).findViewById(android.R.id.icon)).getDrawable().getColorFilter() == null;
	}

	private static ViewGroup editMode(VideoActivity activity) throws Exception {

		// Settling first keeps the award button click from landing while the pane's first request
		// is still open.
		settled(activity);
		activity.findViewById(R.id.awardButton).performClick();
		// Switching to edit mode sends its own request, so the pane is settled a second time
		// before the list is returned.
		return settled(activity);
	}

	@Test
	public void giveRemoveTransferAndListAwarders() throws Exception {

		VideoActivityTest.signIn("5", "at-zoe-0005", "zoepark");
		Video stay = VideoActivityTest.video("9", "kaiStayWi03", "Stay With Me Cover", "4", "kaisato");
		VideoActivity activity = VideoActivityTest.open(stay);
		ViewGroup awards = editMode(activity);
		// Ten kinds show in edit mode, as a grid to pick from, together with the done button.
		assertEquals(10, awards.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.doneButton).getVisibility());
		assertTrue(!given(awards, HOT_MASHUP));

		// Each click toggles the award for this user: given, taken back, then given again, so it
		// is left on video 9 for the transfer part below.
		awards.getChildAt(HOT_MASHUP).performClick();
		awards = settled(activity);
		assertTrue(given(awards, HOT_MASHUP));
		awards.getChildAt(HOT_MASHUP).performClick();
		awards = settled(activity);
		assertTrue(!given(awards, HOT_MASHUP));
		awards.getChildAt(HOT_MASHUP).performClick();
		settled(activity);

		// Given to one video, the award moves to another one after the user agrees.
		VideoActivity river = VideoActivityTest.open(VideoActivityTest.video("3", "mayaRiver03", "River of Glass", "3", "mayalin"));
		// Same signed-in user, a second video: the kind already given to video 9 can't be given
		// twice.
		awards = editMode(river);
		awards.getChildAt(HOT_MASHUP).performClick();
		// Idling lets the pane open its transfer dialog; the message names the artist of the video
		// that holds the award.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(river.getString(R.string.msg_transfer_award, "kaisato"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button sends the transfer; idling runs its click handling before settled
		// waits for the answer.
		shadowOf(Looper.getMainLooper()).idle();
		awards = settled(river);
		assertTrue(given(awards, HOT_MASHUP));

		// Back in view mode each video shows what it holds; the old one lost the award.
		river.findViewById(R.id.doneButton).performClick();
		// In view mode only awards the video holds are listed, so one item with the count 1 shows.
		awards = settled(river);
		assertEquals(1, awards.getChildCount());
		assertEquals("1", ((TextView) awards.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		activity.findViewById(R.id.doneButton).performClick();
		// Video 9 has lost its only award, so its pane shows the empty label as the first child
		// instead of award items.
		assertEquals(activity.getString(R.string.label_no_awards),
				((TextView) settled(activity).getChildAt(0)).getText().toString());

		// awards still refers to the second video's view-mode list, whose only item is the
		// transferred award.
		awards.getChildAt(0).performClick();
		Intent started = shadowOf(river).getNextStartedActivity();
		assertEquals(Award.HOT_MASHUP, started.getSerializableExtra(App.EXTRA_AWARD));
		ListVideoAwardersActivity list = Robolectric.buildActivity(ListVideoAwardersActivity.class, started).setup().get();
		final BasePaginationUserFragment awarders = (BasePaginationUserFragment) list.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent);
		TestServer.await(() -> awarders.getDataAdapter().getCount() > 0);
		// Exactly one awarder, the signed-in user, shows for that kind on that video.
		assertEquals(1, awarders.getDataAdapter().getCount());
		assertEquals("zoepark", awarders.getDataAdapter().getItem(0).getUserName());
	}

	@Test
	public void signedOutEditGoesToSignInAndOwnVideoIsRefused() throws Exception {

		// setUp disconnected the session, so this video, whose artist is user 5, is opened signed
		// out.
		VideoActivity activity = VideoActivityTest.open(VideoActivityTest.video("15", "zoeSkylin03", "Skyline", "5", "zoepark"));
		settled(activity);
		activity.findViewById(R.id.awardButton).performClick();
		// Signed out, the award button starts SignInActivity instead of switching to edit mode.
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The artist can't award her own video: the server's refusal shows, with no retry.
		VideoActivityTest.signIn("5", "at-zoe-0005", "zoepark");
		// The same activity is used after signing in; editMode's click now opens edit mode instead
		// of the sign-in screen.
		ViewGroup awards = editMode(activity);
		awards.getChildAt(0).performClick();
		final View overlay = ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.videoAwards).getView()).getChildAt(1);
		final TextView message = (TextView) overlay.findViewById(android.R.id.message);
		// The overlay stays up and shows its message once the refusal arrives, instead of going
		// away as settled expects.
		TestServer.await(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.error_unexpected), message.getText().toString());
		// The action container, which holds the retry, is hidden for this error.
		assertEquals(View.GONE, overlay.findViewById(R.id.actionContainer).getVisibility());
	}

	@Test
	public void guideShowsAwardLayoutWithUpIntentToTheVideo() throws Exception {

		Video video = VideoActivityTest.video("4", "mayaHalle04", "Hallelujah Cover", "3", "mayalin");
		VideoActivity activity = VideoActivityTest.open(video);
		activity.findViewById(R.id.guideButton).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The guide carries an intent back to the video screen with the same video, for its up
		// button to return to.
		Intent up = started.getParcelableExtra(App.EXTRA_UP_INTENT);
		assertEquals(VideoActivity.class.getName(), up.getComponent().getClassName());
		assertEquals("4", ((Video) up.getParcelableExtra(App.EXTRA_VIDEO)).getVideoID());
		ActivityController<LayoutViewerDialog> controller = Robolectric.buildActivity(LayoutViewerDialog.class, started).setup();
		LayoutViewerDialog guide = controller.get();
		assertEquals(guide.getString(R.string.title_dialog_award), guide.getTitle().toString());
		assertEquals(guide.getString(R.string.guide_awards),
				((TextView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

		// clickMenuItem returns true only if the home item was handled.
		assertTrue(shadowOf(guide).clickMenuItem(android.R.id.home));
	}
}
