/*
 * Feed entry announcing that a video was approved, and the base class of VideoActionItem.
 * setParcel reads the video object that every other method depends on. getView shows a thumbnail
 * row, getActivityIntent opens the video, and appendBuilder builds a notification whose tap goes
 * through the main screen to the video. The notification first gets the app icon and plain text,
 * then a big-picture style with the thumbnail if the download succeeds.
 */
package com.jalmevio.songfanatik.feed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.MainActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.VideoActivity;
import com.jalmevio.songfanatik.model.Video;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class VideoItem extends BaseParcelItem implements IVideoParcelable {
    /**
     * Parsed in setParcel or read from a Parcel; subclasses reach it through getVideo.
     */
    private Video video;

    public VideoItem() {
        super();
    }

    @Override
    public void setParcel(JSONObject parcel) {
        video = new Video(parcel.optJSONObject("video"));
    }

    @Override
    public Video getVideo() {
        return video;
    }

    @Override
    public View getView(View convertView, Context context, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.log_video, parent, false);
            // Placeholder and error images are set only when the row is inflated, since a recycled
            // view already has them.
            final NetworkImageView ytThumb = (NetworkImageView) view.findViewById(R.id.ytThumb);
            ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
            ytThumb.setErrorImageResId(R.drawable.yt_error);
        }

        String message = context.getString(R.string.log_video_approved, video.getTitle());
        ((TextView) view.findViewById(android.R.id.message)).setText(message);

        final NetworkImageView ytThumb = (NetworkImageView) view.findViewById(R.id.ytThumb);
        // The thumbnail URL is set on every call, so a recycled row shows this item's video.
        SfApplication.setImageUrl(ytThumb, video.getThumbUrl());

        setupCommon(view);
        return view;
    }

    @Override
    public Intent getActivityIntent(Context context) {
        final Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.Video", video);
        return intent;
    }

    @Override
    protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(new Intent(context, MainActivity.class));
        Intent videoIntent = new Intent(context, VideoActivity.class);
        videoIntent.putExtra("com.jalmevio.songfanatik.Video", getVideo());
        builder.addNextIntent(videoIntent);

        // Uses the fixed PI_CODE rather than a code derived from the video ID, as the action items
        // do.
        final PendingIntent pendingIntent = builder.getPendingIntent(
                PI_CODE,
                PendingIntent.FLAG_ONE_SHOT);

        notifBuilder.setContentTitle(context.getString(R.string.notif_video_approved));
        notifBuilder.setContentText(video.getTitle());
        notifBuilder.setContentIntent(pendingIntent);
        // Set before the download, so the notification is complete even if fetching the thumbnail
        // fails.
        notifBuilder.setLargeIcon(SfApplication.getAppIcon());

        Bitmap bmp;
        try {
            // Blocking network read on the calling thread. An IOException here leaves the
            // notification without the big-picture style.
            InputStream in = new URL(video.getThumbUrl()).openStream();
            bmp = BitmapFactory.decodeStream(in);
            Util.closeQuietly(in);

            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
            bps.bigPicture(bmp);
            bps.setSummaryText(video.getTitle());

            notifBuilder.setStyle(bps);
        } catch (IOException e) {
            Log.e("SfGcmTracer", "Unable to download thumbnail. Ignored.", e);
        }
    }

    public static final Parcelable.Creator<VideoItem> CREATOR =
            new Parcelable.Creator<VideoItem>() {
                public VideoItem[] newArray(int size) {
                    return new VideoItem[size];
                }

                public VideoItem createFromParcel(Parcel source) {
                    return new VideoItem(source);
                }
            };

    protected VideoItem(Parcel source) {
        super(source);

        // Only the video follows the base state; VideoActionItem appends its own fields after it.
        video = source.readParcelable(Video.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(video, 0);
    }
}
