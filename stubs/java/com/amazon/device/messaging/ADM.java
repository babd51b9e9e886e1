// Stand-in for Amazon Device Messaging's registration call: there is no ADM service here, so
// registering gives this install an id of its own and delivers it to the app the way ADM does,
// as a registration broadcast to the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class ADM {
	private final Context mContext;

	public ADM(Context context) {
		mContext = context.getApplicationContext();
	}

	public void startRegister() {
		Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, "adm:" + UUID.randomUUID());
		mContext.sendBroadcast(intent);
	}
}
