package com.jalmevio.songfanatik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalmevio.songfanatik.etc.SfSession;

/**
 * Asks before signing out. Signing out ends the session, forgets the last user and the Google
 * account, and brings the screen that showed the dialog back to the front, so it shows itself
 * signed out on resume.
 */
public class SignOutFragment extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_sign_out);
		builder.setMessage(R.string.msg_sign_out);
		builder.setPositiveButton(R.string.label_btn_sign_out, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		SfSession.getSession().disconnect();
		SfApplication.getRecords(getActivity()).edit().remove(SfApplication.PROPERTY_LAST_USER).apply();
		SfApplication.clearGoogleAccountName();

		// SINGLE_TOP hands the intent to the screen itself, which pauses and resumes.
		Intent intent = new Intent(getActivity(), getActivity().getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
