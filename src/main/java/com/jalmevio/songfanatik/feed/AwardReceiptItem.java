/*
 * Feed entry reporting that a video received awards; it is built from JSON or a Parcel and drawn
 * as a list row. setParcel lets the base receipt class read its fields first and then parses the
 * award stat. The row text combines the count, the award title, a pluralised noun and the video's
 * title.
 */
package com.jalmevio.songfanatik.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.model.AwardStat;

import org.json.JSONObject;

public class AwardReceiptItem extends BaseReceiptItem {
	public static final Parcelable.Creator<AwardReceiptItem> CREATOR = new Parcelable.Creator<AwardReceiptItem>() {
		@Override
		public AwardReceiptItem[] newArray(int size) {
			return new AwardReceiptItem[size];
		}

		@Override
		public AwardReceiptItem createFromParcel(Parcel source) {
			return new AwardReceiptItem(source);
		}
	};

	private AwardStat awardStat;

	public AwardReceiptItem() {
	}

	@Override
	public void setParcel(JSONObject parcel) {
		super.setParcel(parcel);
		// A missing "award" key passes null to the AwardStat constructor.
		awardStat = new AwardStat(parcel.optJSONObject("award"));
	}

	public Drawable getDrawable(Resources res) {
		return awardStat.getAward().getColorDrawable(res);
	}

	public String getLabel(Resources res) {
		return res.getString(awardStat.getAward().getTitleResource());
	}

	public long getCount() {
		return awardStat.getCount();
	}

	@Override
	public View getView(View convertView, Context context, ViewGroup parent) {
		View view = convertView;
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.log_spam, parent, false);

		Resources res = context.getResources();

		((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(getDrawable(res));
		// A count of 1 is written as the word "one" and others as digits, so 3 gives "3". The
		// plural lookup casts the count to int, so counts beyond the int range wrap.
		String message = res.getString(R.string.log_video_awarded, (getCount() == 1L ? "one" : Long.toString(getCount())),
				getLabel(res), res.getQuantityString(R.plurals.log_awards, (int) getCount()),
				getVideo().getTitle());
		((TextView) view.findViewById(android.R.id.message)).setText(message);

		setupCommon(view);

		return view;
	}

	protected AwardReceiptItem(Parcel source) {
		super(source);
		// Reads in the same order that writeToParcel writes: the base part first, then the award
		// stat.
		awardStat = source.readParcelable(AwardStat.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(awardStat, 0);
	}
}
