/*
 * Shows a user's profile. It uses ProfileMeFragment when the User extra equals the signed-in
 * session's info, and ProfileOtherFragment otherwise; both fragments receive all intent extras as
 * arguments. onResumeFragments repeats the check whenever fragments resume and swaps the fragment
 * if sign-in state changed, for example after signing in elsewhere. A banner ad is set up in the
 * ad container with the "social" placement.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.model.User;

/**
 * Shows a user's profile.
 */
public class ProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = getIntent().getParcelableExtra("com.jalmevio.songfanatik.User");
        // The User extra is required; without it user is null and this call throws.
        setTitle(user.getUserName());

        setContentView(R.layout.activity_ad);

        final SfSession session;
        session = SfSession.getSession();

        Fragment fragment;
        if (session.isValid() && (session.getInfo().equals(user))) {
            fragment = new ProfileMeFragment();
        } else {
            fragment = new ProfileOtherFragment();
        }
        fragment.setArguments(getIntent().getExtras());

        final FragmentManager fm;
        final FragmentTransaction ft;
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            ft.add(android.R.id.tabcontent, fragment);
        }
        ft.commit();

        setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "social");
    }

    @Override
    protected void onResumeFragments() {
        boolean isMeFragment = false;
        super.onResumeFragments();

        FragmentManager fm = getSupportFragmentManager();
        // The first fragment in the manager is taken to be the profile fragment added in onCreate.
        isMeFragment = (fm.getFragments().get(0) instanceof ProfileMeFragment);

        final SfSession session;
        session = SfSession.getSession();
        User user = getIntent().getParcelableExtra("com.jalmevio.songfanatik.User");
        boolean isMeUser = session.isValid() && (session.getInfo().equals(user));

        // Swap the fragment if it no longer matches whether this is the signed-in user
        if (isMeFragment ^ isMeUser) {
            Fragment fragment;
            if (isMeUser) {
                fragment = new ProfileMeFragment();
            } else {
                fragment = new ProfileOtherFragment();
            }
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft;
            ft = fm.beginTransaction();
            ft.replace(android.R.id.tabcontent, fragment);
            ft.commit();
        }
    }
}
