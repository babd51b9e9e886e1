/*
 * Feed entry for an unlocked achievement; it is filled from a JSON payload or restored from a
 * Parcel, and shown either as a list row or as a notification. setParcel reads the achievement
 * type and level. getView and appendBuilder both render through the same drawable, header and
 * description getters. getActivityIntent targets the profile screen for the current session's
 * user, while the notification opens the main screen.
 */
package com.jalmevio.songfanatik.feed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevio.songfanatik.MainActivity;
import com.jalmevio.songfanatik.ProfileActivity;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Achievement;

import org.json.JSONObject;

public class AchievementItem extends BaseParcelItem {
	public static final Parcelable.Creator<AchievementItem> CREATOR = new Parcelable.Creator<AchievementItem>() {
		@Override
		public AchievementItem[] newArray(int size) {
			return new AchievementItem[size];
		}

		@Override
		public AchievementItem createFromParcel(Parcel source) {
			return new AchievementItem(source);
		}
	};

	/**
	 * Set only by setParcel or the Parcel constructor; after the no-arg constructor alone, the
	 * getters throw on the null achievement.
	 */
	private Achievement achievement;
	private byte level;

	public AchievementItem() {
	}

	@Override
	public void setParcel(JSONObject parcel) {
		// An "achievement" object is required: if it is absent, optJSONObject returns null and the
		// next line throws.
		JSONObject achieveJson = parcel.optJSONObject("achievement");
		achievement = Achievement.getAchievement(achieveJson.optInt("type", -1));
		// Narrowed to a byte: a missing level becomes -1, and values above 127 wrap, so 200
		// becomes -56.
		level = (byte) achieveJson.optInt("level", -1);
	}

	public Drawable getDrawable(Resources res) {
		return achievement.getDrawable(res, level);
	}

	public String getHeader(Resources res) {
		return achievement.getHeader(res);
	}

	public String getDescription(Resources res) {
		return achievement.getDescription(res, level);
	}

	@Override
	public View getView(View convertView, Context context, ViewGroup parent) {
		View view = convertView;
		// Reuses the recycled row when one is given and inflates a new one only when it is not.
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.log_achievement, parent, false);

		Resources res = context.getResources();

		((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(getDrawable(res));

		((TextView) view.findViewById(android.R.id.title)).setText(getHeader(res));
		((TextView) view.findViewById(android.R.id.message)).setText(getDescription(res));

		setupCommon(view);

		return view;
	}

	@Override
	public Intent getActivityIntent(Context context) {
		Intent intent = new Intent(context, ProfileActivity.class);
		// Passes the current session's user; on the invalid placeholder session getInfo throws
		// UnsupportedOperationException.
		intent.putExtra("com.jalmevio.songfanatik.User", SfSession.getSession().getInfo());
		return intent;
	}

	@Override
	protected void appendBuilder(Context context, NotificationCompat.Builder notifBuilder) {
		final Intent intent = new Intent(context, MainActivity.class);
		// FLAG_ONE_SHOT means this pending intent can be sent only once.
		final PendingIntent pi = PendingIntent.getActivity(context, PI_CODE, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Resources res = context.getResources();

		// The drawable is rasterised into a bitmap of the platform's large-icon size, because the
		// builder's large icon takes a Bitmap.
		final int largeIconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
				largeIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

		Bitmap largeIcon = Bitmap.createBitmap(largeIconWidth, largeIconHeight, Bitmap.Config.ARGB_8888);
		Drawable d = getDrawable(res);
		d.setBounds(0, 0, largeIconWidth, largeIconHeight);
		d.draw(new Canvas(largeIcon));

		notifBuilder.setContentTitle(getHeader(res));
		notifBuilder.setContentText(getDescription(res));
		notifBuilder.setContentIntent(pi);
		notifBuilder.setLargeIcon(largeIcon);
	}

	protected AchievementItem(Parcel source) {
		super(source);

		// Reads in the same order that writeToParcel writes, after the base class has read its own
		// part.
		achievement = (Achievement) source.readSerializable();
		level = source.readByte();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// This order must match the Parcel constructor, or restored items get mixed-up fields.
		dest.writeSerializable(achievement);
		dest.writeByte(level);
	}
}
