/*
 * Lists one user's videos for a single award, inside the shared ad layout. The title comes from a
 * two-entry string array: entry 0 when the user is the signed-in user, entry 1 otherwise.
 * WithAwardsFragment reuses ProfileVideoFragment's request parameters and adds the award's bucket
 * and position, read from the intent extras it receives.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.Award;
import com.jalmevio.songfanatik.model.User;

import java.util.Locale;
import java.util.Map;

public class ListProfileAwardsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();
		User user = args.getParcelable("com.jalmevio.songfanatik.User");
		String userID = user.getUserID();
		String userName = user.getUserName();
		String[] resArr = getResources().getStringArray(R.array.title_with_awards);
		// Index 0 is the signed-in user's own wording, index 1 another user's; Locale.US keeps the
		// formatting locale-independent.
		int resIndex = SfSession.getSession().userID.equals(userID) ? 0 : 1;
		setTitle(String.format(Locale.US, resArr[resIndex], userName));
		
		setContentView(R.layout.activity_ad);

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(android.R.id.tabcontent);
		FragmentTransaction ft = fm.beginTransaction();
		// On recreation the manager already holds the fragment, so it is re-attached instead of
		// added twice.
		if (frag == null) {
			frag = new WithAwardsFragment();
			frag.setArguments(args);
			ft.add(android.R.id.tabcontent, frag);
		} else {
			ft.attach(frag);
		}
		ft.commit();

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "grammies", "ima", "vma", "wma");
	}

	public static class WithAwardsFragment extends ListProfileVideosActivity.ProfileVideoFragment {
		@Override
		protected void onNewRequestParams(Map<String, Object> params) {
			// Super adds user_id first; the award extra must be present and Serializable.
			super.onNewRequestParams(params);

			Award award = (Award) getArguments().getSerializable("com.jalmevio.songfanatik.Award");
			params.put("bucket_type", award.getBucket());
			params.put("award_id", award.getPosition());
		}
	}
}
