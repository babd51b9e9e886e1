/*
 * Builds, when the process starts, the shared networking and the stored records used across the
 * app, and exposes them through static methods. onCreate creates an OkHttp client with a 10 MB
 * disk cache and 30-second timeouts, a Volley queue whose connections are opened through that
 * client, and an image loader whose memory cache is sized to the screen. OkHttp calls from newCall
 * and every Volley connection both pass through redirect. The Volley queue starts lazily, on the
 * first call to queue or setImageUrl. The remaining methods read and write small records in the
 * private "SfRecords" preferences, and they depend on onCreate having set instance first.
 */
package com.jalmevio.songfanatik;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SfApplication extends Application {

	public static final int DEFAULT_NUM_RETRIES = 5;
	/**
	 * 60 × 60 × 24 × 28 = 2,419,200 seconds.
	 */
	public static final int MAX_STALE = 60 * 60 * 24 * 28; // 4 weeks
	public static final int RECORDS_PER_PAGE = 12;

	public static final String PROPERTY_LAST_USER = "Last Song Fanatik User ID";
	public static final String PROPERTY_PTR_SHOWN = "Pull to Refresh Guide Shown";

	public static final String PROPERTY_TERMS_USER = "User Search Terms";
	public static final String PROPERTY_TERMS_VIDEO = "Video Search Terms";

	private static final String PROPERTY_SERVER = "songfanatik.server";

	private static final String PROPERTY_REG_ID = "Registration ID";
	private static final String PROPERTY_REG_VERSION = "Registered Application Version";
	private static final String PROPERTY_LAST_G_ACCOUNT = "Last Google Account";

	/**
	 * Assigned at the end of onCreate. Static helpers that use it, such as getAppIcon and the
	 * registration and account methods, fail if called before then.
	 */
	private static SfApplication instance;

	private static OkHttpClient HttpClient;
	private static RequestQueue RequestQueue;
	private static ImageLoader ImageLoader;

	private static boolean RequestQueueStarted;

	@Override
	public void onCreate() {

		super.onCreate();

		// HttpClient setup for OkHttp
		Cache httpCache = null;

		try {

			// On IOException httpCache stays null and the client is given no cache, so it runs
			// without a disk cache.
			httpCache = new Cache(new File(getCacheDir(), "okhttp"), 10 * 1024 * 1024);

		} catch (IOException ioe) {

			Log.w("SfUiTracer", "OkHttp Cache not created", ioe);
		}

		HttpClient = new OkHttpClient();
		HttpClient.setCache(httpCache);
		HttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
		HttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
		HttpClient.setReadTimeout(30, TimeUnit.SECONDS);

		// Volley setup
		VolleyLog.setTag("SfHttpTracer");

		com.android.volley.Cache diskCache = new DiskBasedCache(new File(getCacheDir(), "volley"), 10 * 1024 * 1024);
		Network networkLayer = new BasicNetwork(new HurlStack() {

			// Wraps the shared client, so Volley's connections use the same client and its cache.
			OkUrlFactory okUrlFactory = new OkUrlFactory(HttpClient);

			@Override
			protected HttpURLConnection createConnection(URL url) throws IOException {

				return okUrlFactory.open(redirect(url));
			}
		});

		// The thread count is the processor count shifted left by two, i.e. times four: 4 cores
		// give 16 network threads.
		RequestQueue = new RequestQueue(diskCache, networkLayer, Runtime.getRuntime().availableProcessors() << 2);
		// Built but not started here; queue and setImageUrl start it on first use.
		RequestQueueStarted = false;

		// Size the image cache to three screens' worth of 4-byte pixels
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// For example, a 1080 × 1920 screen gives 8,294,400 bytes, so the cache below is capped at
		// about 24.9 MB.
		int screenBytes = width * height * 4;

		// The capacity is in bytes, so sizeOf must also return bytes for the limit to mean
		// anything.
		final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(3 * screenBytes) {

			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {

				// From KitKat, getAllocationByteCount counts the bitmap's whole allocation. Older
				// releases fall back to row bytes × height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					return bitmap.getAllocationByteCount();

				} else {

					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			}
		};

		// Adapts Volley's ImageCache interface to the LruCache above, which evicts the least
		// recently used bitmaps once the byte cap is passed.
		ImageLoader = new ImageLoader(RequestQueue, new ImageLoader.ImageCache() {

			@Override
			public void putBitmap(String key, Bitmap bitmap) {

				imageCache.put(key, bitmap);
			}

			@Override
			public Bitmap getBitmap(String key) {

				return imageCache.get(key);
			}
		});

		// Maintain references to application
		instance = this;
	}

	public static Call newCall(Request request) {

		try {

			// Rebuilds the request with the redirected URL and keeps all its other settings.
			return HttpClient.newCall(request.newBuilder().url(redirect(request.url())).build());

		} catch (IOException ioe) {

			// The IOException from building the URL is rethrown unchecked, so callers need no try
			// block.
			throw new IllegalArgumentException(ioe);
		}
	}

	/**
	 * Where the system property songfanatik.server names a server (e.g. http://127.0.0.1:8765), every
	 * request goes there instead, keeping its path and query.
	 */
	private static URL redirect(URL url) throws IOException {

		String server = System.getProperty(PROPERTY_SERVER);
		return server == null ? url : new URL(server + url.getFile());
	}

	public static <T> com.android.volley.Request<T> queue(com.android.volley.Request<T> request) {

		// Every queued request gets a 30-second timeout, replacing any retry policy it had, with
		// Volley's default retry count and backoff.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		if (!RequestQueueStarted) {

			RequestQueue.start();
			RequestQueueStarted = true;
		}

		return RequestQueue.add(request);
	}

	public static void setImageUrl(NetworkImageView imgView, String url) {

		// Image requests use the same queue, so they need the same lazy start as queue.
		if (!RequestQueueStarted) {

			RequestQueue.start();
			RequestQueueStarted = true;
		}

		// Set the URL of the image that should be loaded into this view, and specify the ImageLoader that
		// will be used to make the request
		imgView.setImageUrl(url, ImageLoader);
	}

	public static SharedPreferences getRecords(Context context) {

		return context.getSharedPreferences("SfRecords", Context.MODE_PRIVATE);
	}

	public static Bitmap getAppIcon() {

		return BitmapFactory.decodeResource(instance.getResources(), R.drawable.ic_launcher);
	}

	private static int getAppVersion() {

		try {

			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			return info.versionCode;

		} catch (PackageManager.NameNotFoundException nnfe) {

			// Shouldn't happen
			throw new AssertionError(nnfe);
		}
	}

	public static String readRegistrationID() {

		SharedPreferences prefs = getRecords(instance);
		// The "" default means no ID is stored, and an empty result tells the caller to register.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (!registrationId.isEmpty()) {

			// Check if app was updated; if so, it must clear the registration ID since the existing regID is
			// not guaranteed to work with the new app version
			int registeredVersion = prefs.getInt(PROPERTY_REG_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion();

			if (registeredVersion != currentVersion) {

				// The stored ID stays in preferences and is only reported as empty; the next
				// writeRegistrationID overwrites it.
				registrationId = "";
			}
		}

		return registrationId;
	}

	public static void writeRegistrationID(String registrationId) {

		SharedPreferences.Editor prefs = getRecords(instance).edit();
		prefs.putString(PROPERTY_REG_ID, registrationId);
		// The current version is stored with the ID, so readRegistrationID can tell when the app
		// has been updated.
		prefs.putInt(PROPERTY_REG_VERSION, getAppVersion());
		prefs.apply();
	}

	public static String readGoogleAccountName() {

		// Returns null when no account name has been saved.
		return getRecords(instance).getString(PROPERTY_LAST_G_ACCOUNT, null);
	}

	public static void writeGoogleAccountName(String accountName) {

		// commit writes synchronously and returns a result, unlike the apply used for the
		// registration ID.
		getRecords(instance).edit().putString(PROPERTY_LAST_G_ACCOUNT, accountName).commit();
	}

	public static void clearGoogleAccountName() {

		getRecords(instance).edit().remove(PROPERTY_LAST_G_ACCOUNT).commit();
	}
}
