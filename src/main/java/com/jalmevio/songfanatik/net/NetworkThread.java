package com.jalmevio.songfanatik.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.App;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread for blocking API calls through the shared OkHttp client. cancel() marks the thread
 * cancelled and aborts the call in flight; subclasses check isCancelled() between steps.
 */
public class NetworkThread extends Thread {

    /**
     * The scopes asked for when a token is taken from the platform's accounts.
     */
    private static final String SCOPE_ACCESS = "oauth2:profile https://www.googleapis.com/auth/youtube";

    private final Context context;
    private volatile boolean cancelled;
    private volatile String tag;
    private volatile Call call;

    public NetworkThread() {
        this(null);
    }

    public NetworkThread(Context context) {
        this.context = context;
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Tags the requests made from now on, e.g. with the step the thread is at.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    protected JSONObject performRequest(URL url, RequestBody body) throws IOException, JSONException {
        return performRequest(url, body, null);
    }

    /**
     * Sends a GET (null body) or a POST, allowing cached answers up to four weeks stale. Transport
     * errors are tried again up to five attempts in all; an HTTP error status throws
     * HttpResponseException at once.
     */
    protected JSONObject performRequest(URL url, RequestBody body, Headers headers) throws IOException,
            JSONException {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            builder.headers(headers);
        }
        builder.header("Cache-Control", "max-stale=" + SfApplication.MAX_STALE);
        Request request = (body == null ? builder.get() : builder.post(body)).build();

        int remainAttempts = SfApplication.DEFAULT_NUM_RETRIES;
        while (true) {
            ResponseBody resBody = null;
            try {
                call = SfApplication.newCall(request);
                com.squareup.okhttp.Response response = call.execute();
                resBody = response.body();
                if (!response.isSuccessful()) {
                    throw new HttpResponseException(response.code(), response.message());
                }
                return new JSONObject(resBody.string());

            } catch (HttpResponseException e) {
                throw e;
            } catch (IOException e) {
                Log.e(App.TAG_HTTP, e.toString());
                if (--remainAttempts <= 0 || cancelled) {
                    throw e;
                }
            } finally {
                call = null;
                Util.closeQuietly(resBody);
            }
        }
    }

    /**
     * A Google token with the given scopes for the account the user last picked.
     */
    protected String getOauthToken(String... scopes) throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getToken(context, SfApplication.readGoogleAccountName(),
                "oauth2:" + TextUtils.join(" ", scopes));
    }

    /**
     * Where Play services are missing (Amazon devices), the token comes from the platform's
     * Google account.
     */
    public static String getAccessToken(Context context, String accountName) throws IOException, JSONException {
        try {
            return AccountManager.get(context).blockingGetAuthToken(
                    new Account(accountName, "com.google"), SCOPE_ACCESS, true);

        } catch (OperationCanceledException e) {
            throw new IOException(e);
        } catch (AuthenticatorException e) {
            throw new IOException(e);
        }
    }
}
