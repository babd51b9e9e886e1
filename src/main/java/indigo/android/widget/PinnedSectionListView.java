package indigo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list view that keeps the row of the current section at its top. Rows whose view type the
 * adapter names pinned start sections.
 */
public class PinnedSectionListView extends ListView {

    private View mPinnedView;
    private int mPinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // Nothing to pin above the first section, or while the section's own row is fully shown.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }

        if (section != mPinnedPosition || mPinnedView == null) {
            View convertView = (mPinnedView != null && adapter.getItemViewType(mPinnedPosition)
                    == adapter.getItemViewType(section)) ? mPinnedView : null;
            mPinnedView = adapter.getView(section, convertView, this);
            if (mPinnedView.getLayoutParams() == null) {
                mPinnedView.setLayoutParams(generateDefaultLayoutParams());
            }
            mPinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());

        // The next section's row pushes the pinned row up.
        int top = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                top = Math.min(top, getChildAt(i).getTop() - mPinnedView.getHeight());
                break;
            }
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mPinnedView.draw(canvas);
        canvas.restore();
    }

    /**
     * An adapter that tells which of its view types start a section.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {

        public boolean isItemViewTypePinned(int viewType);

    }

}
