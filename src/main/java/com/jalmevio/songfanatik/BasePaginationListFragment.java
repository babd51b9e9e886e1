/*
 * Inflates the list layout, records_page_list unless a subclass passes its own, and when the
 * subclass itself implements OnItemLongClickListener registers it on the list.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * A paginated list: the layout has a SwipeRefreshLayout with the id refreshLayout around a
 * ListView with the id android.R.id.list.
 */
public abstract class BasePaginationListFragment<T> extends BasePaginationFragment<T>
{
    private final int mLayoutRes;

    public BasePaginationListFragment()
    {
        this(R.layout.records_page_list);
    }

    protected BasePaginationListFragment(int layoutRes)
    {
        mLayoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(mLayoutRes, container, false);
        // A subclass gets long clicks just by implementing the interface; it is wired here each
        // time the view is inflated.
        if (this instanceof AdapterView.OnItemLongClickListener)
        {
            ((AdapterView<?>) root.findViewById(android.R.id.list)).setOnItemLongClickListener(
                    (AdapterView.OnItemLongClickListener) this);
        }
        return root;
    }
}
