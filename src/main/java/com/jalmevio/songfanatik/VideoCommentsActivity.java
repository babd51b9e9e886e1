package com.jalmevio.songfanatik;

import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.net.FuseBoxx;

public class VideoCommentsActivity extends CommentsActivity {

	@Override
	protected void onCommentPosted(Comment2 comment)
	{
		// The event label is "Video" when mReplyTarget is null and "Video Comment" otherwise.
		FuseBoxx.registerCommentEvent(
				mReplyTarget == null? "Video" : "Video Comment");
		super.onCommentPosted(comment);
	}
	
}
