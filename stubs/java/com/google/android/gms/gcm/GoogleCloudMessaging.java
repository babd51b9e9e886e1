// Stand-in for Play services' GoogleCloudMessaging (GCM push registration): there is no GCM
// service here, so register makes the registration id itself, one per device and sender, from the
// device's ANDROID_ID.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * The same device and senders always get the same id.
	 */
	public String register(String... senderIds) throws IOException {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = context.getPackageName() + ":" + device + ":" + TextUtils.join(",", senderIds);
		return "gcm:" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
	}
}
