// Stand-in for Amazon Device Messaging's receiver: hands each intent ADM broadcasts on to the
// handler service it was constructed with.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<? extends ADMMessageHandlerBase> mHandler;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, mHandler));
	}
}
