/*
 * Lists users related to one profile, inside the shared ad layout. The title array's resource id
 * comes from the Label extra. Entry 0 is used when the profile belongs to the signed-in user,
 * entry 1 otherwise. ProfileUserFragment gets the intent extras as arguments and adds the
 * profile's user_id to each page request.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

import java.util.Locale;
import java.util.Map;

public class ListProfileUsersActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();
		User user = args.getParcelable("com.jalmevio.songfanatik.User");
		String userID = user.getUserID();
		String userName = user.getUserName();
		// Label is a string-array resource id, and that array needs at least two entries for the
		// index below.
		int resID = args.getInt("com.jalmevio.songfanatik.Label");
		String[] resArr = getResources().getStringArray(resID);
		int resIndex = SfSession.getSession().userID.equals(userID) ? 0 : 1;		
		setTitle(String.format(Locale.US, resArr[resIndex], userName));
		
		setContentView(R.layout.activity_ad);

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(android.R.id.tabcontent);
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is created only on first launch; after recreation the existing one is
		// re-attached.
		if (frag == null) {
			frag = new ProfileUserFragment();
			frag.setArguments(args);
			ft.add(android.R.id.tabcontent, frag);
		} else {
			ft.attach(frag);
		}
		ft.commit();

		// setup ad-view
		setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "social");
	}

	public static class ProfileUserFragment extends BasePaginationUserFragment {
		@Override
		protected void onNewRequestParams(Map<String, Object> params) {
			super.onNewRequestParams(params);

			User user = getArguments().getParcelable("com.jalmevio.songfanatik.User"); 
			// Each page request is scoped to the profile user passed in the intent.
			params.put("user_id", user.getUserID());
		}
	}
}
