/*
 * Lists the users who gave a video one particular award, using the awarders fetch URL. On first
 * creation it copies the intent extras, adds the URL, and hands them to AwardersFragment. That
 * fragment builds on UsersFragment: it adds the video id, then the award's bucket and position to
 * each page request.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalmevio.songfanatik.model.Award;
import com.jalmevio.songfanatik.model.Video;

import java.util.Map;

public class ListVideoAwardersActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Video video = getIntent().getParcelableExtra("com.jalmevio.songfanatik.Video");
		setTitle(getString(R.string.title_awarders_format, video.getTitle()));

		setContentView(R.layout.activity_ad);

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(android.R.id.tabcontent);
		FragmentTransaction ft = fm.beginTransaction();
		if (frag == null) {
			// A copy of the extras, so adding Url leaves the intent's own extras unchanged.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putString("com.jalmevio.songfanatik.Url", "http://api.host.example/apiv1.4/public_video_award/fetch_awarders");
			frag = new AwardersFragment();
			frag.setArguments(args);
			ft.add(android.R.id.tabcontent, frag);
		} else {
			ft.attach(frag);
		}
		ft.commit();

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "grammies", "ima", "vma", "wma");
	}

	public static class AwardersFragment extends ListVideoUsersActivity.UsersFragment {
		@Override
		protected void onNewRequestParams(Map<String, Object> params) {
			super.onNewRequestParams(params);

			// Super has already added video_id; the Award extra must be present and Serializable.
			Award award = (Award) getArguments().getSerializable("com.jalmevio.songfanatik.Award");
			params.put("bucket_type", award.getBucket());
			params.put("award_id", award.getPosition());
		}
	}
}
