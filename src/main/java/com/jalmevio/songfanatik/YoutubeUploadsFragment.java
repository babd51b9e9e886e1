/*
 * Shows a paged grid of a user's uploaded YouTube videos and lets the user pick some to send to
 * the app's backend. The base grid class fetches pages through YoutubeUploadsThread, with the
 * "uploads" parameter taken from the fragment arguments. Tapping a video that is not public and
 * embeddable opens PermissionFragment: a yes sends a Volley PUT to the YouTube Data API, and a no
 * unchecks the row. A long press opens TitleFragment to rename a video in memory. The add menu
 * item copies the checked videos into mSelectedVideos and starts LinkToSfThread, which makes three
 * backend calls in order and reports back on the UI thread; the network overlay covers both kinds
 * of request.
 */
package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.YoutubeVideo;
import com.jalmevio.songfanatik.net.ApiException;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.NetworkThread;
import com.jalmevio.songfanatik.net.YoutubeUploadsThread;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Also the grid's long-click listener, registered in onCreateView, so a long press opens the title
 * dialog instead of toggling the row.
 */
public class YoutubeUploadsFragment extends BasePaginationGridFragment<YoutubeVideo>
  implements AdapterView.OnItemLongClickListener {
  /**
   * Set in onCreateView and cleared in onDestroyView; the dialogs and request callbacks read rows
   * and checked states through it by position.
   */
  private AbsListView mDataView;
  /**
   * Inflated once on the first showNetworkOverlay call, then only shown or hidden; mProgress and
   * mMessageView are its children.
   */
  private View mNetworkOverlay;
  private View mProgress;
  private TextView mMessageView;
  /**
   * Snapshot of the checked videos, taken when add is pressed, then read by LinkToSfThread and set
   * back to null in linkSuccess.
   */
  private List<YoutubeVideo> mSelectedVideos;
  /**
   * Both pending operations are kept so onDetach can cancel them.
   */
  private LinkToSfThread mLinkThread;
  private JsonObjectRequest mYoutubeRequest;
  /**
   * Assigned in onCreateOptionsMenu; showNetworkOverlay and hideNetworkOverlay toggle it, so the
   * menu must exist before either runs.
   */
  private MenuItem mAddButton;
  
  public YoutubeUploadsFragment() {
    super(R.layout.records_page_uploads);
    // Without this, onCreateOptionsMenu is never called and mAddButton stays null.
    setHasOptionsMenu(true);
  }
  
  @Override
  protected ArrayAdapter<YoutubeVideo> onCreateDataAdapter(Activity activity, List<YoutubeVideo> data) {
    return new YoutubeUploadsAdapter(activity, data);
  }
  
  @Override
  protected BasePaginationThread<YoutubeVideo> onNewRequest() {
    return new YoutubeUploadsThread(getActivity());
  }
  
  @Override
  protected void onNewRequestParams(Map<String,Object> params) {
    super.onNewRequestParams(params);
    // The upload list id comes from the fragment arguments and reaches YoutubeUploadsThread as the
    // "uploads" request parameter.
    String uploads = getArguments().getString("com.jalmevio.songfanatik.UploadsId");
    params.put("uploads", uploads);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    mDataView = (AbsListView) root.findViewById(android.R.id.list);
    // Each click toggles the row's checked state before onItemClick runs; rows the adapter reports
    // as disabled cannot be toggled.
    mDataView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    mDataView.setOnItemLongClickListener(this);
    return root;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mDataView = null;
  }
  
  @Override
  protected int onCalculateNumColumns(int width) {
    int numColumns = 1;
    if (SfSettings.calculateColumns(getActivity())) {
      final int idealWidth = getResources().getDimensionPixelSize(R.dimen.yt_thumbnail_width);
      // Example: width 1000 px and an ideal width of 320 px give round(3.125) = 3 columns; width
      // 100 px rounds to 0, which max raises to 1.
      numColumns = Math.max(1, Math.round(1f * width / idealWidth));
    }
    
    return numColumns;
  }
  
  private void showNetworkOverlay() {
    if (mNetworkOverlay == null) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      // The root is passed only for layout params; the overlay is added to the root below, so
      // getView() must be a ViewGroup.
      mNetworkOverlay = inflater.inflate(R.layout.net_indicator_w_text, (ViewGroup)getView(), false);
      mProgress = mNetworkOverlay.findViewById(android.R.id.progress);
      mMessageView = (TextView)mNetworkOverlay.findViewById(android.R.id.message);
      
      ((ViewGroup)getView()).addView(mNetworkOverlay);
    }
    
    // Each show resets the overlay to a spinner alone, hiding any message left over from an
    // earlier link run.
    mNetworkOverlay.setVisibility(View.VISIBLE);
    mProgress.setVisibility(View.VISIBLE);
    mMessageView.setVisibility(View.GONE);
    
    // Hiding add while a request runs stops a second link run from starting over the first.
    mAddButton.setVisible(false);
  }
  
  private void hideNetworkOverlay() {
    mNetworkOverlay.setVisibility(View.GONE);
    mAddButton.setVisible(true);
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    
    // The thread's callbacks call getActivity(); cancelling lets the thread's isCancelled checks
    // skip those callbacks after detach.
    if (mLinkThread != null) {
      mLinkThread.cancel();
      mLinkThread = null;
    }
    
    if (mYoutubeRequest != null) {
      mYoutubeRequest.cancel();
      mYoutubeRequest = null;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The click has already toggled the check; only a locked video needs the user's permission
    // before it stays selected.
    YoutubeVideo video = (YoutubeVideo)parent.getItemAtPosition(position);
    
    if (!video.isPublicAndEmbeddable()) {
      Bundle args = new Bundle(1);
      // The position travels through the dialog's arguments so its answer can find this row again.
      args.putInt("com.jalmevio.songfanatik.IntExtra", position);
      
      DialogFragment dialog = new PermissionFragment();
      dialog.setArguments(args);
      dialog.show(getChildFragmentManager(), "Dialog");
    }
  }
  
  private void onYoutubeUpdateAccepted(final int position) {
    // Final so the request callbacks can update this same object once the PUT returns.
    final YoutubeVideo lockedVideo = (YoutubeVideo)mDataView.getItemAtPosition(position);
    try {
      // embeddable and privacyStatus are set in the video's status JSON, which is then sent with
      // the video id as the resource body.
      JSONObject status = lockedVideo.getStatus();
      status.put("embeddable", true);
      status.put("privacyStatus", "public");
      JSONObject resource = new JSONObject();
      resource.put("id", lockedVideo.getVideoID());
      resource.put("status", status);
      
      // The listeners are null because deliverResponse and deliverError are overridden below.
      mYoutubeRequest = new JsonObjectRequest
        (JsonObjectRequest.Method.PUT,
         "https://www.googleapis.com/youtube/v3/videos?part=status",
         resource, null, null) {
           
        @Override
        public Map<String,String> getHeaders() throws AuthFailureError {
          // Volley calls getHeaders on its network thread, so the blocking token fetch and the
          // back-off sleep do not stall the UI.
          String accountName = SfApplication.readGoogleAccountName();
          
          // Each IOException uses one try: the first four sleep a back-off and loop, and the fifth
          // throws AuthFailureError.
          int maxTries = 5;
          while (true) {
            try {
              // On Amazon builds the token comes from NetworkThread.getAccessToken; elsewhere
              // GoogleAuthUtil asks for the YouTube OAuth2 scope.
              String token = Utils.isAmazon
                ? NetworkThread.getAccessToken(getActivity(), accountName)
                : GoogleAuthUtil.getToken(getActivity(), accountName,
                    "oauth2:https://www.googleapis.com/auth/youtube");
              Map<String,String> headers = new ArrayMap<String,String>(1);
              headers.put("Authorization", "Bearer " + token);
              return headers;
            } catch (IOException e) {
              --maxTries;
              if (maxTries <= 0) {
                throw new AuthFailureError("no more retries", e);
              }
              SystemClock.sleep(Utils.generateBackOff());
            } catch (UserRecoverableAuthException e) {
              // The recovery intent is carried inside the error so deliverError can start it.
              throw new AuthFailureError(e.getIntent());
            } catch (GoogleAuthException e) {
              throw new AuthFailureError("unrecoverable auth error", e);
            } catch (JSONException e) {
              // Every other auth failure also becomes an AuthFailureError, so all failures end in
              // deliverError.
              throw new AuthFailureError("unexpected error", e);
            }
          }
        }
        
        @Override
        protected void deliverResponse(JSONObject response) {
          // The status returned by the server replaces the video's status, and the redraw changes
          // the lock icon to match.
          JSONObject status = response.optJSONObject("status");
          lockedVideo.setStatus(status);
          getDataAdapter().notifyDataSetChanged();
          hideNetworkOverlay();
        }
        
        @Override
        public void deliverError(VolleyError error) {
          // The PUT failed, so the locked video must not stay selected.
          mDataView.setItemChecked(position, false); // revert back to unchecked state
          
          hideNetworkOverlay();
          
          String msg = Utils.getMessage(error, getResources());
          Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
          
          if (error instanceof AuthFailureError) {
            Intent intent = ((AuthFailureError)error).getResolutionIntent();
            // When there is a recovery intent, starting it lets the user grant access; the tap
            // must then be repeated.
            if (intent != null) {
              startActivity(intent);
            }
          }
        }
      };
      
      showNetworkOverlay();
      SfApplication.queue(mYoutubeRequest);
    } catch (JSONException e) {
      // The keys are constant and the values are plain strings and booleans, so these puts are not
      // expected to throw.
      throw new AssertionError(e);
    }
  }
  
  private void onYoutubeUpdateRejected(int position) {
    mDataView.setItemChecked(position, false); // user denied the change, revert back to unchecked state
  }
  
  /** Asks the user whether a locked video may be made public and embeddable. */
  public static class PermissionFragment extends DialogFragment
    implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.msg_confirm_add_video);
      builder.setPositiveButton(android.R.string.yes, this);
      builder.setNegativeButton(android.R.string.no, this);
      return builder.create();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The dialog is shown through the parent's child fragment manager, which makes this cast
      // hold.
      YoutubeUploadsFragment fragment = (YoutubeUploadsFragment)getParentFragment();
      // Written by onItemClick under the same key.
      int position = getArguments().getInt("com.jalmevio.songfanatik.IntExtra");
      
      // Any other button, including the cancel routed from onCancel, unchecks the row.
      if (which == Dialog.BUTTON_POSITIVE) {
        fragment.onYoutubeUpdateAccepted(position);
      } else {
        fragment.onYoutubeUpdateRejected(position);
      }
    }
    
    /** Back or a touch outside says no, as the negative button does. */
    @Override
    public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      onClick(dialog, Dialog.BUTTON_NEGATIVE);
    }
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.add_videos, menu);
    
    // Stored so the overlay can hide and show the add action.
    mAddButton = menu.findItem(R.id.action_add);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_add) {
      // This array can still hold positions mapped to false after a row was unchecked, so the loop
      // keeps only true entries.
      SparseBooleanArray checked = mDataView.getCheckedItemPositions();
      mSelectedVideos = new ArrayList<YoutubeVideo>(checked.size());
      
      for (int i = 0; i < checked.size(); ++i) {
        int position = checked.keyAt(i);
        if (checked.get(position)) {
          mSelectedVideos.add((YoutubeVideo)mDataView.getItemAtPosition(position));
        }
      }
      
      // With nothing checked, no thread starts and the overlay is never shown.
      if (mSelectedVideos.isEmpty()) {
        return false;
      }
      
      // ok to start
      showNetworkOverlay();
      // mSelectedVideos is filled before start, so the thread sees the finished list.
      mLinkThread = new LinkToSfThread();
      mLinkThread.start();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  private void linkMessage(final String message) {
    // Called from LinkToSfThread, so the view work is posted to the UI thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
      }
    });
  }
  
  private void linkSuccess() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The rows are unchecked and flagged 1, which makes the adapter draw the pending icon and
        // disable those rows.
        mDataView.clearChoices();
        
        for (YoutubeVideo video : mSelectedVideos) {
          video.setDatabaseFlag(1);
        }
        
        getDataAdapter().notifyDataSetChanged();
        
        mSelectedVideos = null;
        hideNetworkOverlay();
        
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // A local broadcast tells any registered receiver to refresh the profile after videos are
        // added.
        lbm.sendBroadcast(new Intent("com.jalmevio.songfanatik.RefreshProfile"));
      }
    });
  }
  
  private void linkFail(Exception e) {
    // Logged on the background thread; only the overlay and the toast move to the UI thread.
    Log.e("SfHttpTracer", "Link to SF Error", e);
    
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideNetworkOverlay();
        Toast.makeText
          (getActivity(),
           R.string.msg_add_videos_failed,
           Toast.LENGTH_LONG).show();
      }
    });
  }
  
  /**
   * Verifies the channel, links it if needed, then adds the videos. isCancelled is checked between
   * steps, so a cancel from onDetach stops the next step and its callbacks.
   */
  private class LinkToSfThread extends NetworkThread {
    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      
      try {
        // The same progress string is filled with "", "33%" and "66%" as each step begins.
        linkMessage(getString(R.string.msg_adding_videos, ""));
        setTag("Link to SF Thread");
        boolean shouldLink = needToLinkChannel();
        
        if (!isCancelled()) {
          linkMessage(getString(R.string.msg_adding_videos, "33%"));
          setTag("Link to SF Thread Step 2");
          // needToLinkChannel decides whether linkChannel runs.
          if (shouldLink) { linkChannel(); }
          
          if (!isCancelled()) {
            linkMessage(getString(R.string.msg_adding_videos, "66%"));
            setTag("Link to SF Thread Step 3");
            linkVideos();
            
            if (!isCancelled()) {
              linkSuccess();
            }
          }
        }
      } catch (IOException e) {
        // Failures after a cancel are dropped, since the fragment may be detached by then.
        if (!isCancelled()) {
          linkFail(e);
        }
      } catch (JSONException e) {
        if (!isCancelled()) {
          linkFail(e);
        }
      }
    }
    
    private boolean needToLinkChannel() throws IOException, JSONException {
      FormEncodingBuilder form = new FormEncodingBuilder();
      form.add("channel_id", getArguments().getString("com.jalmevio.songfanatik.ChannelId"));
      form.add("user_id", SfSession.getSession().userID);
      form.add("access_token", SfSession.getSession().accessToken);
      
      JSONObject json = performRequest
        (new URL("https://api.videoservice.example/apiv1.4/user/verify_channel_id"),
         form.build());
      
      // Any success value other than 1 aborts the whole run with ApiException, which ends in
      // linkFail through the catches in run().
      if (json.getInt("success") != 1) {
        throw new ApiException(json);
      }
      
      // Status 0 makes run() call linkChannel, status 1 skips it, and any other value fails the
      // run.
      int channelStatus = json.getJSONObject("data").getInt("status");
      switch (channelStatus) {
        case 0: return true;
        case 1: return false;
        default: throw new ApiException("channel is already assigned to others");
      }
    }
    
    private void linkChannel() throws IOException, JSONException {
      FormEncodingBuilder form = new FormEncodingBuilder();
      // The same ChannelId argument is sent here as youtube_id, together with the GoogleId
      // argument.
      form.add("youtube_id", getArguments().getString("com.jalmevio.songfanatik.ChannelId"));
      form.add("google_id", getArguments().getString("com.jalmevio.songfanatik.GoogleId"));
      form.add("user_id", SfSession.getSession().userID);
      form.add("access_token", SfSession.getSession().accessToken);
      
      JSONObject json = performRequest
        (new URL("https://api.videoservice.example/apiv1.4/user/upgrade_user"),
         form.build());
      
      if (json.getInt("success") != 1) {
        throw new ApiException(json);
      }
    }
    
    private void linkVideos() throws IOException, JSONException {
      // Builds an array such as [{"youtube_id":"abc","title":"Song"}], using the titles as edited
      // through TitleFragment.
      JSONStringer jsonBuilder = new JSONStringer();
      jsonBuilder.array();
      
      for (YoutubeVideo video : mSelectedVideos) {
        jsonBuilder.object();
          jsonBuilder.key("youtube_id").value(video.getVideoID());
          jsonBuilder.key("title").value(video.getVideoTitle());
        jsonBuilder.endObject();
      }
      
      jsonBuilder.endArray();
      
      FormEncodingBuilder form = new FormEncodingBuilder();
      form.add("channel_id", getArguments().getString("com.jalmevio.songfanatik.ChannelId"));
      // The array is wrapped as {"videos":[...]} and sent as the text of one form field.
      form.add("videos", "{\"videos\":" + jsonBuilder.toString() + "}");
      form.add("user_id", SfSession.getSession().userID);
      form.add("access_token", SfSession.getSession().accessToken);
      form.add("w_limit", "0");
      form.add("is_own_video", "1");
      
      JSONObject json = performRequest
        (new URL("https://api.videoservice.example/apiv1.4/video/add_to_sf"),
         form.build());
      
      if (json.getInt("success") != 1) {
        throw new ApiException(json);
      }
    }
  }
  
  /** Dialog that allows the user to change the title of a video to add. */
  public static class TitleFragment extends DialogFragment
    implements DialogInterface.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Set in onCreateDialog; onClick reads the edited title from it.
     */
    private EditText mTextBox;
    
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // No parent is given because the AlertDialog hosts the view; the lint warning is suppressed
      // for that reason.
      View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title_change, null);
      mTextBox = (EditText)root.findViewById(R.id.textBox);
      // Filled with the current title and fully selected, so typing replaces it.
      mTextBox.setText(getArguments().getString("com.jalmevio.songfanatik.StringExtra"));
      mTextBox.selectAll();
      mTextBox.setOnEditorActionListener(this);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setView(root);
      builder.setPositiveButton(android.R.string.ok, this);
      // The neutral button has no listener, so it closes the dialog without renaming.
      builder.setNeutralButton(android.R.string.cancel, null);
      return builder.create();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // A blank or whitespace-only title is ignored and the old title stays.
      String newTitle = mTextBox.getText().toString().trim();
      if (!newTitle.isEmpty()) {
        int position = getArguments().getInt("com.jalmevio.songfanatik.IntExtra");
        ((YoutubeUploadsFragment)getParentFragment()).onNewTitleSupplied(position, newTitle);
      }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Returns false after a valid rename; otherwise true, so the event is consumed and the
      // dialog stays open.
      boolean consumeEvent = false;
      
      String newTitle = v.getText().toString().trim();
      if (!newTitle.isEmpty()) {
        int position = getArguments().getInt("com.jalmevio.songfanatik.IntExtra");
        ((YoutubeUploadsFragment)getParentFragment()).onNewTitleSupplied(position, newTitle);
        dismiss();
      } else {
        consumeEvent = true;
        // A blank entry is reset to the original title instead of being accepted.
        mTextBox.setText(getArguments().getString("com.jalmevio.songfanatik.StringExtra"));
        mTextBox.selectAll();
      }
      
      return consumeEvent;
    }
  }
  
  private void onNewTitleSupplied(int position, String newTitle) {
    // Only the in-memory video changes; linkVideos later sends this title to the backend.
    YoutubeVideo video = (YoutubeVideo)mDataView.getItemAtPosition(position);
    video.setVideoTitle(newTitle);
    getDataAdapter().notifyDataSetChanged();
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    YoutubeVideo video = (YoutubeVideo)parent.getItemAtPosition(position);
    
    Bundle args = new Bundle(2);
    args.putInt("com.jalmevio.songfanatik.IntExtra", position);
    args.putString("com.jalmevio.songfanatik.StringExtra", video.getVideoTitle());
    
    DialogFragment dialog = new TitleFragment();
    dialog.setArguments(args);
    dialog.show(getChildFragmentManager(), "Dialog");
    // Returning true consumes the long press, so the row's checked state does not toggle.
    return true;
  }
  
  /**
   * Passes 0 as the layout resource because getView inflates item_youtube itself.
   */
  private static class YoutubeUploadsAdapter extends ArrayAdapter<YoutubeVideo> {
    public YoutubeUploadsAdapter(Context context, List<YoutubeVideo> data) {
      super(context, 0, data);
    }
    
    @Override
    public boolean areAllItemsEnabled() {
      // Returning false makes the list ask isEnabled for each row.
      return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
      // only videos not yet added can be selected
      YoutubeVideo item = getItem(position);
      // Flag 0 means the video has not been added; flag 1 (pending) and flag 2 (added) rows cannot
      // be checked.
      return item.getDatabaseFlag() == 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      
      // Placeholder and error images are set only when a row is first inflated; recycled rows keep
      // them.
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.item_youtube, parent, false);
        NetworkImageView ytThumb = (NetworkImageView)view.findViewById(R.id.ytThumb);
        ytThumb.setDefaultImageResId(R.drawable.yt_placeholder);
        ytThumb.setErrorImageResId(R.drawable.yt_error);
      }
      
      YoutubeVideo video = getItem(position);
      
      ((TextView)view.findViewById(R.id.tTitle)).setText(video.getVideoTitle());
      SfApplication.setImageUrl
        ((NetworkImageView)view.findViewById(R.id.ytThumb),
         video.getThumbnail());
      
      ImageView privacyIcon = ((ImageView)view.findViewById(android.R.id.icon1));
      // Locked videos show the locked icon; this changes after a successful PUT.
      privacyIcon.setImageResource
        (video.isPublicAndEmbeddable()
         ? R.drawable.icon_video_unlocked
         : R.drawable.icon_video_locked);
      
      ImageView flagIcon = ((ImageView)view.findViewById(android.R.id.icon2));
      switch (video.getDatabaseFlag()) {
        case 2:
          flagIcon.setImageResource(R.drawable.icon_video_added);
          break;
        case 1:
          flagIcon.setImageResource(R.drawable.icon_video_pending);
          break;
        default:
          // Clearing the icon matters because a recycled row may still show another video's flag.
          flagIcon.setImageDrawable(null);
          break;
      }
      
      return view;
    }
  }
}
