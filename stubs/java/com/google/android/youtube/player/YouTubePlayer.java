// Stand-in for the YouTube Android Player API's YouTubePlayer: only the listener interfaces and the
// error reasons that the app's web player reports through.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/**
	 * Why a video could not be played.
	 */
	enum ErrorReason {
		EMBEDDING_DISABLED,
		INTERNAL_ERROR,
		NOT_PLAYABLE,
		UNKNOWN
	}

	/**
	 * Told when playback runs, pauses or stops.
	 */
	interface PlaybackEventListener {

		void onPlaying();

		void onPaused();

		void onStopped();
	}

	/**
	 * Told when a video starts or fails.
	 */
	interface PlayerStateChangeListener {

		void onVideoStarted();

		void onError(ErrorReason reason);
	}
}
