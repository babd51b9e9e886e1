/*
 * Shows the signed-in user's own profile on top of ProfileFragment and adds the actions for one's
 * own page: an edit menu item and an upgrade button labelled by account type. Regular accounts get
 * a confirmation dialog before the upgrade. Edits happen in ProfileEditActivity, which broadcasts
 * com.jalmevio.songfanatik.RefreshProfile after a successful reply. The receiver registered in
 * onCreateView and unregistered in onDestroyView answers that broadcast by calling refreshProfile.
 * Sign-in opens instead whenever the session is not valid at the moment of a click.
 */
package com.jalmevio.songfanatik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.AccountType;

/**
 * Fragment for browsing the profile of the current
 * {@link com.jalmevio.songfanatik.etc.SfSession SfSession}'s user.
 */
public class ProfileMeFragment extends ProfileFragment {

    private TextView mUpgradeButton;

    public ProfileMeFragment() {
        // Requested in the constructor so the fragment takes part in the options menu, where
        // onCreateOptionsMenu adds the edit item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        setMenuVisibility(true);

        // Setup the upgrade button
        mUpgradeButton = (TextView)layout.findViewById(R.id.actionButton);
        mUpgradeButton.setOnClickListener(this);
        ViewGroup.LayoutParams lp = mUpgradeButton.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mUpgradeButton.setLayoutParams(lp);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Paired with the unregister in onDestroyView, so broadcasts trigger a refresh only while
        // this view exists.
        lbm.registerReceiver(mRefreshCommandReceiver,
                             new IntentFilter(REFRESH_PROFILE_AT_ACTION));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        SfSession session = SfSession.getSession();
        // Label and visibility are set on every start so they follow the current account type.
        // With an invalid session the button is left as it was.
        if (session.isValid()) {
            AccountType account = session.getInfo().getAccountType();
            if (account == AccountType.REGULAR) {
                mUpgradeButton.setText(R.string.label_btn_upgrade_user);
                mUpgradeButton.setVisibility(View.VISIBLE);
            } else if (account == AccountType.ARTIST) {
                mUpgradeButton.setText(R.string.label_btn_upgrade_artist);
                mUpgradeButton.setVisibility(View.VISIBLE);
            } else {
                mUpgradeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        setMenuVisibility(false);
        // Dropping the reference lets the destroyed view be collected; onCreateView sets it again
        // for the next view.
        mUpgradeButton = null;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mRefreshCommandReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        // Editing needs a valid session, otherwise sign-in opens instead; either way the item is
        // reported as consumed.
        if (itemId == R.id.action_edit) {
            if (SfSession.getSession().isValid()) {
                Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
            }
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        if (view == mUpgradeButton) {
            SfSession session = SfSession.getSession();
            if (session.isValid()) {
                AccountType account = session.getInfo().getAccountType();
                // Regular accounts confirm in a dialog first. Any other valid account goes
                // straight to the store, started through Utils.startActivityFromOrigin with the
                // tapped view.
                if (account == AccountType.REGULAR) {
                    DialogFragment dialog = new ConfirmationFragment();
                    dialog.show(getChildFragmentManager(), "Dialog");
                } else {
                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    Utils.startActivityFromOrigin(getActivity(), intent, view);
                }
            } else {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Must equal the action ProfileEditActivity broadcasts after a successful response.
     */
    private static final String REFRESH_PROFILE_AT_ACTION = "com.jalmevio.songfanatik.RefreshProfile";
    private BroadcastReceiver mRefreshCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProfile();
        }
    };

    /**
     * Public and static so the framework can recreate the dialog by itself after a configuration
     * change. OK opens YoutubeChannelActivity; Cancel has no listener and only dismisses the
     * dialog.
     */
    public static class ConfirmationFragment extends DialogFragment
            implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_for_artists);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNeutralButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(getActivity(), YoutubeChannelActivity.class);
            startActivity(intent);
        }

    }

}
