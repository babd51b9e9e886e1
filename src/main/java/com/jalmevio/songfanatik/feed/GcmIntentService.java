/*
 * Processes feed items handed over by GcmBroadcastReceiver on the IntentService worker thread. An
 * item is kept only if its target matches the last signed-in user, both before and after its
 * YouTube details are fetched. It is then broadcast locally, and shown as a notification when no
 * activity is alive or for a debug parcel. A network failure reschedules the same intent through
 * AlarmManager with a doubled back-off, while a JSON error drops the item. The finally block
 * releases the wake locks on every path.
 */
package com.jalmevio.songfanatik.feed;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalmevio.songfanatik.BaseActivity;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.YoutubeStrings;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	public GcmIntentService() {
		super("SfGcmTracer");
	}
	
	@SuppressLint("Wakelock")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Call temporary wakelock instead of permissive wakelock for service
		final PowerManager.WakeLock wakeLock = Utils.powerManager(this)
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SfGcmTracer");
		// This lock also covers retries started by AlarmManager, which carry no lock from the
		// receiver; it is released in finally on every path, including the early returns.
		wakeLock.acquire();
		    
		// The id is 0 when the extra is absent; it is passed on to retries and used as their
		// PendingIntent request code.
		int       id	= intent.getIntExtra("com.jalmevio.songfanatik.ParcelId", 0);
		Log.v("SfGcmTracer", "Processing Parcel_" + id + " ...");
		// Parcel flow is started from here
		BaseParcelItem item =	intent.getParcelableExtra("com.jalmevio.songfanatik.Parcel");
		
		try {
			Log.v("SfGcmTracer", "Checking Parcel validity...");
			// correctUser needs no network, so it runs first and a parcel for a signed-out user is
			// dropped before any request.
			if(!correctUser(item)) {
				Log.i("SfGcmTracer", "Target user signed out. Parcel discarded.");
				return;
			}
			// For video items this makes YouTube requests and can throw IOException, which leads
			// to a retry, or JSONException, which drops the item.
			if(!hasCompleteInfo(item)) {
				Log.i("SfGcmTracer", "No Youtube info found. Parcel discarded.");
				return;
			}			
			// Re-check sign-in status for unfortunately slow Internet connection
			if(!correctUser(item)) {
				Log.i("SfGcmTracer", "Target user signed out. Parcel discarded.");
				return;
			}
			
			// Sending received parcel in broadcast manner, so it can be deliver to
			// multiple listeners. Also sending signal immediately.
			final Intent messageIntent = new Intent("com.jalmevio.songfanatik.ReceiveParcel");
			messageIntent.putExtra("com.jalmevio.songfanatik.Parcel", item);
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
			broadcaster.sendBroadcast(messageIntent);
			
			Log.v("SfGcmTracer", "Parcel broadcasted");
		
			// Show only if no activity instance is alive, or for a test parcel (id -1)
			if(BaseActivity.NumInstances <= 0 || id == App.VAL_PARCEL_ID_DEBUG) {
				// summary is true only for the debug id, which bypasses the per-class date check
				// in showAsNotification.
				item.showAsNotification(this, id == App.VAL_PARCEL_ID_DEBUG);
			
				Log.v("SfGcmTracer", "Parcel notified");
			}
			
		} catch(IOException e) {
			// Retry the whole operation with doubled back-off period
			long bOff = intent.getLongExtra("com.jalmevio.songfanatik.BackOff", 500)<<1;
			// The back-off starts from 500 ms and doubles on each failure: 1000 ms on the first,
			// then 2000, 4000, as each retry intent carries the value forward. The log divides by
			// 1000, so fractions of a second are dropped.
			Intent sIntent = new Intent(this, GcmIntentService.class);
			sIntent.putExtra("com.jalmevio.songfanatik.ParcelId", id);
			sIntent.putExtra("com.jalmevio.songfanatik.Parcel", item);
			sIntent.putExtra("com.jalmevio.songfanatik.BackOff", bOff);
			
			Log.e("SfGcmTracer", "Unable to check parcel validity. Retrying in " + (bOff/1000) + " seconds.");

			// Request code id gives retries of different parcels distinct PendingIntents;
			// FLAG_ONE_SHOT makes each one usable once.
			PendingIntent pi =
					PendingIntent.getService(this, id, sIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = Utils.alarmManager(this);
			// ELAPSED_REALTIME does not wake the device, so a retry that falls due while the
			// device sleeps runs when it next wakes.
			am.set(AlarmManager.ELAPSED_REALTIME,
				   SystemClock.elapsedRealtime() + bOff, pi);
			
			// Returning still passes through finally, so this attempt's wake locks are released
			// before the retry.
			return;
			
		} catch(JSONException e) {
			// End the whole operation immediately if something unrecoverable occurred.
			Log.e("SfGcmTracer", "Youtube Data API v3 Error. Parcel discarded.", e);
			
		} finally {
			Log.v("SfGcmTracer", "Parcel processed");
			
		    wakeLock.release();
		    
			// Releases the receiver's wake lock for intents started by startWakefulService; retry
			// intents from the alarm carry none.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	
	/**
	 * Compares the item's target with the id stored under 'Last Song Fanatik User ID'; with no
	 * stored id the result is false, since equals(null) is false.
	 */
	private boolean correctUser(BaseParcelItem item)
	{
		final String userIdKey	= "Last Song Fanatik User ID";
		SharedPreferences records =
					SfApplication.getRecords(this);
		final String cUserID =
					records.getString(userIdKey, null);
		
		if(!item.getTarget().equals(cUserID)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fetches YouTube details into the item's videos and reports whether they are complete; types
	 * without videos pass without any request.
	 */
	private static boolean hasCompleteInfo(BaseParcelItem item)
		throws IOException, JSONException
	{
		boolean correct;
		
		if(item instanceof IVideoParcelable) {
			final String youtubeID =
					((IVideoParcelable)item).getVideo().getYoutubeID();
			
			// Performing API request to fetch the YouTube info of the video
			final String url = YoutubeStrings.videoListUrl(youtubeID);
			final JSONObject json = performRequest(new URL(url), null);
			// Exactly one entry is expected for a single id; zero or several entries mark the item
			// as incomplete.
			final JSONArray array = json.getJSONArray("items");
			// Picking first video's JSONObject
			if(array.length() == 1) {
				((IVideoParcelable)item).getVideo().setYoutubeInfo(array.getJSONObject(0));
				// Checking for mandatory info
				correct = ((IVideoParcelable)item).getVideo().isValid();
			} else {
				correct = false;
			}
		} else if(item instanceof SongOffActionItem) {
			final SongOff songOff =((SongOffActionItem)item).getSongOff();
			final Video video1 = songOff.getVideo1();
			final Video video2 = songOff.getVideo2();
			
			final String url = YoutubeStrings.videoListUrl(video1.getYoutubeID(), video2.getYoutubeID());
			final JSONObject json = performRequest(new URL(url), null);
			final JSONArray array = json.getJSONArray("items");

			// Entries are assigned in order, the first to video1 and the second to video2, and
			// both videos must be valid.
			if(array.length() == 2) {
				video1.setYoutubeInfo(array.getJSONObject(0));
				video2.setYoutubeInfo(array.getJSONObject(1));
				correct = video1.isValid() && video2.isValid();
			} else {
				correct = false;
			}
		} else {
			correct = true;
		}
		
		return correct;
	}
	
	/**
	 * Performs a GET, or a POST when body is given, and returns the response body as JSON.
	 * Transport errors are retried up to SfApplication.DEFAULT_NUM_RETRIES attempts in total. An
	 * HTTP error status is thrown at once as HttpResponseException, an IOException subclass, so
	 * onHandleIntent schedules a retry for it too.
	 */
	public static JSONObject performRequest(URL url, RequestBody body)
			throws IOException, JSONException
	{
		Request.Builder builder = new Request.Builder().url(url);
		
		// max-stale allows a cached response up to SfApplication.MAX_STALE seconds past expiry to
		// be used.
		builder.header("Cache-Control", "max-stale=" + SfApplication.MAX_STALE);
		if(body == null) {
			builder = builder.get();
		} else {
			builder = builder.post(body);
		}
		Request request = builder.build();
		
		int remainAttempts = SfApplication.DEFAULT_NUM_RETRIES;
		while(true) {
			ResponseBody resBody = null;
			try {
				// The attempt number counts up from 1: with 3 attempts allowed, remainAttempts 3,
				// 2, 1 logs 1, 2, 3.
				Log.v("SfGcmTracer", "Attempt No. " + (SfApplication.DEFAULT_NUM_RETRIES - remainAttempts + 1));
				
				Call caller = SfApplication.newCall(request);
				
				Response response = caller.execute();
				resBody = response.body();
				if(!response.isSuccessful())
					throw new HttpResponseException(response.code(), response.message());
				
				// The body is read here, before finally closes it; a malformed body throws
				// JSONException, which is not retried.
				return new JSONObject(resBody.string());
				
			} catch(HttpResponseException e) {
				// Retry for high responses will not change result.
				throw e;
			} catch(IOException e) {
				Log.e("SfGcmTracer", e.toString());
				if(--remainAttempts <= 0) {
					throw e;
				}
			} finally {
				// Runs after each attempt, whether it succeeded or not, so no response body stays
				// open across retries.
				Util.closeQuietly(resBody);
			}
		}
	}
}
