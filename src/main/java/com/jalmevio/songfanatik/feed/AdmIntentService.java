/*
 * Handles Amazon Device Messaging callbacks, with the nested Receiver routing ADM broadcasts to
 * this service. On registration it stores the ID locally. When the session is valid, it also posts
 * the ID to the server together with the user's credentials. Incoming messages are rebroadcast,
 * with their extras copied, to GcmBroadcastReceiver.
 */
package com.jalmevio.songfanatik.feed;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.net.ApiException;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmIntentService extends ADMMessageHandlerBase {
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(AdmIntentService.class);
		}
	}

	public AdmIntentService() {
		super("SfGcmTracer");
	}

	@Override
	protected void onRegistered(final String registrationId) {
		// Stored before the session check, so the ID is kept even when nobody is signed in.
		SfApplication.writeRegistrationID(registrationId);

		final SfSession session = SfSession.getSession();
		// Without a valid session there are no credentials to send, so server registration is
		// skipped.
		if (!session.isValid()) return;

		Log.d("SfGcmTracer", registrationId);

		final FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("user_id", session.userID);
		form.add("access_token", session.accessToken);
		form.add("ids", registrationId);
		form.add("action", "add");
		form.add("device", "2");

		try {
			final JSONObject json = GcmIntentService.performRequest(
					new URL("https://api.videofeed.example/apiv1.4/user/reg_id"), form.build());

			// Any success value other than 1 is an API failure; a missing success key throws
			// JSONException, which is logged below.
			if (json.getInt("success") != 1)
				throw new ApiException(json);
		} catch (IOException ie) {
			// Failures are only logged; nothing here retries the server registration.
			Log.e("SfGcmTracer", "ADM Registration Error", ie);
		} catch (JSONException je) {
			Log.e("SfGcmTracer", "ADM Registration Error", je);
		}
	}

	@Override
	protected void onUnregistered(String registrationId) {
	}

	@Override
	protected void onMessage(Intent message) {
		sendBroadcast(new Intent(this, GcmBroadcastReceiver.class).putExtras(message));
	}

	@Override
	protected void onRegistrationError(String error) {
	}
}
