/*
 * Feed entry for an action on a song-off. It is built from a JSON parcel and shown as a list row,
 * an activity intent or a system notification. setParcel must run first on a freshly constructed
 * item, because it fills songOff, messageRes and extra, and the view, intent and notification
 * methods all read those three fields. messageRes also tells which kind of action this was, so
 * getActivityIntent and appendBuilder branch on which string resource it holds. The Parcel
 * constructor and writeToParcel carry the same three fields, in the same order, after the base
 * class state.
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
import com.jalmevio.songfanatik.SongOffActivity;
import com.jalmevio.songfanatik.SongOffCommentsActivity;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.model.Video;

import org.json.JSONObject;

public class SongOffActionItem extends BaseParcelItem {

    /**
     * Song-off the action refers to, parsed from the parcel's songoff object.
     */
    private SongOff songOff;
    /**
     * String resource for the row text. It also encodes the action kind, comment or vote, that
     * getActivityIntent and appendBuilder branch on.
     */
    private int messageRes;
    /**
     * Second format argument of messageRes: empty for a comment, or the title of the voted video
     * for a vote.
     */
    private String extra;

    public SongOffActionItem() {
        super();
    }

    @Override
    public void setParcel(JSONObject parcel) {
        songOff = new SongOff(parcel.optJSONObject("songoff"));

        // optInt yields 0 when action is missing, and 0 falls through to the unexpected-error
        // message.
        final int action = parcel.optInt("action");
        if (action == 1) {
            messageRes = R.string.log_song_off_comment;
            extra = "";
        } else if (action == 2) {
            messageRes = R.string.log_song_off_vote;

            final Video blue = songOff.getVideo1();
            final Video red = songOff.getVideo2();
            final String videoID = parcel.optString("action_extra");

            // The extra names the video that received the vote
            if (blue.getVideoID().equals(videoID)) {
                extra = blue.getTitle();
            }

            // This check runs after the blue one, so if both videos had the same ID, the red title
            // would be kept.
            if (red.getVideoID().equals(videoID)) {
                extra = red.getTitle();
            }
        } else {
            messageRes = R.string.error_unexpected;
        }
    }

    public SongOff getSongOff() {
        return songOff;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public View getView(View convertView, Context context, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.log_action, parent, false);
        }

        // The row shows the signed-in user's avatar and account colour, taken from the current
        // session.
        final User me = SfSession.getSession().getInfo();
        final NetworkImageView avatarView = (NetworkImageView) view.findViewById(R.id.avatar);
        avatarView.setBackgroundColor(me.getAccountColor());
        SfApplication.setImageUrl(avatarView, me.getAvatarUrl());

        // trim() strips whitespace that the formatted string can carry around an empty extra.
        String message = context.getString(messageRes, songOff.getTitle(), extra).trim();
        ((TextView) view.findViewById(android.R.id.message)).setText(message);
        setupCommon(view);

        return view;
    }

    @Override
    public Intent getActivityIntent(Context context) {
        Intent intent = null;
        // A comment opens this song-off's comment screen and a vote opens the song-off itself. Any
        // other messageRes returns null, so callers must cope with having no intent.
        if (messageRes == R.string.log_song_off_comment) {
            intent = new Intent(context, SongOffCommentsActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.SongOff", songOff);
            intent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_SONG_OFF);
        } else if (messageRes == R.string.log_song_off_vote) {
            intent = new Intent(context, SongOffActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.SongOff", songOff);
        }
        return intent;
    }

    @Override
    protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder) {
        // Back stack is the main screen, then the song-off, then the comment screen on top for
        // comments. Back from the notification's target walks up through the song-off to the main
        // screen.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(new Intent(context, MainActivity.class));

        Intent songOffIntent = new Intent(context, SongOffActivity.class);
        songOffIntent.putExtra("com.jalmevio.songfanatik.SongOff", songOff);
        builder.addNextIntent(songOffIntent);

        if (messageRes == R.string.log_song_off_comment) {
            Intent soccIntent = new Intent(context, SongOffCommentsActivity.class);
            soccIntent.putExtra("com.jalmevio.songfanatik.SongOff", songOff);
            soccIntent.putExtra("com.jalmevio.songfanatik.SourceType", App.VAL_SOURCE_TYPE_SONG_OFF);
            builder.addNextIntent(soccIntent);
        }

        // The request code is the song-off's, so a pending notification for another song-off
        // keeps its own extras. FLAG_ONE_SHOT lets the PendingIntent fire only once.
        final PendingIntent pendingIntent = builder.getPendingIntent(
                songOff.getSongOffID().hashCode(),
                PendingIntent.FLAG_ONE_SHOT);

        // Built the same way as the row text in getView, so the notification and the feed entry
        // read alike.
        final String msg = context.getString(messageRes,
                songOff.getTitle(), extra).trim();

        notifBuilder.setContentTitle(
                context.getString(R.string.notif_recent_activity));
        notifBuilder.setContentText(msg);
        notifBuilder.setContentIntent(pendingIntent);
        notifBuilder.setLargeIcon(SfApplication.getAppIcon());
        notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
    }
    /**
     * Rebuilds items from a Parcel through the protected constructor below.
     */
    public static final Parcelable.Creator<SongOffActionItem> CREATOR =
            new Parcelable.Creator<SongOffActionItem>() {
                public SongOffActionItem[] newArray(int size) {
                    return new SongOffActionItem[size];
                }

                public SongOffActionItem createFromParcel(Parcel source) {
                    return new SongOffActionItem(source);
                }
            };

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every field after it.
     */
    protected SongOffActionItem(Parcel source) {
        super(source);

        songOff = source.readParcelable(SongOff.class.getClassLoader());
        messageRes = source.readInt();
        extra = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(songOff, 0);
        dest.writeInt(messageRes);
        dest.writeString(extra);
    }
}
