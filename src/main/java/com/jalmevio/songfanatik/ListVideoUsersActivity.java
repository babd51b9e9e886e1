/*
 * Lists users linked to one video, titled with a caller-chosen format string and the video title.
 * UsersFragment gets the intent extras, adds video_id to each page request, and for signed-in
 * non-premium users adds a "see more" footer button. That button opens StoreActivity and shows a
 * subscribe message. ListVideoAwardersActivity's fragment extends UsersFragment.
 */
package com.jalmevio.songfanatik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.Video;

import indigo.android.widget.GridViewEx;

import java.util.Map;

public class ListVideoUsersActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Video video = getIntent().getParcelableExtra("com.jalmevio.songfanatik.Video");
		// Label is a format string resource id taking the video title; a missing extra gives 0,
		// which getString cannot resolve.
		int resID = getIntent().getIntExtra("com.jalmevio.songfanatik.Label", 0);
		setTitle(getString(resID, video.getTitle()));

		setContentView(R.layout.activity_ad);

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(android.R.id.tabcontent);
		FragmentTransaction ft = fm.beginTransaction();
		if (frag == null) {
			frag = new UsersFragment();
			// The intent extras become the arguments, and onNewRequestParams reads the Video from
			// them.
			frag.setArguments(getIntent().getExtras());
			ft.add(android.R.id.tabcontent, frag);
		} else {
			ft.attach(frag);
		}
		ft.commit();

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "music");
	}

	public static class UsersFragment extends BasePaginationUserFragment implements View.OnClickListener {
		@Override
		protected void onNewRequestParams(Map<String, Object> params) {
			super.onNewRequestParams(params);

			Video video = getArguments().getParcelable("com.jalmevio.songfanatik.Video");
			params.put("video_id", video.getVideoID());
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			
			SfSession session = SfSession.getSession();
			// Only signed-in, non-premium users get the footer; signed-out and premium users see
			// the plain list.
			if (session.isValid() && session.getInfo().getAccountType() != AccountType.PREMIUM) {
				GridViewEx gridView = (GridViewEx) v.findViewById(android.R.id.list);
				// Inflated against the grid without attaching, so the footer gets the grid's
				// layout params before addFooterView.
				TextView buttonMore = (TextView) inflater.inflate(R.layout.stub_button_red, gridView, false);
				buttonMore.setText(R.string.label_btn_see_more);
				buttonMore.setOnClickListener(this);
				gridView.addFooterView(buttonMore);
			}
			
			return v;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), StoreActivity.class);
			// Opens the store starting from the tapped button, then toasts the subscribe message.
			Utils.startActivityFromOrigin(getActivity(), intent, v);
			
			Toast.makeText(getActivity(), R.string.msg_subscribe_more, Toast.LENGTH_LONG).show();
		}
	}
}
