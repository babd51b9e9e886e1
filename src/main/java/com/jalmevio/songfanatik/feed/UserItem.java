/*
 * Feed entry about another user being discovered, becoming a follower or being followed, shown as
 * a list row, a profile intent or a notification. setProperties maps the byte event type to a
 * message string, and setParcel fills the user. Both must run before getView or appendBuilder,
 * which format that string with the user's name. The notification opens the profile above the main
 * screen and downloads the user's avatar as its large icon, scaled to the platform's large-icon
 * size. Parcel writing and reading keep messageRes, then user, after the base state.
 */
package com.jalmevio.songfanatik.feed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.jalmevio.songfanatik.ProfileActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.model.User;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class UserItem extends BaseParcelItem {
    /**
     * Event type codes handled by setProperties; any other type gets the unexpected-error message.
     */
    private static final byte USER_DISCOVERED = 5;
    private static final byte USER_FOLLOWER = 6;
    private static final byte USER_FOLLOWED = 10;

    /**
     * String resource chosen from the event type and formatted with the user's name.
     */
    private int messageRes;
    private User user;

    public UserItem() {
        super();
    }

    @Override
    public void setProperties(byte type, Date date, String target) {
        // The base class stores type, date and target first; only the choice of message happens
        // here.
        super.setProperties(type, date, target);

        switch (type) {
            case USER_DISCOVERED:
                messageRes = R.string.log_user_discovered;
                break;
            case USER_FOLLOWER:
                messageRes = R.string.log_user_follower;
                break;
            case USER_FOLLOWED:
                messageRes = R.string.log_user_followed;
                break;
            default:
                messageRes = R.string.error_unexpected;
        }
    }

    @Override
    public void setParcel(JSONObject parcel) {
        // The user object sits under the parcel's first key
        final String key = parcel.keys().next();
        // The key's name is not checked; its value is parsed as the User.
        user = new User(parcel.optJSONObject(key));
    }

    public User getUser() {
        return user;
    }

    @Override
    public View getView(View convertView, Context context, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.log_action, parent, false);
        }

        final NetworkImageView avatarView = (NetworkImageView) view.findViewById(R.id.avatar);
        // Unlike the action items, the avatar is that of the user in the entry, not the signed-in
        // user.
        avatarView.setBackgroundColor(user.getAccountColor());
        SfApplication.setImageUrl(avatarView, user.getAvatarUrl());
        String message = context.getString(messageRes, user.getUserName());
        ((TextView) view.findViewById(android.R.id.message)).setText(message);
        setupCommon(view);

        return view;
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // Every UserItem opens its user's profile, whatever the event type.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.User", user);
        return intent;
    }

    @Override
    protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder) {
        // Back stack is the main screen with the profile on top.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(new Intent(context, MainActivity.class));
        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("com.jalmevio.songfanatik.User", user);
        builder.addNextIntent(profileIntent);

        // The request code is the user's, so a pending notification for another user keeps its
        // own extras.
        final PendingIntent pendingIntent = builder.getPendingIntent(
                user.getUserID().hashCode(),
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap bmp;
        try {
            // Blocking network read on the calling thread, so this must not run on Android's main
            // thread, where network access is refused.
            InputStream in = new URL(user.getAvatarUrl()).openStream();
            bmp = BitmapFactory.decodeStream(in);
            Util.closeQuietly(in);
            // decodeStream returns null for data it cannot decode; throwing here sends that case
            // into the same fallback as a network error.
            if (bmp == null) {
                throw new IOException("avatar is not an image");
            }

            Resources res = context.getResources();
            int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

            // Resized to the device's large-icon dimensions from the platform resources, with
            // filtering on, whatever the avatar's original size.
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        } catch (IOException e) {
            // I/O failures and an avatar that is no image fall back to the app icon.
            Log.e("SfGcmTracer", "Unable to download avatar. Falling back to app icon.", e);
            bmp = SfApplication.getAppIcon();
        }

        // The title is the user's name, whereas the action items use the generic recent-activity
        // title.
        notifBuilder.setContentTitle(user.getUserName());
        notifBuilder.setContentText(context.getString(messageRes, user.getUserName()));
        notifBuilder.setContentIntent(pendingIntent);
        notifBuilder.setLargeIcon(bmp);
    }

    public static final Parcelable.Creator<UserItem> CREATOR =
            new Parcelable.Creator<UserItem>() {
                public UserItem[] newArray(int size) {
                    return new UserItem[size];
                }

                public UserItem createFromParcel(Parcel source) {
                    return new UserItem(source);
                }
            };

    /**
     * Reads messageRes, then user, matching the order in writeToParcel.
     */
    protected UserItem(Parcel source) {
        super(source);

        messageRes = source.readInt();
        user = source.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(messageRes);
        dest.writeParcelable(user, 0);
    }
}
