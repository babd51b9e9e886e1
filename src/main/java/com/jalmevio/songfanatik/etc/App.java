/*
 * Holds the app's shared string and number constants: intent extra keys, broadcast action names,
 * share file names, asset folders, log tags, the FT_ names and API configuration. It cannot be
 * instantiated and has no behaviour apart from the constants.
 */
package com.jalmevio.songfanatik.etc;

import android.annotation.SuppressLint;
import android.view.Gravity;

public class App {
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private App() {
	}

	/**
	 * These three keys lack the package prefix used below, so any lookup must use these exact
	 * strings.
	 */
	public static final String EXTRA_CONSOLIDATION_KEY = "consolidationKey";
	public static final String EXTRA_BACK_OFF = "com.jalmevio.songfanatik.BackOff";
	public static final String EXTRA_COLLAPSE_KEY = "collapse_key";
	public static final String EXTRA_URL = "com.jalmevio.songfanatik.Url";

	/**
	 * These extra keys are prefixed with the package name, so they do not clash with keys from
	 * other apps or libraries in the same Intent or Bundle.
	 */
	public static final String EXTRA_VIDEO = "com.jalmevio.songfanatik.Video";
	public static final String EXTRA_USER = "com.jalmevio.songfanatik.User";
	public static final String EXTRA_CHANNEL_ID = "com.jalmevio.songfanatik.ChannelId";
	public static final String EXTRA_CHANNEL_TITLE = "com.jalmevio.songfanatik.ChannelTitle";
	public static final String EXTRA_PARCEL_ID = "com.jalmevio.songfanatik.ParcelId";
	public static final String EXTRA_GOOGLE_ID = "com.jalmevio.songfanatik.GoogleId";
	public static final String EXTRA_UPLOADS_ID = "com.jalmevio.songfanatik.UploadsId";
	public static final String EXTRA_SONG_OFF = "com.jalmevio.songfanatik.SongOff";
	public static final String EXTRA_SOURCE_ID = "com.jalmevio.songfanatik.SourceId";
	public static final String EXTRA_PARENT_ID = "com.jalmevio.songfanatik.ParentId";
	public static final String EXTRA_SOURCE_TYPE = "com.jalmevio.songfanatik.SourceType";
	public static final String EXTRA_QUERY = "com.jalmevio.songfanatik.Query";
	public static final String EXTRA_AWARD = "com.jalmevio.songfanatik.Award";
	public static final String EXTRA_PARCEL = "com.jalmevio.songfanatik.Parcel";
	public static final String EXTRA_UP_INTENT = "com.jalmevio.songfanatik.UpIntent";
	public static final String EXTRA_LAYOUT_RES = "com.jalmevio.songfanatik.Layout";
	public static final String EXTRA_LABEL = "com.jalmevio.songfanatik.Label";

	/**
	 * Generic slots for one int or one string when no named key fits.
	 */
	public static final String EXTRA_INT = "com.jalmevio.songfanatik.IntExtra";
	public static final String EXTRA_STRING = "com.jalmevio.songfanatik.StringExtra";

	private static final String PACKAGE_NAME = "com.jalmevio.songfanatik";
	/**
	 * Action strings are built on PACKAGE_NAME, e.g.
	 * "com.jalmevio.songfanatik.RefreshProfile".
	 */
	public static final String ACTION_REFRESH_PROFILE = PACKAGE_NAME + ".RefreshProfile";
	public static final String ACTION_CLEAR_SEARCH_HISTORY = PACKAGE_NAME + ".ClearSearchHistory";
	public static final String ACTION_RECEIVE_FAN_SPAM = PACKAGE_NAME + ".ReceiveFanSpam";
	public static final String ACTION_RECEIVE_PARCEL = PACKAGE_NAME + ".ReceiveParcel";

	public static final String VAL_KEY_MAGIC = "sf_fan_activity";
	public static final int VAL_SOURCE_TYPE_VIDEO = 48608;
	public static final int VAL_SOURCE_TYPE_SONG_OFF = 20735;
	public static final int VAL_PARCEL_ID_DEBUG = -1;

	/**
	 * A date pattern of year, month and day, an underscore, then 24-hour time to the second. Names
	 * built with it sort in time order as plain strings.
	 */
	public static final String FORMAT_LYRIC_FILE_TS = "yyyyMMdd_HHmmss";
	/**
	 * Ends in a slash so a file name can be appended directly, as in SHARE_DIR +
	 * SHARE_HISTORY_VIDEO.
	 */
	public static final String SHARE_DIR = "Song Fanatik/";
	public static final String SHARE_HISTORY_VIDEO = "share_video_history.xml";
	public static final String SHARE_HISTORY_LYRICS = "share_lyrics_history.xml";

	/**
	 * Asset folder names relative to the app's assets root, for use with the AssetManager.
	 */
	public static final String ASSET_FONT_DIR = "fonts";
	public static final String ASSET_TILE_DIR = "tiles";

	/**
	 * Log tags, one each for the HTTP, GCM and UI areas.
	 */
	public static final String TAG_HTTP = "SfHttpTracer";
	public static final String TAG_GCM = "SfGcmTracer";
	public static final String TAG_UI = "SfUiTracer";

	public static final String FT_FEATURED = "Featured";
	public static final String FT_FEATURED_NEW = "Featured_New";
	public static final String FT_FEATURED_FEATURED = "Featured_Featured";
	public static final String FT_SONG_OFF = "SongOff";
	public static final String FT_COMMENT_REPLY = "Comment_Reply";
	public static final String FT_COMMENTS_RECENT = "Comments_Recent";
	public static final String FT_COMMENTS_POPULAR = "Comments_Popular";
	public static final String FT_DIALOG = "Dialog";
	public static final String FT_SEARCH = "Search";
	public static final String FT_SEARCH_SUGGESTED = "Search_SuggestedArtists";
	public static final String FT_SEARCH_RESULTS = "Search_Results";
	public static final String FT_PROFILE_USER_VIDEOS = "Profile_UserVideos";
	public static final String FT_PROFILE_RECENTLY_WATCHED = "Profile_RecentlyWatched";
	public static final String FT_ACTIVITY_LOG = "ActivityLog";
	public static final String FT_ME = "Me";
	public static final String FT_ME_PROFILE = "Me_Profile";
	public static final String FT_SHARE_LYRICS = "ShareLyrics";
	/**
	 * These are built from FT_SHARE_LYRICS, giving for example "ShareLyrics_Font", so renaming the
	 * base changes all three.
	 */
	public static final String FT_SHARE_LYRICS_FONT = FT_SHARE_LYRICS + "_Font";
	public static final String FT_SHARE_LYRICS_LYRICS = FT_SHARE_LYRICS + "_Lyrics";
	public static final String FT_SHARE_LYRICS_BG = FT_SHARE_LYRICS + "_Background";
	public static final String FT_SIGN_OUT = "SignOut";

	public static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";

	public static final String KEY_BROWSER = "YOUR_BROWSER_API_KEY";
	public static final String KEY_ANDROID = "YOUR_ANDROID_API_KEY";

	/**
	 * Gravity.START is a compile-time constant that is inlined into the app; the lint warning for
	 * that is suppressed here.
	 */
	@SuppressLint("InlinedApi")
	public static final int SPINNER_ITEM_GRAVITY = Gravity.START | Gravity.CENTER_VERTICAL;

}
