/*
 * Base for feed items that carry a Video. It reads the video from the 'video' object of the parcel
 * JSON using the current session info, and parcels it after the base fields. It also builds a
 * notification whose tap opens the item's screen above MainActivity.
 */
package com.jalmevio.songfanatik.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.jalmevio.songfanatik.MainActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.VideoActivity;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Video;

import org.json.JSONObject;

public abstract class BaseReceiptItem extends BaseParcelItem
	implements IVideoParcelable
{
	private Video		video;
	
	protected BaseReceiptItem() {
		super();
	}
	
	@Override
	public void setParcel(JSONObject parcel) {
		// optJSONObject yields null rather than an exception when 'video' is missing, and that
		// null is passed to the Video constructor as is.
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
	
	@Override
	protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder)
	{
		// Back stack is MainActivity, then the item's own screen, as a tap in the log opens it.
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		builder.addNextIntent(new Intent(context, MainActivity.class));
		// getActivityIntent is virtual, so a subclass such as CommentReceiptItem decides which
		// screen the notification opens.
		builder.addNextIntent(getActivityIntent(context));
		
		notifBuilder.setContentTitle(context.getString(R.string.notif_video_receipt));
		// video must already be set, through setParcel or the Parcel constructor, before a
		// notification is built.
		notifBuilder.setContentText(video.getTitle());
		notifBuilder.setContentIntent(builder.getPendingIntent(PI_CODE, PI_FLAG));
		notifBuilder.setLargeIcon(SfApplication.getAppIcon());
	}
	
	// Parcelable method
	protected BaseReceiptItem(Parcel src)
	{
		super(src);
		
		// Read right after the base fields, matching the order in writeToParcel.
		video	= src.readParcelable(Video.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeParcelable(video, 0);
	}
}
