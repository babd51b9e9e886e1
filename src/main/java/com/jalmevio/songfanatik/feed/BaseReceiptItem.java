package com.jalmevio.songfanatik.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.jalmevio.songfanatik.VideoActivity;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;

import org.json.JSONObject;

/**
 * Items whose parcel carries a "video" object. Opening one shows VideoActivity for that video.
 */
public abstract class BaseReceiptItem extends BaseParcelItem
	implements IVideoParcelable
{
	private Video		video;
	
	protected BaseReceiptItem() {
		super();
	}
	
	@Override
	public void setParcel(JSONObject parcel) {
		// optJSONObject yields null when "video" is absent. That null reaches the Video
		// constructor as is.
		JSONObject vidObj = parcel.optJSONObject("video");
		video	= new Video(vidObj, SfSession.getSession().getInfo());
	}
	
	@Override
	public Video getVideo() { return video; }
	
	@Override
	public Intent getActivityIntent(Context context)
	{
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra("com.jalmevio.songfanatik.Video", video);
		return intent;
	}
	
	// Parcelable method
	protected BaseReceiptItem(Parcel src)
	{
		// The base fields come first, then the video, mirroring writeToParcel.
		super(src);
		
		video	= src.readParcelable(Video.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeParcelable(video, 0);
	}
}
