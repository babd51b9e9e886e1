/*
 * Hosts the "Me" tab. It shows a sign-in placeholder when the session is invalid and a child
 * profile fragment when it is valid, and checks the session again on every resume. It also reports
 * tab load, open, close and unload events to FuseBoxx, adding up the visible time across each
 * onStart/onStop pair.
 */
package com.jalmevio.songfanatik;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.net.FuseBoxx;

public class MainMeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Total milliseconds the tab has been visible, reported in onDestroy. For example, two
	 * stretches of 3,000 ms and 2,000 ms give 5,000.
	 */
	private long mTotalTime;
	private long mStartTime;

	private View mPlaceHolder;
	private View mLandingContainer;

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);

		mTotalTime = 0;
		mStartTime = 0;

		FuseBoxx.registerLoadTabEvent(getTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		// elapsedRealtime is monotonic, so changes to the wall clock don't distort the measured
		// durations.
		mStartTime = SystemClock.elapsedRealtime();

		FuseBoxx.registerOpenTabEvent(getTag());
	}

	@Override
	public void onStop() {
		super.onStop();
		final long diffTime = SystemClock.elapsedRealtime() - mStartTime;
		mTotalTime += diffTime;

		FuseBoxx.registerCloseTabEvent(getTag(), diffTime);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FuseBoxx.registerUnloadTabEvent(getTag(), mTotalTime);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                final ViewGroup container, final Bundle savedState) {
		final View root = inflater.inflate(R.layout.fragment_page_profile,
		                container, false);
		mPlaceHolder = root.findViewById(R.id.signInPlaceholder);
		mPlaceHolder.setOnClickListener(this);

		mLandingContainer = root.findViewById(R.id.profileLandingContainer);

		// apparently, not signed-in
		// send user to sign-in
		if (!SfSession.getSession().isValid()) {
			// performClick runs onClick, which opens SignInActivity straight away.
			mPlaceHolder.performClick();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on resume rather than on create, so returning from SignInActivity with a new
		// session swaps the placeholder for the profile.
		setupFragments();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops the view references once the view has been destroyed. setupFragments runs only on
		// resume, after a new view has been created.
		mLandingContainer = null;
		mPlaceHolder = null;
	}

	@Override
	public void onClick(final View v) {
		// when placeholder is clicked, trigger signin
		final Intent login = new Intent(getActivity(),
		                SignInActivity.class);
		startActivity(login);
	}

	private void setupFragments() {
		// signed in? if so, there's a profile at least. if not, remove fragment
		final boolean sessionValid = SfSession.getSession().isValid();

		mPlaceHolder.setVisibility(sessionValid ? View.GONE : View.VISIBLE);
		mLandingContainer
		                .setVisibility(!sessionValid ? View.GONE : View.VISIBLE);

		final FragmentManager manager = getChildFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		if (sessionValid) {
			// Looking up the tag keeps each resume from adding a second profile fragment, and a
			// detached profile is attached again.
			Fragment profile = manager.findFragmentByTag("Me_Profile");
			if (profile == null) {
				final SfSession session = SfSession.getSession();
				final Bundle args = new Bundle(1);
				args.putParcelable("com.jalmevio.songfanatik.User", session.getInfo());

				profile = new ProfileMeFragment();
				profile.setArguments(args);
				ft.add(mLandingContainer.getId(), profile, "Me_Profile");
			} else if (profile.isDetached()) {
				ft.attach(profile);
			}
		} else {
			final Fragment profile = manager.findFragmentByTag("Me_Profile");
			if (profile != null) {
				// After sign-out, the profile fragment is removed so it can't show the previous
				// user's data.
				ft.remove(profile);
			}
		}
		ft.commit();
	}
}
