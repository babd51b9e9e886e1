/*
 * Shows a paged grid of users loaded from an API URL supplied in the fragment's arguments, with
 * each JSON entry turned into a User by a shared parser. Every new request adds the signed-in
 * user's ID as login_id when the session is valid and records which user the load was made for.
 * onResume compares that record with the current session and forces a reload when the signed-in
 * user has changed. Each tile has a follow toggle that flips at once and calls follow() or
 * unfollow(), or opens sign-in when there is no valid session. Tapping a tile opens that user's
 * profile.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePaginationUserFragment extends BasePaginationGridFragment<User> {
    /**
     * Holds no state, so one static instance serves every request and builds one User per JSON
     * object.
     */
    private static final ApiPaginationThread.JsonParser<User> PARSER = new ApiPaginationThread.JsonParser<User>() {
        @Override
        public User parseJson(JSONObject json) throws JSONException {
            return new User(json);
        }
    };

    public BasePaginationUserFragment() {
        this(R.layout.records_page_grid);
    }

    protected BasePaginationUserFragment(int layoutRes) {
        super(layoutRes);
    }

    @Override
    protected ArrayAdapter<User> onCreateDataAdapter(Activity activity, List<User> data) {
        return new UserAdapter(activity, data);
    }

    @Override
    protected BasePaginationThread<User> onNewRequest() {
        // The fragment must be created with arguments that hold this URL; getArguments() returns
        // null when none were set.
        String url = getArguments().getString("com.jalmevio.songfanatik.Url");
        return new ApiPaginationThread<>(url, "users", PARSER);
    }

    @Override
    protected void onNewRequestParams(Map<String, Object> params) {
        super.onNewRequestParams(params);
        final SfSession session = SfSession.getSession();
        if (session.isValid()) params.put("login_id", session.userID);
        // This is stored even when the session is not valid, so a signed-out load still records
        // the current ID for onResume to compare.
        mLastUserID = session.userID;
    }

    // User the current data was loaded for; a different one on resume forces a reload.
    private String mLastUserID = SfSession.getSession().userID;

    @Override
    protected int onCalculateNumColumns(int width) {
        int numColumns = 1;
        if (SfSettings.calculateColumns(getActivity())) {
            int idealWidth = getResources().getDimensionPixelSize(R.dimen.user_tile_width);
            // For example, with a 360 px tile, a 1080 px width gives 3 columns and a 500 px width
            // rounds 1.39 down to 1; max keeps a width under half a tile from rounding to 0.
            numColumns = Math.max(1, Math.round((float) width / idealWidth));
        }
        return numColumns;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = (User) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("com.jalmevio.songfanatik.User", user);
        Utils.startActivityFromOrigin(getActivity(), intent, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SfSession session = SfSession.getSession();
        // mLastUserID starts as the session user at construction and is updated on every request,
        // so only a sign-in, sign-out or account switch since the last load triggers this.
        if (!session.userID.equals(mLastUserID)) forceReload();
    }

    protected static class UserAdapter extends ArrayAdapter<User> implements View.OnClickListener {
        public UserAdapter(Context context, List<User> data) {
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.item_user2, parent, false);
                // The listener is attached only when a view is inflated; recycled views keep it,
                // and the tag set below tells onClick which user was tapped.
                view.findViewById(R.id.followButton).setOnClickListener(this);
            }
            User user = getItem(position);
            NetworkImageView avatarView = (NetworkImageView) view.findViewById(R.id.avatar);
            avatarView.setBackgroundColor(user.getAccountColor());
            SfApplication.setImageUrl(avatarView, user.getAvatarUrl());
            ((TextView) view.findViewById(R.id.tName)).setText((user.getFirstName() + ' ' + user.getLastName()).trim());
            ((TextView) view.findViewById(R.id.tUsername)).setText('@' + user.getUserName());
            CheckedTextView followButton = (CheckedTextView) view.findViewById(R.id.followButton);
            // Visibility, checked state and text are set on every bind, so a recycled view never
            // shows the previous user's state.
            followButton.setVisibility(View.VISIBLE);
            followButton.setChecked(user.amFollowing());
            followButton.setText(user.amFollowing() ? R.string.label_btn_unfollow : R.string.label_btn_follow);
            // The tag is the adapter's own list element, so any change follow() or unfollow()
            // makes to it is what later binds read.
            followButton.setTag(user);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.followButton) {
                // Without a valid session the button state is left alone and the sign-in screen
                // opens instead.
                if (SfSession.getSession().isValid()) {
                    CheckedTextView followButton = (CheckedTextView) v;
                    User user = (User) followButton.getTag();
                    if (user.amFollowing()) {
                        // The button is flipped before the call to follow() or unfollow(), so the
                        // tile changes right away whatever that call does afterwards.
                        followButton.setChecked(false);
                        followButton.setText(R.string.label_btn_follow);
                        user.unfollow();
                    } else {
                        followButton.setChecked(true);
                        followButton.setText(R.string.label_btn_unfollow);
                        user.follow();
                    }
                } else getContext().startActivity(new Intent(getContext(), SignInActivity.class));
            }
        }
    }
}
