package indigo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid view with header and footer views that each take a whole row. Headers and footers must be
 * added before {@link #setAdapter}. Positions count the cells of the header rows first, and
 * {@link #getItemAtPosition} gives the data's item at a data position and null elsewhere; header
 * and footer cells are not clickable.
 */
public class GridViewEx extends GridView {

    private final List<Row> mHeaders = new ArrayList<Row>();
    private final List<Row> mFooters = new ArrayList<Row>();
    private RowAdapter mRowAdapter;

    public GridViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        mHeaders.add(new Row(view));
    }

    public void addFooterView(View view) {
        mFooters.add(new Row(view));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mRowAdapter = (adapter == null || (mHeaders.isEmpty() && mFooters.isEmpty())) ? null : new RowAdapter(adapter);
        super.setAdapter(mRowAdapter != null ? mRowAdapter : adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The cell count depends on the column count, known only once measured.
        if (mRowAdapter != null && mRowAdapter.mColumns != getNumColumns() && getNumColumns() > 0) {
            mRowAdapter.mColumns = getNumColumns();
            mRowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first cell of a header or footer row: it spans the grid's width. The row's other cells
     * are fillers of the same height.
     */
    private class Row extends FrameLayout {

        private final List<View> mFillers = new ArrayList<View>();

        private Row(View view) {
            super(view.getContext());
            addView(view);
        }

        private View getFiller(int index) {
            while (mFillers.size() <= index) {
                mFillers.add(new Filler(getContext(), this));
            }
            return mFillers.get(index);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.max(0, GridViewEx.this.getMeasuredWidth() - getListPaddingLeft() - getListPaddingRight());
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            // The fillers take this height, so they must be measured again too.
            for (View filler : mFillers) {
                filler.forceLayout();
            }
        }

    }

    /**
     * An empty cell as high as the first cell of its row; the grid starts the next row below its
     * last cell.
     */
    private static class Filler extends View {

        private final View mFirst;

        private Filler(Context context, View first) {
            super(context);
            mFirst = first;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), mFirst == null ? 0 : mFirst.getMeasuredHeight());
        }

    }

    private class RowAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;
        private int mColumns = 1;
        // The view of the first cell in the last data row, which padding fillers match.
        private View mLastRowFirst;

        private RowAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int headerCells() {
            return mHeaders.size() * mColumns;
        }

        private int dataCells() {
            int count = mAdapter.getCount();
            // Footers start on a row of their own.
            return mFooters.isEmpty() ? count : (count + mColumns - 1) / mColumns * mColumns;
        }

        private int dataPosition(int position) {
            int dataPosition = position - headerCells();
            return dataPosition < mAdapter.getCount() ? dataPosition : -1;
        }

        @Override
        public int getCount() {
            return headerCells() + dataCells() + mFooters.size() * mColumns;
        }

        @Override
        public Object getItem(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition >= 0 ? mAdapter.getItem(dataPosition) : null;
        }

        @Override
        public long getItemId(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition >= 0 ? mAdapter.getItemId(dataPosition) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition >= 0 && mAdapter.isEnabled(dataPosition);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition >= 0 ? mAdapter.getItemViewType(dataPosition) : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int dataPosition = dataPosition(position);
            if (dataPosition >= 0) {
                View view = mAdapter.getView(dataPosition, convertView, parent);
                if (dataPosition % mColumns == 0) {
                    mLastRowFirst = view;
                }
                return view;
            }
            int cell = position - headerCells();
            if (cell >= 0 && cell < dataCells()) {
                return new Filler(parent.getContext(), mLastRowFirst);
            }
            Row row = cell < 0 ? mHeaders.get(position / mColumns) : mFooters.get((cell - dataCells()) / mColumns);
            return position % mColumns == 0 ? row : row.getFiller(position % mColumns - 1);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }

    }

}
