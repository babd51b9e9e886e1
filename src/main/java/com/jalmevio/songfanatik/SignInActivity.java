package com.jalmevio.songfanatik;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.login.AccountSelectActivity;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiException;
import com.jalmevio.songfanatik.net.NetworkThread;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with a Google account: the account is picked, its token is sent to the server,
 * and the answer becomes the session. Finishes with RESULT_OK once signed in; on an error the
 * message is shown and the button tries again.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {

	private static final int RC_SELECT_ACCOUNT = 1;
	private static final int RC_GRANT_ACCESS = 2;

	private View mSignInButton;
	private View mProgress;
	private TextView mMessageLabel;

	private SignInThread mSignInThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		mSignInButton = findViewById(R.id.googleSignInButton);
		mSignInButton.setOnClickListener(this);
		mProgress = findViewById(android.R.id.progress);
		mMessageLabel = (TextView) findViewById(android.R.id.message);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (mSignInThread != null) {

			mSignInThread.cancel();
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		// Both pickers answer with the account name under KEY_ACCOUNT_NAME.
		if (!Utils.isAmazon) {

			intent = AccountPicker.newChooseAccountIntent(
					null, null, new String[]{"com.google"}, false, null, null, null, null);

		} else {

			intent = new Intent(this, AccountSelectActivity.class);
		}
		startActivityForResult(intent, RC_SELECT_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers leave the button for another try.
		if (resultCode == RESULT_OK && requestCode == RC_SELECT_ACCOUNT) {

			SfApplication.writeGoogleAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			signIn();

		} else if (resultCode == RESULT_OK && requestCode == RC_GRANT_ACCESS) {

			signIn();
		}
	}

	private void signIn() {

		mSignInButton.setEnabled(false);
		mProgress.setVisibility(View.VISIBLE);
		mMessageLabel.setText(R.string.msg_signing_in);

		mSignInThread = new SignInThread();
		mSignInThread.start();
	}

	/**
	 * Steps: Google token, server sign-in, then push registration. A failed push registration
	 * doesn't undo the sign-in.
	 */
	private class SignInThread extends NetworkThread {

		public SignInThread() {

			super(SignInActivity.this);
		}

		@Override
		public void run() {

			SfSession session;
			try {

				setTag("Sign In Thread");

				String token;
				if (!Utils.isAmazon) {

					token = getOauthToken("profile", "https://www.googleapis.com/auth/youtube");

				} else {

					token = getAccessToken(SignInActivity.this, SfApplication.readGoogleAccountName());
				}

				if (isCancelled())
					return;

				FormEncodingBuilder form = new FormEncodingBuilder();
				form.add("token", token);

				JSONObject json = performRequest(new URL("https://api.app.example/apiv1.4/user/sign_in"), form.build());
				if (json.getInt("success") != 1)
					throw new ApiException(json);

				JSONObject data = json.getJSONObject("data");
				session = new SfSession(data);
				// The info is set before the session is published, so a valid session always has it.
				session.setInfo(new User(data.getJSONObject("user")));
				SfSession.setSession(session);

				// GcmIntentService reads this to tell whether a push message is for this user.
				SfApplication.getRecords(SignInActivity.this).edit()
						.putString(SfApplication.PROPERTY_LAST_USER, session.userID).apply();

			} catch (UserRecoverableAuthException e) {

				// The user grants access first; RC_GRANT_ACCESS starts again.
				startActivityForResult(e.getIntent(), RC_GRANT_ACCESS);
				return;

			} catch (GoogleAuthException e) {

				fail(e);
				return;

			} catch (IOException e) {

				fail(e);
				return;

			} catch (JSONException e) {

				fail(e);
				return;
			}

			try {

				setTag("Sign In Thread Registration");
				registerPush(session);

			} catch (IOException e) {

				Log.e(App.TAG_GCM, "Registration Error", e);

			} catch (JSONException e) {

				Log.e(App.TAG_GCM, "Registration Error", e);
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					setResult(RESULT_OK);
					finish();
				}
			});
		}

		/**
		 * GCM's id is kept and sent to the server with device 1. On Amazon devices ADM answers
		 * AdmIntentService.onRegistered, which keeps and sends its id.
		 */
		private void registerPush(SfSession session) throws IOException, JSONException {

			if (Utils.isAmazon) {

				new ADM(SignInActivity.this).startRegister();
				return;
			}

			String registrationId = SfApplication.readRegistrationID();
			if (registrationId.isEmpty()) {

				registrationId = GoogleCloudMessaging.getInstance(SignInActivity.this).register(App.PROJECT_NUMBER);
				SfApplication.writeRegistrationID(registrationId);
			}

			FormEncodingBuilder form = new FormEncodingBuilder();
			form.add("user_id", session.userID);
			form.add("access_token", session.accessToken);
			form.add("ids", registrationId);
			form.add("action", "add");
			form.add("device", "1");

			JSONObject json = performRequest(new URL("https://api.app.example/apiv1.4/user/reg_id"), form.build());
			if (json.getInt("success") != 1)
				throw new ApiException(json);
		}

		private void fail(final Exception e) {

			Log.e(App.TAG_HTTP, "Sign In Error", e);
			if (isCancelled())
				return;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mProgress.setVisibility(View.GONE);
					mMessageLabel.setText(Utils.getMessage(e, getResources()));
					mSignInButton.setEnabled(true);
				}
			});
		}
	}
}
