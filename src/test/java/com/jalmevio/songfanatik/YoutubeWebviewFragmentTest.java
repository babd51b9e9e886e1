/*
 * Tests the player fragment's page and its JavaScript bridge inside Host, a minimal activity that
 * implements the two YouTube player listener interfaces and records each callback as a string.
 * openPlayer adds the fragment for a video and digs out the inner WebView's shadow and the
 * interface registered as "Listener"; call invokes bridge methods by reflection, as the page's
 * script would, then idles the main looper. The tests check the page content, the order of
 * playback events and the mapping of page error codes to error reasons.
 */
package com.jalmevio.songfanatik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebView;
import com.google.android.youtube.player.YouTubePlayer;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The player page and its bridge, in a host that listens as VideoActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeWebviewFragmentTest {

	public static class Host extends BaseActivity implements YouTubePlayer.PlaybackEventListener,
			YouTubePlayer.PlayerStateChangeListener {

		/**
		 * Callbacks in the order they arrived; the tests compare its toString against the expected
		 * sequence.
		 */
		final List<String> heard = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// The web kit factory is initialised in onCreate, before openPlayer adds the fragment
			// that creates its web view.
			AmazonWebKitFactories.getDefaultFactory().initialize(this);
			FrameLayout root = new FrameLayout(this);
			// A distinct id keeps the container apart from the window's own content frame, which
			// uses android.R.id.content; openPlayer adds the fragment into it.
			root.setId(android.R.id.content + 1);
			setContentView(root);
		}

		public void onVideoStarted() { heard.add("started"); }
		/**
		 * The enum name is recorded so the error test compares reason names directly.
		 */
		public void onError(YouTubePlayer.ErrorReason reason) { heard.add(reason.name()); }
		public void onPlaying() { heard.add("playing"); }
		public void onPaused() { heard.add("paused"); }
		public void onStopped() { heard.add("stopped"); }
	}

	private Host mHost;
	private ShadowWebView mWebView;
	private Object mBridge;

	@Before
	public void openPlayer() throws Exception {

		// The artist here has no account_type, unlike the JSON the other tests build.
		Video video = new Video(new JSONObject("{\"video_id\":\"4\",\"youtube_id\":\"mayaHalle04\","
				+ "\"video_title\":\"Halle\",\"artist\":{\"user_id\":\"3\",\"username\":\"maya\"}}"));
		mHost = Robolectric.buildActivity(Host.class).setup().get();
		Bundle args = new Bundle();
		args.putParcelable(App.EXTRA_VIDEO, video);
		YoutubeWebviewFragment player = new YoutubeWebviewFragment();
		player.setArguments(args);
		mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content + 1, player).commit();
		// Running the transaction at once means the fragment's view exists for the lookups below.
		mHost.getSupportFragmentManager().executePendingTransactions();
		AmazonWebView view = (AmazonWebView) ((ViewGroup) player.getView()).getChildAt(0);
		mWebView = shadowOf((WebView) view.getChildAt(0));
		// The fragment exposes its bridge to the page under the name "Listener".
		mBridge = mWebView.getJavascriptInterface("Listener");
	}

	private void call(String method, Object... args) throws Exception {

		// Every argument is taken as an int, matching bridge methods whose parameters are all int;
		// with no arguments the array is empty and the no-argument method is found.
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = int.class;
		mBridge.getClass().getMethod(method, types).invoke(mBridge, args);
		// Idling delivers anything the bridge posted to the main looper before the next call or
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playerLoadsPageForVideoAndReportsPlayback() throws Exception {

		String page = mWebView.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("videoId: 'mayaHalle04'"));
		// The page loads the YouTube iframe API script and passes the video's YouTube ID to the
		// player.
		assertTrue(page.contains("https://www.youtube.com/iframe_api"));
		call("onStarted");
		call("onPlaying");
		call("onPaused");
		call("onStopped");
		assertEquals("[started, playing, paused, stopped]", mHost.heard.toString());
	}

	@Test
	public void pageErrorCodesMapToReasons() throws Exception {

		// Page codes map to reasons: 2 to INTERNAL_ERROR, 5 to NOT_PLAYABLE, 101 and 150 both to
		// EMBEDDING_DISABLED, and 100 to UNKNOWN.
		call("onError", 2);
		call("onError", 5);
		call("onError", 101);
		call("onError", 150);
		call("onError", 100);
		assertEquals("[INTERNAL_ERROR, NOT_PLAYABLE, EMBEDDING_DISABLED, EMBEDDING_DISABLED, UNKNOWN]",
				mHost.heard.toString());
	}
}
