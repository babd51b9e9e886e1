/*
 * Base fragment for a paginated list that owns the data list, the adapter a subclass builds over
 * it on attach, a background BasePaginationThread, and a SwipeRefreshLayout holding an
 * AbsListView. The first page is requested once, in onViewStateRestored. Later pages load when
 * scrolling nears the end, and a swipe or forceReload starts again from the first page. The
 * thread's onPageRequest and onPageResponse callbacks toggle an in-progress flag that gates
 * scrolling and refreshing and drives the spinner. Top-level instances are retained, so the list
 * and thread outlive their views, which are dropped in onDestroyView.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalmevio.songfanatik.net.BasePaginationThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BasePaginationFragment<T> extends Fragment implements BasePaginationThread.Listener<T>,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        View.OnLayoutChangeListener
{
    /**
     * Stores the data objects being displayed.
     */
    private final List<T> mDataList;

    /**
     * Set once the first page has been asked for; a retained instance keeps it true, so a
     * recreated view reuses the loaded data.
     */
    private boolean mFirstPageRequested;

    /**
     * True from onPageRequest until onPageResponse; it blocks scroll-triggered and swipe-triggered
     * requests meanwhile.
     */
    private boolean mRequestInProgress;

    /**
     * Returning false keeps swipe-to-refresh disabled, though the spinner still shows during
     * requests.
     */
    protected boolean isRefreshable()
    {
        return true;
    }

    /**
     * Overriding methods must call through to the super implementation.
     * @param params The specification for subsequent requests.
     */
    protected void onNewRequestParams(Map<String, Object> params)
    {
        // requestFirstPage clears this flag before the call and throws IllegalStateException if an
        // override skipped super.
        mCalled = true;
    }
    private boolean mCalled;

    private BasePaginationThread<T> mRequest;

    public BasePaginationFragment()
    {
        mDataList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only top-level fragments are retained, because the support library does not allow
        // retaining a nested fragment.
        if (getParentFragment() == null)
        {
            setRetainInstance(true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling stops the thread before the fragment is gone.
        if (mRequest != null)
        {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Terminates any ongoing request, then clears the data list before requesting the first page.
     */
    protected void forceReload()
    {
        if (mRequest != null)
        {
            mRequest.cancel();
            mRequest = null;
        }
        requestFirstPage();
    }

    /**
     * Clears the list, reuses the thread if it is still alive or builds a new one, gives it fresh
     * params, then starts it or asks for the next page.
     */
    private void requestFirstPage()
    {
        mDataList.clear();
        mDataAdapter.notifyDataSetChanged();
        // forceReload nulls the thread first, so a forced reload always gets a new thread.
        if (mRequest == null || !mRequest.isAlive())
        {
            mRequest = onNewRequest();
            mRequest.setListener(this);
        }
        mCalled = false;
        final Map<String, Object> params = new ArrayMap<>();
        onNewRequestParams(params);
        mRequest.initRequestParams(params);
        if (!mCalled)
            throw new IllegalStateException();
        if (!mRequest.hasStarted())
            mRequest.start();
        else
            mRequest.next();
    }

    private void requestNextPage()
    {
        // Does nothing when no thread is alive.
        if (mRequest != null && mRequest.isAlive())
            mRequest.next();
    }

    protected ArrayAdapter<T> getDataAdapter()
    {
        return mDataAdapter;
    }
    private ArrayAdapter<T> mDataAdapter;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The adapter wraps mDataList itself, so pages added in onPageResponse appear after
        // notifyDataSetChanged. It is rebuilt on every attach.
        mDataAdapter = onCreateDataAdapter(activity, mDataList);
        if (mDataAdapter == null)
            throw new RuntimeException("onCreateDataAdapter must not return null");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // While detached the adapter is null, and onPageResponse then skips notifying it.
        mDataAdapter = null;
    }

    protected boolean isRequestInProgress()
    {
        return mRequestInProgress;
    }

    /**
     * The layout must have a SwipeRefreshLayout, unless setupPaginationWidgets was already called.
     * @param view The root view returned by onCreateView
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may call setupPaginationWidgets itself in onCreateView; otherwise the
        // layout's R.id.refreshLayout is used if it is a SwipeRefreshLayout.
        if (mRefreshLayout == null)
        {
            View v = view.findViewById(R.id.refreshLayout);
            if (v instanceof SwipeRefreshLayout)
                setupPaginationWidgets((SwipeRefreshLayout) v);
        }

        if (mRefreshLayout == null)
        {
            throw new IllegalStateException("setupPaginationWidgets not called in onCreateView");
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Later restores, such as after rotation of a retained instance, only sync the spinner
        // with any request still running.
        if (!mFirstPageRequested)
        {
            requestFirstPage();
            mFirstPageRequested = true;
        }
        else
        {
            updateRefreshLayout();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The layout listener is removed here because the view is about to be dropped.
        mRefreshLayout.removeOnLayoutChangeListener(this);
        mRefreshLayout = null;
        mDataListView = null;
    }

    private SwipeRefreshLayout mRefreshLayout;

    private AbsListView mDataListView;

    protected void setupPaginationWidgets(SwipeRefreshLayout refreshView)
    {
        if (refreshView == null)
        {
            throw new IllegalArgumentException("refreshLayout cannot be null.");

        }
        mRefreshLayout = refreshView;
        mRefreshLayout.setColorSchemeResources(
                R.color.refresh_primary, R.color.refresh_secondary,
                R.color.refresh_primary, R.color.refresh_secondary);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.addOnLayoutChangeListener(this);

        try
        {
            // The list must be inside the refresh layout under android.R.id.list; the adapter must
            // already exist, so onAttach has to run first.
            mDataListView = (AbsListView) refreshView.findViewById(android.R.id.list);
            if (mDataListView == null)
                throw new RuntimeException("refreshLayout must have an AbsListView with ID 'android.R.list'");
            mDataListView.setAdapter(mDataAdapter);
            mDataListView.setOnScrollListener(this);
            mDataListView.setOnItemClickListener(this);
        }
        catch (ClassCastException e)
        {
            throw new RuntimeException("view with ID 'android.R.id.list' is not an AbsListView", e);
        }
    }

    private void updateRefreshLayout()
    {
        if (mRefreshLayout != null)
        {
            // Swiping is disabled during a request so a refresh cannot overlap a running page
            // load.
            mRefreshLayout.setEnabled(!mRequestInProgress && isRefreshable());
            mRefreshLayout.setRefreshing(mRequestInProgress);
        }
    }

    @Override
    public void onPageRequest(boolean first)
    {
        mRequestInProgress = true;
        updateRefreshLayout();
    }

    @Override
    public void onPageResponse(boolean first, List<T> result, Exception exception)
    {
        mRequestInProgress = false;
        // A null result adds nothing; the exception is not used here.
        if (result != null)
            mDataList.addAll(result);
        if (mDataAdapter != null)
            mDataAdapter.notifyDataSetChanged();
        updateRefreshLayout();
    }

    @Override
    public void onRefresh()
    {
        if (!mRequestInProgress)
            requestFirstPage();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Loads more once twice the visible count plus the first visible index reaches the total.
        // Example: first 10, visible 5, total 20 gives 10 + 10 = 20, so the next page is
        // requested.
        if (absListView == mDataListView &&
                !mRequestInProgress && ((visibleItemCount << 1) + firstVisibleItem >= totalItemCount))
            requestNextPage();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom)
    {
        if (v == mRefreshLayout)
        {
            // Posted so the parent's size is read after layout finishes; the null check covers a
            // view destroyed before the Runnable runs.
            mRefreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mRefreshLayout != null)
                    {
                        // Resets the trigger distance after each layout from the parent's height, as support r19 did
                        View parent = (View) mRefreshLayout.getParent();
                        // The trigger distance is 60% of the parent height, capped at 120dp.
                        // Example: parent 500px at density 2 gives min(300, 240) = 240px.
                        mRefreshLayout.setDistanceToTriggerSync((int) Math.min(parent.getHeight() * 0.6f,
                                120 * parent.getResources().getDisplayMetrics().density));
                    }
                }
            });
        }
    }

    protected abstract ArrayAdapter<T> onCreateDataAdapter(Activity activity, List<T> dataList);

    /**
     * Creates a new data request thread.
     */
    protected abstract BasePaginationThread<T> onNewRequest();
}
