/*
 * Renders lyric text as a shareable PNG card and hands that file to the share menu. Each setter
 * changes the shared text paint, the lyric text or the background index, then schedules a redraw
 * on a private HandlerThread. The redraw paints a tiled asset background, a watermark and the
 * centred text into one bitmap, which is shown as the output view's background. Picking a share
 * target writes that bitmap to a timestamped file under the public Pictures folder and prepares a
 * new file name for the next share. The redraw task's monitor guards the bitmap against being
 * recycled or written mid-draw.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Lyric;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.FuseBoxx;
import com.squareup.okhttp.internal.Util;

import indigo.android.widget.FragmentTabHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MainShareLyricsFragment extends Fragment implements ShareActionProvider.OnShareTargetSelectedListener {
	/**
	 * Portrait uses these as width by height. Landscape swaps them, so the card is 280 wide by 700
	 * tall.
	 */
	private static final int OUTPUT_WIDTH = 700, OUTPUT_HEIGHT = 280;
	
	public static final int MIN_TEXT_SIZE = 14, MAX_TEXT_SIZE = 56, DEFAULT_FONT_SIZE = 28;
	public static final int DEFAULT_FONT_COLOR = Color.BLACK, DEFAULT_BACKGROUND = 1;
	
	/**
	 * mBackground is an index into the file names that the asset listing of "tiles" returns.
	 */
	private int mOutWidth, mOutHeight, mBackground;
	/**
	 * Starts as the preview hint string until a lyric is set.
	 */
	private String mText;
	
	private final Paint mPaint;
	private final TextPaint mTextPaint;
	private final DateFormat mFilenameFormat;
	
	private final RectF mRectF;
	private View mOutputContainer;
	private Bitmap mOutputBitmap;
	private Canvas mOutputCanvas;
	private HandlerThread mBitmapThread;
	private Handler mBitmapHandler;
	private ShareActionProvider mSharer;
	private File mFileToShare;
	
	private Lyric mLyric;
	
	private long mTotalTime;
	private long mStartTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Used for timing: onStart stamps the start, onStop adds each visible span to the total,
		// and onDestroy reports the total.
		mTotalTime = 0;
		mStartTime = 0;
		
		FuseBoxx.registerLoadTabEvent(getTag());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		mStartTime = SystemClock.elapsedRealtime();
		
		FuseBoxx.registerOpenTabEvent(getTag());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// elapsedRealtime is used because it does not jump when the wall clock is changed. For
		// example, a start at 10000 and a stop at 25000 report 15000 ms.
		long diffTime = SystemClock.elapsedRealtime() - mStartTime;
		mTotalTime += diffTime;
		
		FuseBoxx.registerCloseTabEvent(getTag(), diffTime);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FuseBoxx.registerUnloadTabEvent(getTag(), mTotalTime);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public MainShareLyricsFragment() {
		// Without this, onCreateOptionsMenu is never called and the share provider is never set
		// up.
		setHasOptionsMenu(true);
		
		// Locale.US keeps the digits in file names ASCII on every device locale. Names resolve to
		// the second, for example 20240101_093005.png.
		mFilenameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setDither(true);
		mTextPaint.setLinearText(true);
		mTextPaint.setSubpixelText(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mTextPaint.setHinting(TextPaint.HINTING_ON);
		}
		
		mRectF = new RectF();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The text style is reset here rather than in the constructor, so each attach starts from
		// the defaults.
		mTextPaint.setTypeface(Typeface.DEFAULT);
		mTextPaint.setTextSize(DEFAULT_FONT_SIZE);
		mTextPaint.setFakeBoldText(false);
		mTextPaint.setTextSkewX(0F);
		mTextPaint.setUnderlineText(false);
		mTextPaint.setColor(DEFAULT_FONT_COLOR);
		
		mBackground = DEFAULT_BACKGROUND;
		mLyric = null;
		mText = getString(R.string.hint_preview);
		
		// The thread lives from attach to detach. invalidateOutput depends on mBitmapHandler, so
		// it must only be called in that window.
		mBitmapThread = new HandlerThread("Bitmap Generator");
		mBitmapThread.start();
		
		mBitmapHandler = new Handler(mBitmapThread.getLooper());
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page_share_lyrics, container, false);
		FragmentTabHost rootTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		rootTabHost.setup(getChildFragmentManager());
		
		View tabWidget = inflater.inflate(R.layout.tab_indicator, null);
		TextView tabLabel = (TextView) tabWidget.findViewById(android.R.id.title);
		tabLabel.setText(R.string.title_lyrics);
		
		FragmentTabHost.TabIndicator tabIndicator = new FragmentTabHost.TabIndicator("ShareLyrics_Lyrics", tabWidget);
		rootTabHost.addTab(tabIndicator, MSLLyricsFragment.class, null);
		
		tabWidget = inflater.inflate(R.layout.tab_indicator, null);
		tabLabel = (TextView) tabWidget.findViewById(android.R.id.title);
		tabLabel.setText(R.string.title_font);
		
		tabIndicator = new FragmentTabHost.TabIndicator("ShareLyrics_Font", tabWidget);
		rootTabHost.addTab(tabIndicator, MSLFontFragment.class, null);
		
		tabWidget = inflater.inflate(R.layout.tab_indicator, null);
		tabLabel = (TextView) tabWidget.findViewById(android.R.id.title);
		tabLabel.setText(R.string.title_background);
		
		tabIndicator = new FragmentTabHost.TabIndicator("ShareLyrics_Background", tabWidget);
		rootTabHost.addTab(tabIndicator, MSLBackgroundFragment.class, null);
		
		// This is read each time the view is built, so the detach and attach in
		// onConfigurationChanged resize the card to the new orientation.
		int orientation = getResources().getConfiguration().orientation;
		mOutWidth = (orientation == Configuration.ORIENTATION_PORTRAIT) ? OUTPUT_WIDTH : OUTPUT_HEIGHT;
		mOutHeight = (orientation == Configuration.ORIENTATION_PORTRAIT) ? OUTPUT_HEIGHT : OUTPUT_WIDTH;
		
		mOutputBitmap = Bitmap.createBitmap(mOutWidth, mOutHeight, Bitmap.Config.ARGB_8888);
		mOutputCanvas = new Canvas(mOutputBitmap);
		
		mOutputContainer = rootView.findViewById(R.id.output);
		// The container draws the bitmap directly. After a redraw, postInvalidate from the worker
		// thread makes it show the new pixels.
		mOutputContainer.setBackgroundDrawable(new BitmapDrawable(getResources(), mOutputBitmap));
		
		invalidateOutput();
		
		return (rootView);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Any pending redraw is dropped first, so only a redraw that is already running can still
		// touch the bitmap.
		mBitmapHandler.removeCallbacks(mBitmapUpdateTask);
		
		// A redraw already running finishes before the bitmap goes.
		synchronized (mBitmapUpdateTask) {
			mOutputCanvas.setBitmap(null);
			mOutputCanvas = null;
			
			mOutputBitmap.recycle();
			mOutputBitmap = null;
			
			mOutputContainer = null;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// quit drops messages still queued, and the handler becomes unusable after this.
		mBitmapThread.quit();
		mBitmapThread = null;
		mBitmapHandler = null;
	}
	
	// Draws the tiled background, the watermark and the centered lyric text into the output bitmap.
	private Runnable mBitmapUpdateTask = new Runnable() {
		@Override
		public synchronized void run() {
			if (mOutputCanvas == null) {
				return;
			}
			try {
				// CLEAR mode wipes every pixel to transparent, so the area outside the rounded
				// corners stays see-through.
				mOutputCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				
				// An IOException from the assets is rethrown as IOError, which is unchecked, so it
				// ends this worker thread's run.
				String tileFileName = getActivity().getAssets().list("tiles")[mBackground];
				InputStream is = getActivity().getAssets().open("tiles/" + tileFileName);
				
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				Util.closeQuietly(is);
				
				mRectF.set(0, 0, mOutWidth, mOutHeight);
				// A REPEAT shader in both directions tiles the asset over the whole rounded rect,
				// whatever the tile's size.
				mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				mOutputCanvas.drawRoundRect(mRectF, 16, 16, mPaint);
				mPaint.setShader(null);
				
				final int watermark;
				
				// Width below height only happens in landscape, 280 by 700. Wide cards choose
				// between two watermarks by the Utils flag.
				if (mOutWidth < mOutHeight) {
					watermark = R.drawable.watermark_portrait;
				} else if (Utils.isAmazon) {
					watermark = R.drawable.watermark_amazon;
				} else {
					watermark = R.drawable.watermark_gp;
				}
				
				bitmap = BitmapFactory.decodeResource(getResources(), watermark);
				// This sets a 16 px inset from the bottom-right corner. For example, a 100×40
				// watermark on a 700×280 card lands at x 584, y 224.
				float x = mOutWidth - bitmap.getWidth() - 16;
				float y = mOutHeight - bitmap.getHeight() - 16;
				
				mOutputCanvas.drawBitmap(bitmap, x, y, null);
				
				// The wrap width leaves 16 px on each side, which matches the translate below.
				// Line spacing is 1.0 with no extra.
				StaticLayout sl = new StaticLayout(mText, mTextPaint, mOutWidth - 32, Layout.Alignment.ALIGN_CENTER, 1F, 0F, true);
				// This centres the text vertically. For example, a 100 px text block on a 280 px
				// card starts at y 90. Text taller than the card gives a negative y and is clipped
				// at both edges.
				y = (mOutHeight - sl.getHeight()) / 2F;
				
				mOutputCanvas.save();
				mOutputCanvas.translate(16, y);
				sl.draw(mOutputCanvas);
				mOutputCanvas.restore();
				
				mOutputContainer.postInvalidate();
			} catch (IOException e) {
				throw new IOError(e);
			}
		}
	};
	
	public void setLyric(Lyric lyric) {
		// This compares by reference, so setting the same Lyric object again causes no redraw.
		if (mLyric != lyric) {
			mLyric = lyric;
			mText = lyric.getText();
			invalidateOutput();
		}
	}
	
	public void setLyricTextColor(int color) {
		if (mTextPaint.getColor() != color) {
			mTextPaint.setColor(color);
			invalidateOutput();
		}
	}
	
	public void setLyricTextSize(float size) {
		if (mTextPaint.getTextSize() != size) {
			mTextPaint.setTextSize(size);
			invalidateOutput();
		}
	}
	
	public void setLyricTypeface(Typeface typeface) {
		if (mTextPaint.getTypeface() != typeface) {
			mTextPaint.setTypeface(typeface);
			invalidateOutput();
		}
	}
	
	public void setLyricTextBold(boolean isEnable) {
		// Bold, italic and underline have no change check, so every call schedules a redraw.
		mTextPaint.setFakeBoldText(isEnable);
		invalidateOutput();
	}
	
	public void setLyricTextItalic(boolean isEnable) {
		// A negative skew slants the glyphs to the right, which gives a synthetic italic for
		// typefaces without one.
		mTextPaint.setTextSkewX(isEnable ? -0.25F : 0F);
		invalidateOutput();
	}
	
	public void setLyricTextUnderline(boolean isEnable) {
		mTextPaint.setUnderlineText(isEnable);
		invalidateOutput();
	}
	
	public void setLyricBackground(int res) {
		if (mBackground != res) {
			mBackground = res;
			invalidateOutput();
		}
	}
	
	private void invalidateOutput() {
		// The pending run is removed and a new one is posted 50 ms later. Several setter calls
		// inside that window collapse into one redraw.
		mBitmapHandler.removeCallbacks(mBitmapUpdateTask);
		mBitmapHandler.postDelayed(mBitmapUpdateTask, 50L);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.share, menu);
		
		MenuItem item = menu.findItem(R.id.action_share);
		mSharer = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		
		// This history file lets the provider rank targets by past use.
		mSharer.setShareHistoryFileName("share_lyrics_history.xml");
		mSharer.setOnShareTargetSelectedListener(this);
		
		setNewShareIntent();
	}
	
	private void setNewShareIntent() {
		File extPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File extDir = new File(extPublic, "Song Fanatik/");
		// mkdirs returns false when the folder already exists; its result is not checked.
		extDir.mkdirs();
		
		// Only the name is chosen here. The file is written when a target is picked, so the URI in
		// the intent points to a file that is created later.
		mFileToShare = new File(extDir, mFilenameFormat.format(new Date()) + ".png");
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileToShare));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject_lyrics));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_lyrics));
		
		mSharer.setShareIntent(shareIntent);
	}
	
	private static void registerLyrikShare(final String lyricID) {
		Map<String, String> parameters;
		
		// The map is sized for exactly the two parameters added.
		parameters = new ArrayMap<String, String>(2);
		parameters.put("lyric_id", lyricID);
		parameters.put("user_id", SfSession.getSession().userID);
		
		SfApplication.queue(new ApiJsonObjectRequest("http://api.lyricsapp.example/apiv1.4/lyric/send_lyrics", parameters));
	}
	
	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		Context context = getActivity().getApplicationContext();
		FileOutputStream fos = null;
		
		try {
			// The file named in the current intent is written now, before the chosen target reads
			// the stream.
			fos = new FileOutputStream(mFileToShare);
			
			// PNG is lossless, so the quality value of 100 has no effect. A redraw in flight ends
			// before the bitmap is written.
			boolean written;
			synchronized (mBitmapUpdateTask) {
				written = mOutputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			if (written) {
				// A media scan broadcast adds the new PNG to the device's media store, so
				// galleries can list it.
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(mFileToShare));
				context.sendBroadcast(scanIntent);
				
				FuseBoxx.registerShareEvent("Lyrik");
				// The hint preview can be shared without a lyric; only the server-side report
				// needs a lyric ID.
				if (mLyric != null) {
					registerLyrikShare(mLyric.getLyricID());
				}
			} else {
				Toast.makeText(context, R.string.msg_share_error, Toast.LENGTH_LONG).show();
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(context, R.string.msg_share_error, Toast.LENGTH_LONG).show();
		} finally {
			Util.closeQuietly(fos);
		}
		
		// Each share gets a fresh timestamped file, so the next share does not overwrite the image
		// this target may still be reading.
		setNewShareIntent();
		
		return (false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A detach followed by an attach rebuilds the view without calling onDetach or onAttach.
		// The worker thread and the text settings survive, and onCreateView sizes a new bitmap for
		// the new orientation.
		ft.detach(this).attach(this).commit();
	}
}
