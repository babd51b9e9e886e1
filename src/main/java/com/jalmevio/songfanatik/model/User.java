/*
 * Represents a user profile parsed from server JSON, built from a channel ID and name, or restored
 * from a Parcel. It also sends follow and unfollow requests for that user. follow and unfollow
 * flip the following flag at once and queue a request with this object as listener. onResponse
 * then replaces the flag with the server's value, while onErrorResponse rolls it back to the saved
 * value. Only the signed-in user's own object may change its names or account type, and equality
 * uses the user ID alone.
 */
package com.jalmevio.songfanatik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;
import com.jalmevio.songfanatik.net.FuseBoxx;

import java.util.Map;

import org.json.JSONObject;

public class User implements Parcelable, ApiJsonObjectRequest.Listener {
    private final String userID;
    private final String userName;
    private String firstName;
    private String lastName;
    private AccountType accountType;
    private String avatarUrl;
    private boolean following;

    private boolean followingTmp;
    private ApiJsonObjectRequest request;

    /**
     * accountType is null here, so getAccountColor cannot be called on a user built this way.
     */
    User(String userID, String userName) {
        this.userID = userID;
        this.userName = userName;
        this.accountType = null;
    }

    public User(JSONObject user) {
        userID = user.optString("user_id");
        userName = user.optString("username");
        accountType = AccountType.getAccount(user.optInt("account_type"));
        firstName = user.optString("firstname");
        lastName = user.optString("lastname");
        avatarUrl = user.optString("avatar_url");
        following = user.optInt("is_following") == 1;
        followingTmp = following;
    }

    /**
     * Takes the ID from the caller rather than the JSON, and always starts as not followed.
     */
    public User(String userID, JSONObject user) {
        this.userID = userID;
        userName = user.optString("username");
        accountType = AccountType.getAccount(user.optInt("account_type"));
        firstName = user.optString("firstname");
        lastName = user.optString("lastname");
        avatarUrl = user.optString("avatar_url");
        following = false;
        followingTmp = following;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public int getAccountColor() {
        return accountType.getAccountColor();
    }

    public boolean amFollowing() {
        return following;
    }

    public void setFirstName(String firstName) {
        // Throws unless this user equals the session's user, which is compared by user ID.
        if (!this.equals(SfSession.getSession().getInfo())) throw new UnsupportedOperationException();
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        if (!this.equals(SfSession.getSession().getInfo())) throw new UnsupportedOperationException();
        this.lastName = lastName;
    }

    public void setAccountType(AccountType accountType) {
        if (!this.equals(SfSession.getSession().getInfo())) throw new UnsupportedOperationException();
        this.accountType = accountType;
    }

    /**
     * followingTmp holds the value that onErrorResponse and ensureFields roll back to.
     */
    private void saveFields() {
        followingTmp = following;
    }

    private void restoreFields() {
        following = followingTmp;
    }

    /**
     * If an earlier request is still awaiting its response, cancels it and reverts following to
     * the value saved before that request. It then saves the current value as the new rollback
     * point, so calling follow and then unfollow quickly leaves only the second request live.
     */
    private void ensureFields() {
        if (request != null && !request.hasHadResponseDelivered()) {
            request.cancel();
            restoreFields();
        }
        saveFields();
    }

    public void follow() {
        ensureFields();
        // When already following, nothing is sent, though ensureFields has still refreshed the
        // rollback point.
        if (following) return;
        // The flag flips before the server answers, and onErrorResponse undoes it if the request
        // fails.
        following = true;
        Map<String, String> params = new ArrayMap<String, String>(3);
        params.put("user_id", SfSession.getSession().userID);
        params.put("follower_id", this.userID);
        params.put("access_token", SfSession.getSession().accessToken);
        // The session's own ID goes in user_id and this user's ID goes in follower_id.
        request = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/user/follow_user", params);
        request.setListener(this);
        SfApplication.queue(request);
    }

    public void unfollow() {
        ensureFields();
        if (!following) return;
        following = false;
        Map<String, String> params = new ArrayMap<String, String>(3);
        params.put("user_id", SfSession.getSession().userID);
        params.put("follower_id", this.userID);
        params.put("access_token", SfSession.getSession().accessToken);
        request = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/user/unfollow_user", params);
        request.setListener(this);
        SfApplication.queue(request);
    }

    /**
     * Overwrites the flag with the server's value; a missing is_following key reads as 0, meaning
     * not following.
     */
    @Override public void onResponse(ApiJsonObjectRequest caller, JSONObject response) {
        following = response.optInt("is_following") == 1;
        FuseBoxx.registerFollowEvent(following);
    }

    @Override public void onErrorResponse(ApiJsonObjectRequest caller, VolleyError error) {
        // Marking the request delivered stops a later ensureFields from cancelling this finished
        // request and restoring a second time.
        caller.markDelivered();
        restoreFields();
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
        @Override public User[] newArray(int size) {
            return new User[size];
        }

        @Override public User createFromParcel(Parcel source) {
            return new User(source);
        }
    };

    /**
     * Reads in writeToParcel's order. following is not parcelled, so a restored user starts as not
     * followed.
     */
    protected User(Parcel source) {
        userID = source.readString();
        userName = source.readString();
        accountType = (AccountType) source.readSerializable();
        avatarUrl = source.readString();
        firstName = source.readString();
        lastName = source.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(userName);
        dest.writeSerializable(accountType);
        dest.writeString(avatarUrl);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    @Override public int hashCode() {
        int result = 1;
        result = 31 * result + userID.hashCode();
        result = 31 * result + userName.hashCode();
        return result;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User other = (User) o;
        if (!userID.equals(other.userID)) return false;
        return true;
    }
}
