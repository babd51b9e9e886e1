/*
 * Shows a dialog that demonstrates pull-to-refresh. A touch indicator and a refresh indicator
 * animate while a disabled SwipeRefreshLayout's spinner is switched on and then off in step with
 * the touch animation. Pressing OK dismisses the dialog and saves a flag in the app's records.
 */
package com.jalmevio.songfanatik.etc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.SfApplication;

public class PtrGuideDialog extends DialogFragment implements Animation.AnimationListener, DialogInterface.OnClickListener {
	private SwipeRefreshLayout mRefreshLayout;
	private Animation mPullAnim, mRefreshAnim;
	/**
	 * Turns the spinner off; it is posted 1500 ms after each time the spinner is switched on.
	 */
	private Runnable mUnsetter = new Runnable() {
		@Override
		public void run() {
			mRefreshLayout.setRefreshing(false);
		}
	};

	public PtrGuideDialog() {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.guide_refresh, null);
		mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshLayout);
		mRefreshLayout.setColorSchemeResources(R.color.refresh_primary, R.color.refresh_secondary, R.color.refresh_primary, R.color.refresh_secondary);
		View refreshIndicator = root.findViewById(R.id.refreshIndicator);
		View touchIndicator = root.findViewById(R.id.touchIndicator);
		mRefreshAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_indicator);
		// The first pass of each animation waits 125 ms; onAnimationStart then raises both offsets
		// to 2500 ms for any later pass.
		mRefreshAnim.setStartOffset(125);
		mPullAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.touch_indicator);
		mPullAnim.setStartOffset(125);
		// Only the pull animation has a listener, so the spinner's timing follows the touch
		// indicator.
		mPullAnim.setAnimationListener(this);
		// Disabled so that swipes inside the dialog start no real refresh; only code drives the
		// spinner.
		mRefreshLayout.setEnabled(false);
		refreshIndicator.startAnimation(mRefreshAnim);
		touchIndicator.startAnimation(mPullAnim);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.title_dialog_ptr);
		dialog.setView(root);
		dialog.setPositiveButton(android.R.string.ok, this);
		return dialog.create();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Spinner on at the start and on each repeat, then off 1500 ms later through mUnsetter.
		mRefreshLayout.setRefreshing(true);
		Utils.uiHandler.postDelayed(mUnsetter, 1500);
		mRefreshAnim.setStartOffset(2500);
		mPullAnim.setStartOffset(2500);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		mRefreshLayout.setRefreshing(true);
		Utils.uiHandler.postDelayed(mUnsetter, 1500);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
		// The flag is saved only when OK is pressed; apply() writes it asynchronously.
		SfApplication.getRecords(getActivity()).edit().putBoolean(SfApplication.PROPERTY_PTR_SHOWN, true).apply();
	}
}
