/*
 * Static helpers shared across the app: ad requests, compact number formatting, tiled backgrounds,
 * a scale-up activity launch, a random retry delay, and wrappers for four system-service lookups.
 * The two isUserRecoverable/getMessage pairs mirror each other, one for Volley errors and one for
 * plain exceptions. A caller uses them together: first ask whether a retry makes sense, then show
 * the matching localized or status-code text.
 */
package com.jalmevio.songfanatik.etc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.net.ApiException;
import com.jalmevio.songfanatik.net.HttpStatus;
import com.google.android.gms.ads.AdRequest;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;

public class Utils {
	/**
	 * Evaluated once, at class load, from the device maker string.
	 */
	public static final boolean isAmazon = "Amazon".equals(Build.MANUFACTURER);

	/**
	 * Natural string order; a null on either side throws NullPointerException.
	 */
	public static final Comparator<String> STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Bound to the main looper, so work posted from any thread runs on the UI thread.
	 */
	public static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public static AdRequest makeAdRequest(String... keywords) {
		// The emulator and the listed device IDs receive test ads instead of live ones.
		AdRequest.Builder adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("B0B435ADFD58F64C2C8312A4D3937F61")
				.addTestDevice("3D53B1465459E244418F3228F03B0B0B")
				.addTestDevice("80E14F5C971416A04F2DB1686B840994")
				.addTestDevice("B8D2741B781DF6C5DB07803668D11DBD")
				.addTestDevice("FD243EB14EF3B3A01A0883ACD9F1DE2C")
				.addTestDevice("92EE76851B9A60BD91FC6085B51A5106")
				.addTestDevice("1A0D8472D3AA7CFAA6D3F37FF80694EB")
				.addTestDevice("66588BBFD19894F7EEC4FC8CE3FD709C");
		// Each keyword is added for ad targeting; passing none is allowed.
		for (String keyword : keywords)
			adRequest.addKeyword(keyword);
		return adRequest.build();
	}

	public static String formatCount(long count) {
		// Truncates rather than rounds: 1500 gives 1K, 999999 gives 999K, 2500000000 gives 2B.
		// Negative counts pass the first test and print unchanged.
		return (count <= 999L) ? Long.toString(count) :
				(count <= 999999L) ? (count / 1000L) + "K" :
						(count <= 999999999L) ? (count / 1000000L) + "M" : (count / 1000000000L) + "B";
	}

	private Utils() {
	}

	@SuppressLint("InlinedApi")
	public static Drawable makeTiledDrawable(Resources res, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		// Anchored at top-start and repeated on both axes, so the bitmap fills a view of any size
		// as a pattern.
		drawable.setGravity(Gravity.START | Gravity.TOP);
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		drawable.setTileModeY(Shader.TileMode.REPEAT);
		return drawable;
	}

	public static void startActivityFromOrigin(Activity activity, Intent intent, View origin) {
		// The shifts halve the width and height, so the new screen grows from the centre of
		// origin, starting at zero size; an origin not yet laid out has size 0.
		ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(origin,
				origin.getWidth() >> 1, origin.getHeight() >> 1, 0, 0);
		ActivityCompat.startActivity(activity, intent, opts.toBundle());
	}

	public static long generateBackOff() {
		// Random delay in the range [1000, 2000) ms, so concurrent retries do not all fire at
		// once.
		return (long) (1000.0 + 1000.0 * Math.random());
	}

	public static boolean isUserRecoverable(VolleyError error) {
		// Only network and timeout failures count as retryable; Volley's NoConnectionError is a
		// NetworkError subclass, so it counts as well, while ServerError does not.
		return error instanceof NetworkError || error instanceof TimeoutError;
	}

	public static String getMessage(VolleyError error, Resources res) {
		String message;
		// NoConnectionError is tested before NetworkError because it is a subclass and needs its
		// own text.
		if (error instanceof NoConnectionError)
			message = res.getString(R.string.error_connection);
		else if (error instanceof TimeoutError)
			message = res.getString(R.string.error_timeout);
		else if (error instanceof NetworkError || error instanceof ServerError) {
			NetworkResponse networkResponse = error.networkResponse;
			int statusCode;
			// Only HTTP error codes (4xx/5xx) get their reason phrase shown
			if (networkResponse == null
					|| (statusCode = networkResponse.statusCode) < 400
					|| statusCode >= 600)
				message = res.getString(R.string.error_network);
			else {
				// For example, status 503 gives "503 " followed by that status's reason phrase.
				message = statusCode + " " + HttpStatus.valueOf(statusCode).getReasonPhrase();
			}
		} else
			message = res.getString(R.string.error_unexpected);

		return message;
	}

	public static boolean isUserRecoverable(Exception exception) {
		// Any I/O failure counts, except API errors and HTTP status errors, which are treated as
		// not recoverable.
		return exception instanceof IOException
				&& !(exception instanceof ApiException)
				&& !(exception instanceof HttpResponseException);
	}

	public static String getMessage(Exception exception, Resources res) {
		String message;
		// A stream that ends early (EOFException) shows the same timeout text as a socket timeout.
		if (exception instanceof SocketTimeoutException || exception instanceof EOFException)
			message = res.getString(R.string.error_timeout);
		else if (exception instanceof HttpResponseException) {
			HttpResponseException respException = (HttpResponseException) exception;
			int statusCode = respException.getStatusCode();
			// Status codes outside 400–599 fall back to the generic network text.
			if (statusCode < 400 || statusCode >= 600)
				message = res.getString(R.string.error_network);
			else {
				message = statusCode + " " + HttpStatus.valueOf(statusCode).getReasonPhrase();
			}
		} else if (exception instanceof IOException && !(exception instanceof ApiException))
			message = res.getString(R.string.error_connection);
		else
			message = res.getString(R.string.error_unexpected);

		return message;
	}

	/**
	 * Matches a run of one or more space characters; tabs and other whitespace are not included.
	 */
	public static final Pattern PATTERN_SPACES = Pattern.compile(" +");

	// region System Services

	public static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static InputMethodManager inputMethodManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static PowerManager powerManager(Context context) {
		return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	// endregion System Services
}
