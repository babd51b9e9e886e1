/*
 * Feed row reporting a video's vote count, using the log_spam layout with the vote icon. The video
 * comes from the base class, and this class adds no state of its own, so its Parcel constructor
 * only defers to the base.
 */
package com.jalmevio.songfanatik.feed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;

public class VoteReceiptItem extends BaseReceiptItem {
    public VoteReceiptItem() {
        super();
    }

    @Override
    public View getView(View convertView, Context context, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.log_spam, parent, false);
        }

        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(R.drawable.sf_btn_vote);

        final long votes = getVideo().getNumVotes();
        // The count is passed twice: cast to int to pick the plural form, and as the long format
        // argument. For example, 1 selects the singular form showing 1, and 5 the plural form
        // showing 5.
        final String formattedVotes = context.getResources()
                .getQuantityString(R.plurals.log_votes, (int) votes, votes);

        final String message = context.getString(R.string.log_video_voted, formattedVotes,
                getVideo().getTitle());
        ((TextView) view.findViewById(android.R.id.message)).setText(message);

        setupCommon(view);
        return view;
    }

    public static final Parcelable.Creator<VoteReceiptItem> CREATOR =
            new Parcelable.Creator<VoteReceiptItem>() {
                public VoteReceiptItem[] newArray(int size) {
                    return new VoteReceiptItem[size];
                }

                public VoteReceiptItem createFromParcel(Parcel source) {
                    return new VoteReceiptItem(source);
                }
            };

    /**
     * No fields of its own to read, so the base class restores everything.
     */
    protected VoteReceiptItem(Parcel source) {
        super(source);
    }
}
