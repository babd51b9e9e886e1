package com.jalmevio.songfanatik;

import com.jalmevio.songfanatik.model.Comment2;
import com.jalmevio.songfanatik.net.FuseBoxx;

public class SongOffCommentsActivity extends CommentsActivity {

	@Override
	protected void onCommentPosted(Comment2 comment)
	{
		// The event label is "Song Off" when mReplyTarget is null and "Song Off Comment" otherwise.
		FuseBoxx.registerCommentEvent(
				mReplyTarget == null? "Song Off" : "Song Off Comment");
		super.onCommentPosted(comment);
	}
	
}
