/*
 * Marks feed items that carry one video, which GcmIntentService looks up on YouTube.
 */
package com.jalmevio.songfanatik.feed;

import android.os.Parcelable;

import com.jalmevio.songfanatik.model.Video;

public interface IVideoParcelable extends Parcelable
{
	public Video getVideo();
}
