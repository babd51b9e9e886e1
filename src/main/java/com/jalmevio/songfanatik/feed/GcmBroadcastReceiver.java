/*
 * Entry point for GCM messages. A message with collapse key 'sf_fan_activity' is rebroadcast
 * locally. When no activity instance is alive, it is also shown as a fixed notification that opens
 * MainActivity. Any other message is parsed by BaseParcelItem.parseIntent, and a valid item goes
 * to GcmIntentService through startWakefulService, which holds a wake lock until the service calls
 * completeWakefulIntent. A message that cannot be parsed is only logged.
 */
package com.jalmevio.songfanatik.feed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.jalmevio.songfanatik.BaseActivity;
import com.jalmevio.songfanatik.MainActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.Utils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Serial number used only for log tracing; being static, it starts at 0 each time the class is
	 * loaded.
	 */
	private static	int		Counter	= 0;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Special Fan parcel
		String gcmKey = intent.getStringExtra("collapse_key");
		if("sf_fan_activity".equals(gcmKey)) {
			LocalBroadcastManager broadcaster =
					LocalBroadcastManager.getInstance(context);
			Intent dIntent = new Intent("com.jalmevio.songfanatik.ReceiveFanSpam");
			broadcaster.sendBroadcast(dIntent);
			// Now showing simple notification if app has no activity
			if(BaseActivity.NumInstances <= 0) {
				Intent atIntent = new Intent(context, MainActivity.class);
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the
				// same request code instead of keeping the old ones.
				PendingIntent pi = PendingIntent.getActivity(context,
						BaseParcelItem.PI_CODE, atIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				Intent stIntent = new Intent(context, MainActivity.class);
				PendingIntent si = PendingIntent.getActivity(context,
						95, stIntent, 0);
				
				final NotificationCompat.Builder builder =
						new NotificationCompat.Builder(context);
				builder.setSmallIcon(R.drawable.ic_stat_notification);
				builder.setDefaults(Notification.DEFAULT_SOUND | 
									Notification.DEFAULT_LIGHTS);
				builder.setOnlyAlertOnce(true);
				builder.setContentTitle(context.getString(R.string.notif_fan_title));
				builder.setContentText(context.getString(R.string.notif_fan_text));
				builder.setContentIntent(pi);
				builder.setLargeIcon(SfApplication.getAppIcon());
				NotificationManager manager = Utils.notificationManager(context);
				// The fixed id 95 means repeated fan messages update one notification rather than
				// stacking.
				manager.notify(95, builder.build());
			}
			
		} else {
			BaseParcelItem item	= BaseParcelItem.parseIntent(intent);
			// The original intent is replaced, so the service receives only the parsed item and
			// the serial number, not the raw GCM extras.
			if(item != null) {
				// Explicitly specify that GcmIntentService will handle the intent.
				intent = new Intent(context, GcmIntentService.class);
				// For logging purpose, adding a plain serial number to each intent
				intent.putExtra("com.jalmevio.songfanatik.ParcelId", ++Counter);
				intent.putExtra("com.jalmevio.songfanatik.Parcel", item);
				// Start the service, keeping the device awake until it finishes.
				startWakefulService(context, intent);
				
				Log.v("SfGcmTracer", "Sending Parcel_" + Counter + " to service...");
			} else {
				Log.i("SfGcmTracer", "Unable to create parcel from GCMessage. Ignored.");
			}
		}
	}
}
