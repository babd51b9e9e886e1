/*
 * Lets the user pick a Google account, loads that account's YouTube channel on a background
 * thread, checks the channel with the app's server, and shows whether it can be added. onCreate
 * taps the sign-in button itself. With a remembered account name the fetch starts at once;
 * otherwise a picker runs first (AccountSelectActivity when Utils.isAmazon is set), and
 * onActivityResult starts the fetch. GetChannelThread reports progress through message and ends in
 * success or fail, and both post their work to the UI thread. The add button hands the channel's
 * ids and title to YoutubeUploadsActivity.
 */
package com.jalmevio.songfanatik;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.login.AccountSelectActivity;
import com.jalmevio.songfanatik.login.AmazonAccount;
import com.jalmevio.songfanatik.login.AmazonAccountDataSource;
import com.jalmevio.songfanatik.net.ApiException;
import com.jalmevio.songfanatik.net.NetworkThread;
import com.jalmevio.songfanatik.net.YoutubeStrings;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeChannelActivity
extends Activity
implements View.OnClickListener
{
	/**
	 * Request codes that route onActivityResult: one for choosing an account, one for granting
	 * OAuth access after a UserRecoverableAuthException.
	 */
	private static final int RC_SELECT_ACCOUNT = 90;
	private static final int RC_GRANT_ACCESS = 154;
	/**
	 * mInitialAccountName is the account name stored when the screen opened; mSelectedAccountName
	 * falls back to it whenever a picker or grant is cancelled.
	 */
	private String mInitialAccountName = null, mSelectedAccountName = null;
	private NetworkImageView mAvatarView;
	private TextView mTitleLabel, mUploadsLabel, mSlotsLabel, mAddButton, mMessageSpecial, mNetworkLabel;
	private ViewGroup mMessageBox;
	/**
	 * Progress overlay that message creates on its first call, so it stays null until then;
	 * onActivityResult checks for that.
	 */
	private View mNetworkLayer;
	/**
	 * Set by success from the channel response; the add button and the report email both read
	 * them.
	 */
	private String mChannelID, mGoogleID, mChannelTitle, mUploadsID;
	
	/**
	 * Holds only the latest fetch, so onDestroy can cancel it and the thread's isCancelled checks
	 * make it stop quietly.
	 */
	private GetChannelThread mChannelThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yt_channel);
		View signInButton = findViewById(R.id.googleSignInButton);
		signInButton.setOnClickListener(this);
		mAvatarView = (NetworkImageView) findViewById(R.id.avatar);
		mTitleLabel = (TextView) findViewById(R.id.tTitle);
		mUploadsLabel = (TextView) findViewById(R.id.tUploads);
		mSlotsLabel = (TextView) findViewById(R.id.tSlots);
		mAddButton = (TextView) findViewById(R.id.addButton);
		mAddButton.setOnClickListener(this);
		mMessageBox = (ViewGroup) findViewById(R.id.messageContainer);

		final String text = getString(R.string.msg_add_special);
		final String email = getString(R.string.pref_desc_email);
		SpannableString ss = new SpannableString(text);
		// Only the email address inside the message is made clickable. Its range comes from
		// indexOf, so the message string must contain the address string.
		ss.setSpan(new ClickableSpan () {
			@Override public void onClick(View widget) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", email, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject));
				// Fills the report with the Google id, channel id and title that success stored.
				// The link only shows once success has marked the channel as taken.
				emailIntent.putExtra(Intent.EXTRA_TEXT, getString(
					R.string.report_text, mGoogleID, mChannelID, mChannelTitle
				));
				startActivity(emailIntent);
			}
		}, text.indexOf(email), text.indexOf(email)+email.length(), 0);
		mMessageSpecial = (TextView) findViewById(R.id.messageSpecial);
		// ClickableSpan only gets taps when the TextView uses LinkMovementMethod.
		mMessageSpecial.setMovementMethod(LinkMovementMethod.getInstance());
		mMessageSpecial.setText(ss);

		resetChannelInfo();
		mInitialAccountName = SfApplication.readGoogleAccountName();
		mSelectedAccountName = mInitialAccountName;

		// Reuses onClick: it opens the account picker when no name is stored, and otherwise starts
		// the fetch right away.
		signInButton.performClick();		
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		if(mChannelThread != null)
		{
			mChannelThread.cancel();
			mChannelThread = null;
		}
	}

	/**
	 * Returns every label to its not-found state and disables the add button before each fetch, so
	 * nothing from an earlier account remains. setError("") shows the error icon with no text and
	 * setError(null) clears it. The slot label starts at 0 of 50.
	 */
	private void resetChannelInfo()
	{
		mAvatarView.setImageDrawable(null);
		mTitleLabel.setText(R.string.label_def_channel);
		mTitleLabel.setError("");
		mUploadsLabel.setText(getString(R.string.label_uploads, "0"));
		mUploadsLabel.setError("");
		mSlotsLabel.setText(getString(R.string.format_slots, 0, 50));
		mSlotsLabel.setError(null);
		mAddButton.setText(R.string.label_btn_add_not_found);
		mAddButton.setEnabled(false);
		mMessageBox.removeAllViews();
		mMessageSpecial.setVisibility(View.GONE);
	}

	@Override public void onClick(View v)
	{
		if(v.getId() == R.id.googleSignInButton)
		{
			if(mSelectedAccountName == null)
			{
				Intent intent;
				if(!Utils.isAmazon)
				{
					intent = AccountPicker.newChooseAccountIntent(
						null, null, new String[]{"com.google"}, false, null, null, null, null
					);
					startActivityForResult(intent, RC_SELECT_ACCOUNT);
				}
				else
				{
					// Amazon Login
					intent = new Intent(this, AccountSelectActivity.class);
					startActivityForResult(intent, RC_SELECT_ACCOUNT);
				}
			}
			else
			{
				resetChannelInfo();

				mChannelThread = new GetChannelThread();
				mChannelThread.start();
			}
		}
		else if(v == mAddButton)
		{
			Intent intent = new Intent(this, YoutubeUploadsActivity.class);
			intent.putExtra("com.jalmevio.songfanatik.GoogleId", mGoogleID);
			intent.putExtra("com.jalmevio.songfanatik.ChannelId", mChannelID);
			intent.putExtra("com.jalmevio.songfanatik.ChannelTitle", mChannelTitle);
			intent.putExtra("com.jalmevio.songfanatik.UploadsId", mUploadsID);
			Utils.startActivityFromOrigin(this, intent, v);
			// Finishing means Back from the uploads screen skips this one.
			finish();
		}
	}

	/**
	 * A chosen account is saved and fetched. After a successful grant the fetch restarts, since
	 * the token request can now succeed. A cancelled grant restores the earlier account and hides
	 * the overlay that the thread left showing.
	 */
	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if(requestCode == RC_SELECT_ACCOUNT)
		{
			if(resultCode == RESULT_OK)
			{
				mSelectedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// Stored so the next visit skips the picker.
				SfApplication.writeGoogleAccountName(mSelectedAccountName);

				resetChannelInfo();

				mChannelThread = new GetChannelThread();
				mChannelThread.start();
			}
			else
			{
				//everything cancelled!
				mSelectedAccountName = mInitialAccountName;
			}
		}
		else if(requestCode == RC_GRANT_ACCESS)
		{
			if(resultCode == RESULT_OK)
			{
				resetChannelInfo();

				mChannelThread = new GetChannelThread();
				mChannelThread.start();
			}
			else
			{
				mSelectedAccountName = mInitialAccountName;
				SfApplication.writeGoogleAccountName(mSelectedAccountName);

				if(mNetworkLayer != null)
					mNetworkLayer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs in two phases. Google requests come first, with progress reported at 0, 25 and 50
	 * percent. Any failure in that phase shows msg_retrieve_failed. Server verification comes
	 * second, and its failures show msg_verify_failed.
	 */
	private class GetChannelThread extends NetworkThread
	{
		public GetChannelThread()
		{
			super(YoutubeChannelActivity.this);
		}

		@Override public void run()
		{
			android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_BACKGROUND
			);

			JSONObject me, channel;

			try
			{
				message(getString(R.string.msg_retrieving_channel, ""));

				setTag("Get Channel Thread");

				// This token goes out as the Bearer header on both Google requests below.
				String token = getOauthToken("profile", "https://www.googleapis.com/auth/youtube");

				// 60*60*24*28 = 2,419,200 seconds, so cached responses up to 28 days old are
				// accepted.
				Headers headers = new Headers.Builder()
					.add("Cache-Control", "max-stale=" + 60*60*24*28)
					.add("Authorization", "Bearer " + token)
					.build();

				if(isCancelled())
					return;
				message(getString(R.string.msg_retrieving_channel, "25%"));

				// Test if Youtube account available
				setTag("Get Channel Thread Step 2");

				// Only the account id is requested here; success later reads it into mGoogleID.
				me = performRequest(
					new URL("https://www.googleapis.com/plus/v1/people/me?fields=id"),
					null, headers
				);

				if (isCancelled())
					return;
				message(getString(R.string.msg_retrieving_channel, "50%"));

				// Grab Channel Info
				setTag("Get Channel Thread Step 3");

				String channelListUrl = YoutubeStrings.channelListUrl(12, "");
				channel = performRequest(new URL(channelListUrl), null, headers);

			}
			catch (final UserRecoverableAuthException e)
			{
				// Startup Account Selection to get View Access
				startActivityForResult(e.getIntent(), RC_GRANT_ACCESS);

				// The overlay stays up here; the RC_GRANT_ACCESS result either restarts the thread
				// or hides it.
				return;
			}
			catch (GoogleAuthException e)
			{
				// A cancelled thread exits without a toast, because the screen may already be
				// gone.
				if(isCancelled()) return;
				fail(e, R.string.msg_retrieve_failed);
				return;
			}
			catch (IOException e)
			{
				if (isCancelled())
					return;
				fail(e, R.string.msg_retrieve_failed);

				return;
			}
			catch (JSONException e)
			{
				if (isCancelled())
					return;
				fail(e, R.string.msg_retrieve_failed);

				return;
			}

			// Stays null when the channel list has no items; success then only logs and reads no
			// sfData.
			JSONObject sfData = null;
			try
			{
				if (isCancelled())
					return;
				message(getString(R.string.msg_verifying_channel));

				// Ask for number of slots/videos
				setTag("Get Channel Thread Step 4");

				JSONArray items = channel.getJSONArray("items");

				if (items.length() > 0)
				{
					// The first channel's id is verified with the server along with the session's
					// user id and access token.
					String channelID = items.optJSONObject(0).getString("id");

					FormEncodingBuilder form = new FormEncodingBuilder();
					form.add("channel_id", channelID);
					form.add("user_id", SfSession.getSession().userID);
					form.add("access_token", SfSession.getSession().accessToken);

					JSONObject json = performRequest(
							new URL("https://api.app.example/apiv1.4/user/verify_channel_id"),
							form.build());

					// A success value of 1 yields the data object; any other value is raised as an
					// ApiException built from the reply.
					if (json.getInt("success") == 1)
					{
						sfData = json.getJSONObject("data");
					}
					else
					{
						throw new ApiException(json);
					}
				}

				if (isCancelled())
					return;

				success(me, channel, sfData);

			} catch (IOException e)
			{
				if (isCancelled())
					return;
				fail(e, R.string.msg_verify_failed);

				return;
			}
			catch (JSONException e)
			{
				if (isCancelled())
					return;
				fail(e, R.string.msg_verify_failed);
				return;
			}
		}
	}

	/**
	 * Runs on the UI thread. The first call inflates the overlay and adds it over the whole
	 * content; later calls just show it again and swap the text.
	 */
	private void message(final String msg)
	{
		runOnUiThread(new Runnable()
		{
			@SuppressLint("InflateParams")
			@Override public void run()
			{
				if(mNetworkLayer == null)
				{
					mNetworkLayer = getLayoutInflater().inflate(R.layout.net_indicator_w_text, null);
					mNetworkLabel = (TextView) mNetworkLayer.findViewById(android.R.id.message);
					addContentView(
						mNetworkLayer,
						new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
						)
					);
				}

				mNetworkLayer.setVisibility(View.VISIBLE);
				mNetworkLabel.setText(msg);
			}
		});
	}

	/**
	 * Checks run in a fixed order: linked, public, available, has videos, free slots. Each failed
	 * check flags its label and most add a hint message. The first failure fixes the button text,
	 * because addBtnErrorFound blocks later ones, and any failure disables the button. For
	 * example, an unlinked channel with 0 videos gets label_btn_add_not_found, two hints and a
	 * disabled button.
	 */
	private void success(final JSONObject me, final JSONObject channel, final JSONObject sfData)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				mNetworkLayer.setVisibility(View.GONE);

				JSONArray items = channel.optJSONArray("items");
				if (items == null || items.length() == 0)
				{
					Log.i("SfHttpTracer", "No channels found");
				}
				else
				{
					// This local shadows the channel parameter; from here on it means the first
					// item.
					JSONObject channel = items.optJSONObject(0);

					JSONObject snippet = channel.optJSONObject("snippet");
					JSONObject stats = channel.optJSONObject("statistics");
					JSONObject status = channel.optJSONObject("status");

					JSONObject thumbnails = snippet.optJSONObject("thumbnails");
					JSONObject thumbDef = thumbnails.optJSONObject("default");
					String thumbUrl = thumbDef.optString("url");
					SfApplication.setImageUrl(mAvatarView, thumbUrl);

					int addBtnStringRes = R.string.label_btn_add_success;
					boolean addBtnErrorFound = false;

					boolean isLinked = status.optBoolean("isLinked");
					// The public and availability checks below are skipped for an unlinked
					// channel.
					if(!isLinked)
					{
						mTitleLabel.setText(R.string.label_def_channel);
						mTitleLabel.setError("");
						if (!addBtnErrorFound)
						{
							addBtnStringRes = R.string.label_btn_add_not_found;
							addBtnErrorFound = true;
						}
						TextView msg = new TextView(YoutubeChannelActivity.this);
						msg.setText(R.string.msg_add_create_channel);
						mMessageBox.addView(msg);
					}
					else
					{
						mTitleLabel.setError(null);
					}

					mChannelID = channel.optString("id");
					mChannelTitle = snippet.optString("title");
					// Recycle me information
					mGoogleID = me.optString("id");
					
					if(Utils.isAmazon)
					{
						// Update Amazon Account
						AmazonAccountDataSource dataSource = new AmazonAccountDataSource(YoutubeChannelActivity.this);
						AmazonAccount account = dataSource.getAccount(mGoogleID);
						
						account.setChannelName(mChannelTitle);
						dataSource.updateAccount(account);						
						
						dataSource.close();
					}
					
					
					// mChannelTitle may be empty in Youtube DB
					if (mChannelTitle.isEmpty())
					{
						if(isLinked)
							Log.wtf("SfUiTracer", "Empty channel title possible?");

						mChannelTitle = getString(R.string.label_def_channel);
					}

					mTitleLabel.setText(mChannelTitle);

					if(isLinked)
					{
						String privacy = status.optString("privacyStatus");
						boolean isPublic = privacy.equals("public");
						int channelStatus = sfData.optInt("status");
						// A server status of -1 counts as unavailable, and it shows the email link
						// instead of a hint message.
						boolean available = (channelStatus != -1);

						if(!isPublic)
						{
							mTitleLabel.setError("");
							if (!addBtnErrorFound)
							{
								addBtnStringRes = R.string.label_btn_add_not_found;
								addBtnErrorFound = true;
							}
							TextView msg = new TextView(YoutubeChannelActivity.this);
							msg.setText(R.string.msg_add_make_public);
							mMessageBox.addView(msg);
						}
						else if(!available)
						{
							mTitleLabel.setError("");
							if (!addBtnErrorFound)
							{
								addBtnStringRes = R.string.label_btn_add_taken;
								addBtnErrorFound = true;
							}
							mMessageSpecial.setVisibility(View.VISIBLE);
						}
						else
						{
							mTitleLabel.setError(null);
						}
					}

					// A missing videoCount reads as 0, which counts as having no uploads.
					long uploadCount = stats.optLong("videoCount");
					mUploadsLabel.setText(getString(R.string.label_uploads, uploadCount));
					if (uploadCount == 0)
					{
						mUploadsLabel.setError("");
						if (!addBtnErrorFound)
						{
							addBtnStringRes = R.string.label_btn_add_no_videos;
							addBtnErrorFound = true;
						}
						TextView msg = new TextView(YoutubeChannelActivity.this);
						msg.setText(R.string.msg_add_add_videos);
						mMessageBox.addView(msg);
					}
					else
					{
						mUploadsLabel.setError(null);
					}

					int usedSlots = sfData.optInt("no_of_videos");
					int totalSlots = sfData.optInt("no_of_slots");
					mSlotsLabel.setText(getString(R.string.format_slots, usedSlots, totalSlots));
					// For example, 50 used of 50 slots fails; 49 of 50 passes.
					if (usedSlots >= totalSlots)
					{
						mSlotsLabel.setError("");
						if (!addBtnErrorFound)
						{
							addBtnStringRes = R.string.label_btn_add_no_slots;
							addBtnErrorFound = true;
						}
						TextView msg = new TextView(YoutubeChannelActivity.this);
						msg.setText(R.string.msg_add_buy_slots);
						mMessageBox.addView(msg);
					}
					else
					{
						mSlotsLabel.setError(null);
					}

					// Save uploads playlist id
					JSONObject contentDetails = channel.optJSONObject("contentDetails");
					JSONObject playlists = contentDetails.optJSONObject("relatedPlaylists");
					mUploadsID = playlists.optString("uploads");

					mAddButton.setText(addBtnStringRes);
					mAddButton.setEnabled(!addBtnErrorFound);
				}
			}
		});
	}

	/**
	 * Logs the error, then hides the overlay and shows a toast on the UI thread.
	 */
	private void fail(final Exception e, final int errorRes)
	{
		Log.e("SfHttpTracer", "Get Channel Error", e);
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				mNetworkLayer.setVisibility(View.GONE);
				Toast.makeText(
					YoutubeChannelActivity.this,
					errorRes, Toast.LENGTH_LONG
				).show();
			}
		});
	}
}
