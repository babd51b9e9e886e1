/*
 * Lays the paginated list out as a grid whose column count a subclass derives from the grid's
 * measured width. onStart applies the count at once when the width is known; otherwise it
 * registers a layout listener that removes itself and posts the recalculation. A configuration
 * change saves the first visible position and registers that listener again, so columns are
 * recomputed and the position is restored. Layout events from other views go to the base class.
 */
package com.jalmevio.songfanatik;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import indigo.android.widget.GridViewEx;

public abstract class BasePaginationGridFragment<T> extends BasePaginationFragment<T>
{
    private GridViewEx mDataGridView;
    private final int mLayoutRes;
    /**
     * First visible position, saved in onStop and on configuration changes, then reapplied after
     * the column count is set.
     */
    private int mScrollPosition;

    public BasePaginationGridFragment()
    {
        this(R.layout.records_page_grid);
    }

    protected BasePaginationGridFragment(int layoutRes)
    {
        mLayoutRes = layoutRes;
        mScrollPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(mLayoutRes, container, false);
        // The grid must be the layout's android.R.id.list, the same ID the base class looks up
        // inside its refresh layout.
        mDataGridView = (GridViewEx) root.findViewById(android.R.id.list);
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A width of 0 means the grid has not been laid out yet, so the column count waits for the
        // layout listener.
        if (mDataGridView.getWidth() != 0)
        {
            int numColumns = onCalculateNumColumns(mDataGridView.getWidth());
            mDataGridView.setNumColumns(numColumns);
            restoreScrollPosition();
        }
        else
        {
            mDataGridView.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        saveScrollPosition();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mDataGridView = null;
    }

    protected abstract int onCalculateNumColumns(int width);

    private void restoreScrollPosition()
    {
        mDataGridView.setSelection(mScrollPosition);
    }

    private void saveScrollPosition()
    {
        mScrollPosition = mDataGridView.getFirstVisiblePosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        saveScrollPosition();
        mDataGridView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom)
    {
        if (v == mDataGridView)
        {
            // The listener removes itself, so each registration recomputes columns once.
            mDataGridView.removeOnLayoutChangeListener(this);
            mDataGridView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The view may be destroyed before the posted Runnable runs.
                    if (mDataGridView != null)
                    {
                        int numColumns = onCalculateNumColumns(mDataGridView.getWidth());
                        mDataGridView.setNumColumns(numColumns);
                        restoreScrollPosition();
                    }
                }
            });
        }
        else
        {
            super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }
}
