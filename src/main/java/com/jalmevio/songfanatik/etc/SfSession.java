/*
 * Holds the signed-in user's access token and profile, plus one process-wide active session that
 * starts as a placeholder which always reports itself invalid. A session is built from a
 * token-response JSON and stays valid until its expires_in seconds have passed on the
 * elapsed-realtime clock. disconnect puts the placeholder back as the active session.
 */
package com.jalmevio.songfanatik.etc;

import android.os.SystemClock;

import com.jalmevio.songfanatik.BaseActivity;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.User;

import org.json.JSONObject;

public class SfSession {
	/**
	 * Placeholder with empty fields whose getInfo and setInfo throw, so callers check isValid
	 * before touching the user.
	 */
	private static final SfSession INVALID_SESSION = new SfSession(new JSONObject()) {
		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public User getInfo() {
			throw new UnsupportedOperationException("cannot perform operation on an invalid session");
		}

		@Override
		public void setInfo(User info) {
			throw new UnsupportedOperationException("cannot perform operation on an invalid session");
		}
	};

	/**
	 * volatile so that a session set on one thread is seen by reader threads without locking.
	 */
	private static volatile SfSession ActiveSession = INVALID_SESSION;

	public static SfSession getSession() {
		return ActiveSession;
	}

	public static void setSession(SfSession session) {
		ActiveSession = session;
	}

	private final long createTime, tokenDuration;
	public final String userID, accessToken;
	private User info;

	public SfSession(JSONObject json) {
		createTime = SystemClock.elapsedRealtime();

		userID = json.optString("user_id");
		accessToken = json.optString("access_token");
		// expires_in is in seconds, so 3600 becomes 3600000 ms; a missing key gives 0 and the
		// session is never valid.
		tokenDuration = json.optLong("expires_in") * 1000L;
	}

	public User getInfo() {
		return info;
	}

	public void setInfo(User info) {
		this.info = info;
		// Any account type other than premium turns the shared ad flag on; a null info throws
		// here.
		BaseActivity.ShowAds = info.getAccountType() != AccountType.PREMIUM;
	}

	public boolean isValid() {
		return SystemClock.elapsedRealtime() - createTime < tokenDuration;
	}

	public void disconnect() {
		ActiveSession = INVALID_SESSION;
	}
}
