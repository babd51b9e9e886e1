/*
 * Plays one YouTube video inside an Amazon WebView and passes the page's player events to the
 * hosting activity. The page is built from the asset embed.txt, with the video ID taken from the
 * fragment arguments. Page script calls the methods exposed under the name "Listener". Each method
 * hops to the UI thread and calls the activity, but only if the activity implements the matching
 * YouTube listener interface. The chrome client swaps in a full-screen custom view, and the back
 * key or onHideCustomView restores the inline 16:9 player.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.amazon.android.webkit.AmazonWebChromeClient;
import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebKitFactory;
import com.amazon.android.webkit.AmazonWebSettings;
import com.amazon.android.webkit.AmazonWebView;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.model.Video;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class YoutubeWebviewFragment extends Fragment implements OnKeyListener {
	private FrameLayout mRoot;
	private AmazonWebView mYoutubePlayer;
	private VideoWebChromeClient mChrome;
	/**
	 * Each event runnable is kept as a field so every script callback reuses one instance. It
	 * looks up the activity when it runs, so nothing happens if the activity lacks the interface
	 * or getActivity() returns null, since instanceof is false for null.
	 */
	private Runnable mOnStarted = new Runnable() {
		@Override
		public void run() {
			Activity that = getActivity();
			if (that instanceof PlayerStateChangeListener) {
				((PlayerStateChangeListener) that).onVideoStarted();
			}
		}
	};
	private Runnable mOnPlaying = new Runnable() {
		@Override
		public void run() {
			Activity that = getActivity();
			if (that instanceof PlaybackEventListener) {
				((PlaybackEventListener) that).onPlaying();
			}
		}
	};
	private Runnable mOnPaused = new Runnable() {
		@Override
		public void run() {
			Activity that = getActivity();
			if (that instanceof PlaybackEventListener) {
				((PlaybackEventListener) that).onPaused();
			}
		}
	};
	private Runnable mOnStopped = new Runnable() {
		@Override
		public void run() {
			Activity that = getActivity();
			if (that instanceof PlaybackEventListener) {
				((PlaybackEventListener) that).onStopped();
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = new FrameLayout(getActivity());
		mYoutubePlayer = new AmazonWebView(getActivity());
		AmazonWebKitFactory factory = AmazonWebKitFactories.getDefaultFactory();
		factory.initializeWebView(mYoutubePlayer, 0xFF01AAAE, false, null);
		mChrome = new VideoWebChromeClient();
		mYoutubePlayer.setWebChromeClient(mChrome);
		AmazonWebSettings config = mYoutubePlayer.getSettings();
		config.setBuiltInZoomControls(false);
		config.setDoubleTapToZoomEnabled(false);
		config.setJavaScriptEnabled(true);
		// Makes every @JavascriptInterface method of this fragment callable from page script
		// through a global object named Listener.
		mYoutubePlayer.addJavascriptInterface(this, "Listener");
		try {
			InputStream is = getActivity().getAssets().open("embed.txt");
			InputStreamReader reader = new InputStreamReader(is, "US-ASCII");
			// Reads the whole asset in chunks of up to 4096 chars and stops when read() returns -1
			// at end of stream.
			char[] buf = new char[4096];
			int size = buf.length;
			int len = 1;
			StringBuilder sb = new StringBuilder();
			while (len > 0) {
				len = reader.read(buf, 0, size);
				if (len > 0) {
					sb.append(buf, 0, len);
				}
			}
			reader.close();
			Video video = getArguments().getParcelable(App.EXTRA_VIDEO);
			// Only the first occurrence of the placeholder is replaced. The template must contain
			// it, or indexOf gives -1 and replace throws.
			int start = sb.indexOf("youtube_id1");
			int end = start + "youtube_id1".length();
			sb.replace(start, end, video.getYoutubeID());
			// Relative references in the template resolve against the YouTube origin given as the
			// base URL.
			mYoutubePlayer.loadDataWithBaseURL("https://www.youtube.com", sb.toString(), "text/html", "US_ASCII", null);
		} catch (IOException e) {
			// An unreadable asset becomes an unchecked IOError, so the fragment fails instead of
			// showing an empty player.
			throw new IOError(e);
		}
		mRoot.addView(mYoutubePlayer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts at the inline size; focusable in touch mode so the root can receive the back key
		// in onKey.
		doLayout(false);
		mRoot.setFocusableInTouchMode(true);
		mRoot.setOnKeyListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mChrome = null;
		mYoutubePlayer.stopLoading();
		// Loading a blank page replaces the player page, so its playback ends before the
		// references are dropped.
		mYoutubePlayer.loadUrl("about:blank");
		mYoutubePlayer = null;
		mRoot.setOnKeyListener(null);
		mRoot = null;
	}

	private void doLayout(boolean inVideoView) {
		ViewGroup.LayoutParams lp = mRoot.getLayoutParams();
		if (!inVideoView) {
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			// The shorter screen side gives the width, and the height is width/16 rounded down,
			// times 9. For 1080x1920: width 1080, height (1080>>4)*9 = 67*9 = 603.
			width = Math.min(width, height);
			height = (width >> 4) * 9;
			lp.width = width;
			lp.height = height;
			mRoot.setLayoutParams(lp);
		} else {
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;
			mRoot.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed only while a full-screen custom view is shown. The key-down hides it,
		// so the matching key-up finds mCustomView null and returns false.
		if (v == mRoot) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mChrome.mCustomView != null) {
					mChrome.onHideCustomView();
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Script callbacks run on a WebView background thread, so each one posts its work to the UI
	 * thread.
	 */
	@JavascriptInterface
	public void onStarted() {
		getActivity().runOnUiThread(mOnStarted);
	}

	@JavascriptInterface
	public void onPlaying() {
		getActivity().runOnUiThread(mOnPlaying);
	}

	@JavascriptInterface
	public void onPaused() {
		getActivity().runOnUiThread(mOnPaused);
	}

	@JavascriptInterface
	public void onStopped() {
		getActivity().runOnUiThread(mOnStopped);
	}

	@JavascriptInterface
	public void onError(final int error) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity that = getActivity();
				if (that instanceof PlayerStateChangeListener) {
					ErrorReason reason;
					// Maps the page's numeric error codes to ErrorReason: 2 internal, 5 not
					// playable, 101 and 150 embedding disabled, anything else UNKNOWN.
					switch (error) {
						case 2:
							reason = ErrorReason.INTERNAL_ERROR;
							break;
						case 5:
							reason = ErrorReason.NOT_PLAYABLE;
							break;
						case 101:
						case 150:
							reason = ErrorReason.EMBEDDING_DISABLED;
							break;
						default:
							reason = ErrorReason.UNKNOWN;
							break;
					}
					((PlayerStateChangeListener) that).onError(reason);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards fragment lifecycle so the web view pauses and resumes together with the
		// fragment.
		mYoutubePlayer.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mYoutubePlayer.onPause();
	}

	/**
	 * Holds at most one custom view; a non-null mCustomView means the full-screen view is showing.
	 */
	private class VideoWebChromeClient extends AmazonWebChromeClient {
		private View mCustomView;
		private AmazonWebChromeClient.CustomViewCallback mCustomViewCallback;

		@Override
		public void onShowCustomView(View view, AmazonWebChromeClient.CustomViewCallback callback) {
			// A different view offered while one is showing is refused at once through its
			// callback. The same view offered again repeats the setup.
			if ((mCustomView != null) && (mCustomView != view)) {
				callback.onCustomViewHidden();
			} else {
				// Casts to ActionBarActivity, so the host must be one for full-screen to work.
				ActionBarActivity activity = (ActionBarActivity) getActivity();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				activity.getSupportActionBar().hide();
				mRoot.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mYoutubePlayer.setVisibility(View.GONE);
				mCustomView = view;
				mCustomViewCallback = callback;
				doLayout(true);
			}
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView != null) {
				ActionBarActivity activity = (ActionBarActivity) getActivity();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				activity.getSupportActionBar().show();
				mYoutubePlayer.setVisibility(View.VISIBLE);
				mRoot.removeView(mCustomView);
				// Tells the WebView its custom view is gone before the references are cleared.
				mCustomViewCallback.onCustomViewHidden();
				mCustomView = null;
				mCustomViewCallback = null;
				doLayout(false);
			}
		}
	}
}
