/*
 * Feed item for a comment left on a video. It adds a Comment2 to the inherited video and shows it
 * as a log row with the commentator's avatar, a header and the comment text. From the log or its
 * notification it opens the video's comments screen.
 */
package com.jalmevio.songfanatik.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.VideoCommentsActivity;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.model.User;

import org.json.JSONObject;

public class CommentReceiptItem extends BaseReceiptItem
{
	private Comment2		comment;
	
	public CommentReceiptItem() {
		super();
	}
	
	@Override
	public void setParcel(JSONObject parcel) {
		// The parent call comes first so the video is read too; the comment comes from the
		// 'comment' object, and a null for a missing object is passed on to Comment2.
		super.setParcel(parcel);
		JSONObject cmtObj = parcel.optJSONObject("comment");
		comment	= new Comment2(cmtObj, true);
	}
	
	public Comment2 getComment() { return comment; }
	
	@Override
	public View getView(View v, Context c, ViewGroup parent)
	{
		// A recycled row is reused as is; only a null v inflates log_comment, without attaching it
		// to parent.
		if(v == null)
			v = LayoutInflater.from(c).inflate(R.layout.log_comment, parent, false);
		
		User comr = comment.getCommentator();
		
		NetworkImageView img = (NetworkImageView)v.findViewById(R.id.avatar);
		img.setBackgroundColor(comr.getAccountColor());
		SfApplication.setImageUrl(img, comr.getAvatarUrl());
		
		// The header formats the commentator's name and the video title into
		// R.string.log_video_commented.
		final String cHeader =
				c.getString(R.string.log_video_commented,
							comr.getUserName(),
							getVideo().getTitle());
		((TextView)v.findViewById(R.id.tTitle)).setText(cHeader);
		
		final String cText = comment.getText();
		((TextView)v.findViewById(android.R.id.message)).setText(cText);
		
		// setupCommon fills the shared date field last.
		setupCommon(v);
		return v;
	}
	
	@Override
	public Intent getActivityIntent(Context context)
	{
		// Used both for taps in the log and, through BaseReceiptItem.appendBuilder, as the
		// notification's target screen.
		Intent intent = new Intent(context, VideoCommentsActivity.class);
		intent.putExtra("com.jalmevio.songfanatik.Video", getVideo());
		intent.putExtra("com.jalmevio.songfanatik.SourceType",
						App.VAL_SOURCE_TYPE_VIDEO);
		return intent;
	}
	
	protected CommentReceiptItem(Parcel src)
	{
		super(src);
		
		// Read last, after the base and video fields, mirroring writeToParcel.
		comment	= src.readParcelable(Comment2.class.getClassLoader());
	}
		
	/**
	 * Parcelable needs this to rebuild items from parcels, e.g. when GcmIntentService reads its
	 * intent extra.
	 */
	public static final Parcelable.Creator<CommentReceiptItem>	CREATOR	=
			new Parcelable.Creator<CommentReceiptItem>() {

		@Override
		public CommentReceiptItem[] newArray(int size) {
			return new CommentReceiptItem[size];
		}

		@Override
		public CommentReceiptItem createFromParcel(Parcel source) {
			return new CommentReceiptItem(source);
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeParcelable(comment, 0);
	}
}
