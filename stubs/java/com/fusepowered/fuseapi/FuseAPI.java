// Stand-in for the Fuse analytics and notification SDK: no Fuse service here, so events are
// written to the log and the notification center has nothing to show.
package com.fusepowered.fuseapi;

import android.app.AlertDialog;
import android.util.Log;

import java.util.Map;

public final class FuseAPI {
	private FuseAPI() {
	}

	public static void registerEvent(String name, Map<String, Object> params) {
		Log.i("FuseAPI", name + " " + params);
	}

	public static void displayNotifications(AlertDialog.Builder builder) {
	}
}
