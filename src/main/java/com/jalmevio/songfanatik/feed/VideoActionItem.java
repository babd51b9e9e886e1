/*
 * Feed entry for the signed-in user's action on a video: adding, awarding, commenting, voting or
 * watching. It extends VideoItem, which parses and parcels the video, and adds a messageRes chosen
 * from the JSON action code. It also adds an extra that holds an Award for awards, an empty String
 * for comments and null otherwise. The runtime type of extra drives behaviour: a String sends both
 * the activity intent and the notification to the video's comment screen, and an Award is rendered
 * as its title text. Row text and notification text are built the same way from messageRes, the
 * video title and that extra.
 */
package com.jalmevio.songfanatik.feed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.MainActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.VideoActivity;
import com.jalmevio.songfanatik.VideoCommentsActivity;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Award;
import com.jalmevio.songfanatik.model.User;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoActionItem extends VideoItem {
    /**
     * String resource for the action, formatted with the video title and the text of extra.
     */
    private int messageRes;
    /**
     * Declared Serializable so it can hold either an Award or a String and travel through
     * writeSerializable.
     */
    private Serializable extra;

    public VideoActionItem() {
        super();
    }

    @Override
    public void setParcel(JSONObject parcel) {
        // Parses the video first; the rest of this method only adds the action-specific fields.
        super.setParcel(parcel);

        // A missing action reads as 0 and lands in the default branch.
        final int action = parcel.optInt("action");
        switch (action) {
            case 1:
                messageRes = R.string.log_video_add;
                break;
            case 2:
                messageRes = R.string.log_video_award;
                break;
            case 3:
                messageRes = R.string.log_video_comment;
                break;
            case 4:
                messageRes = R.string.log_video_vote;
                break;
            case 5:
                messageRes = R.string.log_video_watch;
                break;
            default:
                messageRes = R.string.error_unexpected;
        }

        // Awards carry an Award, comments an empty string, everything else nothing
        if (action == 2) {
            final JSONObject json =
                    parcel.optJSONObject("action_extra");
            // A missing action_extra, bucket_type or award_id reads as 0.
            final int bucketType = json == null ? 0 : json.optInt("bucket_type");
            final int awardType = json == null ? 0 : json.optInt("award_id");

            // With action_extra absent, this is getAward(0, 0), whatever that yields.
            extra = Award.getAward(bucketType, awardType);
        } else if (action == 3) {
            extra = "";
        } else {
            extra = null;
        }
    }

    public Serializable getExtra() {
        return extra;
    }

    @Override
    public View getView(View convertView, Context context, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.log_action, parent, false);
        }

        final User me = SfSession.getSession().getInfo();
        final NetworkImageView avatarView = (NetworkImageView) view.findViewById(R.id.avatar);
        avatarView.setBackgroundColor(me.getAccountColor());
        SfApplication.setImageUrl(avatarView, me.getAvatarUrl());

        String add = null;
        // CharSequence covers the empty String that comment actions carry.
        if (extra instanceof CharSequence) {
            add = extra.toString();
        } else if (extra instanceof Award) {
            add = context.getString(((Award) extra).getTitleResource());
        }

        // trim() removes whitespace left around an empty extra.
        String message = context.getString(messageRes, getVideo().getTitle(), add).trim();
        ((TextView) view.findViewById(android.R.id.message)).setText(message);
        setupCommon(view);

        return view;
    }

    @Override
    public Intent getActivityIntent(Context context) {
        final Intent intent;

        // Only comment actions hold a String extra, so only they open the comment screen. Every
        // other action falls back to VideoItem's video screen.
        if (extra instanceof String) {
            intent = new Intent(context, VideoCommentsActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Video", getVideo());
            intent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_VIDEO);
        } else {
            intent = super.getActivityIntent(context);
        }

        return intent;
    }

    @Override
    protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder) {
        // Back stack is the main screen, then the video, then the comment screen on top for
        // comments.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(new Intent(context, MainActivity.class));
        Intent videoIntent = new Intent(context, VideoActivity.class);
        videoIntent.putExtra("com.jalmevio.songfanatik.Video", getVideo());
        builder.addNextIntent(videoIntent);

        if (extra instanceof String) {
            final Intent videoCommentsIntent = new Intent(context, VideoCommentsActivity.class);
            videoCommentsIntent.putExtra("com.jalmevio.songfanatik.Video", getVideo());
            videoCommentsIntent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_VIDEO);
            builder.addNextIntent(videoCommentsIntent);
        }

        // The request code is the video's, so a pending notification for another video keeps its
        // own extras. One-shot as the other feed items.
        final PendingIntent pendingIntent = builder.getPendingIntent(
                getVideo().getVideoID().hashCode(),
                PendingIntent.FLAG_ONE_SHOT);

        // Same message building as in getView, so the list row and the notification match.
        String add = null;
        if (extra instanceof CharSequence) {
            add = extra.toString();
        } else if (extra instanceof Award) {
            add = context.getString(((Award) extra).getTitleResource());
        }

        final String msg = context.getString(messageRes, getVideo().getTitle(), add).trim();

        notifBuilder.setContentTitle(
                context.getString(R.string.notif_recent_activity));
        notifBuilder.setContentText(msg);
        notifBuilder.setContentIntent(pendingIntent);
        notifBuilder.setLargeIcon(SfApplication.getAppIcon());
        notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
    }

    public static final Parcelable.Creator<VideoActionItem> CREATOR =
            new Parcelable.Creator<VideoActionItem>() {
                public VideoActionItem[] newArray(int size) {
                    return new VideoActionItem[size];
                }

                public VideoActionItem createFromParcel(Parcel source) {
                    return new VideoActionItem(source);
                }
            };

    protected VideoActionItem(Parcel source) {
        super(source);

        messageRes = source.readInt();
        // readSerializable restores the Award or String, in the same position as writeToParcel
        // wrote it.
        extra = source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(messageRes);
        dest.writeSerializable(extra);
    }
}
