/*
 * Shows the signed-in user's activity feed as a paged list of parcel items. Each page is fetched
 * by a pagination thread that parses the feed JSON, looks up every referenced YouTube video in one
 * batched request, and drops items whose videos come back invalid. Refresh works in one of two
 * ways: when the list is empty it loads the first page again; otherwise it fetches items up to the
 * newest shown item's timestamp and puts the newer ones on top. Local broadcasts registered in
 * onCreate and removed in onDestroy either insert a pushed parcel without duplicating it or start
 * a refresh.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalmevio.songfanatik.etc.App;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.feed.BaseParcelItem;
import com.jalmevio.songfanatik.feed.BaseReceiptItem;
import com.jalmevio.songfanatik.feed.GcmBroadcastReceiver;
import com.jalmevio.songfanatik.feed.GcmIntentService;
import com.jalmevio.songfanatik.feed.IVideoParcelable;
import com.jalmevio.songfanatik.feed.SongOffActionItem;
import com.jalmevio.songfanatik.model.SongOff;
import com.jalmevio.songfanatik.model.Video;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;
import com.jalmevio.songfanatik.net.YoutubeStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLogFragment extends BasePaginationListFragment<BaseParcelItem> implements AdapterView.OnItemLongClickListener {

	/**
	 * Each item builds its own row view. View types are item types shifted down by one, so getType
	 * must return 1 to getTypeCount() for the list to recycle a matching convertView.
	 */
	private static class LogAdapter extends ArrayAdapter<BaseParcelItem> {
		public LogAdapter(final Context context, final List<BaseParcelItem> data) {
			super(context, 0, data);
		}

		@Override
		public int getViewTypeCount() {
			return BaseParcelItem.getTypeCount();
		}

		@Override
		public int getItemViewType(final int position) {
			// ListView needs view types in the range 0 to getViewTypeCount()-1, so type 1 becomes
			// view type 0.
			return getItem(position).getType() - 1;
		}

		@Override
		public View getView(final int position, final View v, final ViewGroup parent) {
			return getItem(position).getView(v, getContext(), parent);
		}
	}

	private static class LogPaginationThread
	                                         extends
	                                         ApiPaginationThread<BaseParcelItem> {

		/**
		 * Holds YouTube IDs as keys. During the first pass it works as a set of IDs with null
		 * values; afterwards it maps each ID to its metadata JSON.
		 */
		private final Map<String, JSONObject> mYtIDMap = new ArrayMap<String, JSONObject>();

		public LogPaginationThread() {
			super("https://api.app.example/apiv1.4/user/activity_feed?is_android=1",
			      "items", BaseParcelItem.PARSER);
		}

		@Override
		protected void appendPage(final List<BaseParcelItem> feed)
		                                                          throws IOException,
		                                                          JSONException {
			try {
				Video video;
				// The first pass collects every YouTube ID on the page: one per video item and two
				// per song-off. Repeated IDs collapse into one map key, so each ID is queried
				// once.
				for (final BaseParcelItem item : feed) {
					if (item instanceof IVideoParcelable) {
						video = ((IVideoParcelable) item).getVideo();
						mYtIDMap.put(video.getYoutubeID(), null);
					} else if (item instanceof SongOffActionItem) {
						final SongOff songOff = ((SongOffActionItem) item).getSongOff();
						mYtIDMap.put(songOff.getVideo1().getYoutubeID(), null);
						mYtIDMap.put(songOff.getVideo2().getYoutubeID(), null);
					}
				}
				// All IDs go into one request. Each returned entry replaces its placeholder by
				// "id", and IDs the response omits keep a null value.
				final String queryUrl = YoutubeStrings.videoListUrl(mYtIDMap
				                .keySet());
				final JSONObject queryResponse = performRequest(new URL(queryUrl),
				                null);
				final JSONArray ytItems = queryResponse.getJSONArray("items");
				for (int i = 0; i < ytItems.length(); ++i) {
					final JSONObject ytItem = ytItems.getJSONObject(i);
					mYtIDMap.put(ytItem.getString("id"), ytItem);
				}

				// The second pass attaches metadata and removes items through the iterator rather
				// than the list, which avoids a ConcurrentModificationException. A song-off is
				// dropped if either of its two videos is invalid.
				final Iterator<BaseParcelItem> parseIterator = feed.iterator();
				while (parseIterator.hasNext()) {
					final BaseParcelItem item = parseIterator.next();
					if (item instanceof IVideoParcelable) {
						video = ((IVideoParcelable) item).getVideo();
						video.setYoutubeInfo(mYtIDMap.get(video.getYoutubeID()));
						if (!video.isValid()) {
							parseIterator.remove();
						}
					} else if (item instanceof SongOffActionItem) {
						final SongOff songOff = ((SongOffActionItem) item).getSongOff();
						final Video blue = songOff.getVideo1();
						final Video red = songOff.getVideo2();

						blue.setYoutubeInfo(mYtIDMap.get(blue.getYoutubeID()));
						red.setYoutubeInfo(mYtIDMap.get(red.getYoutubeID()));

						if (!blue.isValid() || !red.isValid()) {
							parseIterator.remove();
						}
					} else if (item == null) {
						// something goofy happened. probably parse error. oops.
						parseIterator.remove();
					}
				}
			} finally {
				// Clearing in finally also runs when the request or JSON parsing throws, so no IDs
				// carry over into the next page's query.
				mYtIDMap.clear();
			}
		}
	}

	/**
	 * Used only by refresh threads started in onRefresh. It inserts new items itself and hands the
	 * base class only the request state and any exception, passing false for first and null for
	 * the elements.
	 */
	private final BasePaginationThread.Listener<BaseParcelItem> mRefreshListener = new BasePaginationThread.Listener<BaseParcelItem>() {

		@Override
		public void onPageRequest(final boolean first) {
			MainLogFragment.this.onPageRequest(false);
		}

		@Override
		public void onPageResponse(final boolean first,
		                final List<BaseParcelItem> elements, final Exception exception) {
			if (elements != null && getDataAdapter() != null) {
				final ArrayAdapter<BaseParcelItem> adapter = getDataAdapter();
				// Turns off redraws for each insert during the loop below.
				adapter.setNotifyOnChange(false);

                // Walks the page from its end toward its start and inserts each item dated after
                // the current top at position 0. Example: with a page of C 10:03, B 10:02, A 10:01
                // and a top item at 10:00, A goes in first, then B above it, then C, so the list
                // reads C, B, A. Items not newer than the top are skipped, which filters out
                // overlap with rows already shown.
                final ListIterator<BaseParcelItem> inputIterator = elements.listIterator(elements.size());
                while (inputIterator.hasPrevious()) {
                    final BaseParcelItem item = inputIterator.previous();
                    final BaseParcelItem top = adapter.getItem(0);
                    if (item.getDate().after(top.getDate())) {
                        adapter.insert(item, 0);
                    }
                }
			}
			MainLogFragment.this.onPageResponse(false, null, exception);
		}
	};

	// handle incoming parcels by inserting them in the list
	private BroadcastReceiver mParcelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final ArrayAdapter<BaseParcelItem> adapter = getDataAdapter();

			// if list is empty, just refresh it.
			if (adapter.getCount() == 0) {
				if (!isRequestInProgress()) {
					onRefresh();
				}
			} else {
				// iterate the list to see if it contains this parcel
				boolean parcelFound = false;
				final BaseParcelItem addition = intent
				                .getParcelableExtra("com.jalmevio.songfanatik.Parcel");

				// Scans the list linearly with equals, so a repeated notification for the same
				// parcel adds no second row.
				for (int i = 0; i < adapter.getCount() && !parcelFound; i++) {
					final BaseParcelItem parcel = adapter.getItem(i);

					if (parcel.equals(addition)) {
						// debounce notification
						parcelFound = true;
					}
				}

				if (!parcelFound) {
					// insert the parcel and re-sort the list
					adapter.setNotifyOnChange(false);
					// The new parcel goes in at the top, and sorting with COMPARATOR then moves it
					// to its proper place. Notifications stay off until after the sort, so the
					// list redraws only once.
					adapter.insert(addition, 0);
					adapter.sort(BaseParcelItem.COMPARATOR);
					adapter.notifyDataSetChanged();
				}

			}
		}
	};

	/**
	 * Any fan-spam broadcast starts an incremental refresh unless a request is already in
	 * progress.
	 */
	private BroadcastReceiver mFanSpamReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (!isRequestInProgress()) {
				onRefresh();
			}
		}
	};

	public MainLogFragment() {
		super(R.layout.sidebar_log);
	}

	@Override
	protected ArrayAdapter<BaseParcelItem> onCreateDataAdapter(
	                final Activity activity, final List<BaseParcelItem> data) {
		return new LogAdapter(activity, data);
	}

	@Override
	protected BasePaginationThread<BaseParcelItem> onNewRequest() {
		return new LogPaginationThread();
	}

	@Override
	protected void onNewRequestParams(final Map<String, Object> params) {
		super.onNewRequestParams(params);
		// Adds the session credentials to the parameters of every page request.
		params.put("user_id", SfSession.getSession().userID);
		params.put("access_token", SfSession.getSession().accessToken);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container,
		                savedInstanceState);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
	                final int position, final long id) {
		final BaseParcelItem parcel = (BaseParcelItem) parent
		                .getItemAtPosition(position);
		final Intent itemIntent = parcel.getActivityIntent(getActivity());
		if (itemIntent != null) {
			Utils.startActivityFromOrigin(
			                getActivity(),
			                itemIntent,
			                view);
		}
	}

	/**
	 * For receipt items, a broadcast with the "sf_fan_activity" collapse key goes to
	 * GcmBroadcastReceiver. Any other item is sent to GcmIntentService together with
	 * App.VAL_PARCEL_ID_DEBUG. Returning true consumes the long click, so no ordinary click
	 * follows.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
	                final View view, final int position, final long id) {
		final BaseParcelItem parcel = (BaseParcelItem) parent
		                .getItemAtPosition(position);

		if (parcel instanceof BaseReceiptItem) {
			final Intent forceIntent = new Intent(getActivity(),
			                GcmBroadcastReceiver.class);
			forceIntent.putExtra("collapse_key", "sf_fan_activity");
			getActivity().sendBroadcast(forceIntent);
		} else {
			final Intent forceIntent = new Intent(getActivity(),
			                GcmIntentService.class);
			forceIntent.putExtra("com.jalmevio.songfanatik.ParcelId", App.VAL_PARCEL_ID_DEBUG);
			forceIntent.putExtra("com.jalmevio.songfanatik.Parcel", parcel);
			getActivity().startService(forceIntent);
		}

		return true;
	}

	@Override
	public void onRefresh() {
		if (getDataAdapter().getCount() == 0) {
			// empty list, just load first page.
			super.onRefresh();
		} else {
			// get first page time
			final BaseParcelItem top = getDataAdapter().getItem(0);

			final Map<String, Object> params = new ArrayMap<String, Object>(3);
			params.put("user_id", SfSession.getSession().userID);
			params.put("access_token", SfSession.getSession().accessToken);
			// The server expects end_ts in seconds, so the top item's millisecond time is divided
			// by 1000; for example, 1,234,567 ms becomes 1234.
			params.put("end_ts", top.getDate().getTime() / 1000);

			// Runs on a separate thread instance rather than the fragment's main pager, so the
			// paging state is left alone. mRefreshListener merges the results.
			final LogPaginationThread refresh = new LogPaginationThread();
			refresh.setListener(mRefreshListener);
			refresh.initRequestParams(params);
			refresh.start();
		}
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);

		final LocalBroadcastManager lbm = LocalBroadcastManager
		                .getInstance(getActivity());
		// Both receivers are registered in onCreate and unregistered in onDestroy, so they stay
		// live for the fragment's whole life, even while its view is hidden.
		lbm.registerReceiver(mParcelReceiver, new IntentFilter(
		                "com.jalmevio.songfanatik.ReceiveParcel"));
		lbm.registerReceiver(mFanSpamReceiver, new IntentFilter(
		                "com.jalmevio.songfanatik.ReceiveFanSpam"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		final LocalBroadcastManager lbm = LocalBroadcastManager
		                .getInstance(getActivity());
		lbm.unregisterReceiver(mParcelReceiver);
		lbm.unregisterReceiver(mFanSpamReceiver);
	}

}
