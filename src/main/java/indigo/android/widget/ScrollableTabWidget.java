package indigo.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import indigo.android.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A very simple scrollable tab widget implementation
 */
public class ScrollableTabWidget extends HorizontalScrollView implements View.OnFocusChangeListener,
        View.OnClickListener {

    @SuppressLint("InlinedApi")
    private static final int DEF_STYLE = API.HC_OR_GREATER ?
            android.R.attr.horizontalScrollViewStyle : 0;

    private final LinearLayout mLayout;
    private final LinearLayout.LayoutParams mLayoutParams;
    private final SimpleArrayMap<View, Integer> mTabs;
    private final List<OnTabChangeListener> mTabChangeListeners;

    private int mSelectedTab;
    private OnFocusChangeListener mFocusListener;

    public ScrollableTabWidget(Context context) {
        this(context, null);
    }

    public ScrollableTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, DEF_STYLE);
    }

    public ScrollableTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor every field stays null, so the tab methods cannot be used there.
        if (isInEditMode()) {
            mLayout = null;
            mLayoutParams = null;
            mTabs = null;
            mTabChangeListeners = null;
        } else {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrollableTabWidget);
            int layoutID = array.getResourceId(R.styleable.ScrollableTabWidget_tabBarLayout, R.layout.indigo_tab_bar);
            // Inflated without attaching so it gets this parent's layout params, then added
            // explicitly.
            mLayout = (LinearLayout) LayoutInflater.from(context).inflate(layoutID, this, false);
            // The inflated layout is the scroll view's single child; all tabs go into it.
            super.addView(mLayout);
            array.recycle();

            // Create the tab layout parameters.
            // Force all tabs to be the same size and use all the tab bar width.
            mLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

            // Init the tabs array and selected view.
            mTabs = new SimpleArrayMap<View, Integer>();
            mSelectedTab = -1;

            // Make sure this view is focusable and set the on focus listener.
            setFocusable(true);
            // Calls the superclass directly because setOnFocusChangeListener is overridden to
            // store the host's listener; this keeps the widget as the real focus listener so it
            // can forward focus to a tab.
            super.setOnFocusChangeListener(this);

            mTabChangeListeners = new CopyOnWriteArrayList<OnTabChangeListener>();
        }
    }

    /**
     * Returns the tab view at the specified index.
     * Returns null if there is no view at the index.
     * @param index The index.
     * @return The view if found.
     */
    public View getTabViewAt(int index) {
        return mLayout.getChildAt(index);
    }

    /**
     * Returns the amount of tabs.
     * @return The tab count.
     */
    public int getTabCount() {
        return mLayout.getChildCount();
    }

    /**
     * Adds a tab view at the end of the view.
     * @param view The view to add to the tab bar as a tab.
     */
    public void addTabView(View view) {
        // Make sure the view has the correct layout parameters applied.
        if (view.getLayoutParams() == null) {
            // All tabs without their own params share this instance: width 0 with weight 1 gives
            // every tab an equal share of the bar width.
            view.setLayoutParams(mLayoutParams);
        }

        // If the view is a view group, then make sure it is set to be focusable, but not focus the children.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Focus must land on the tab view itself, whose parent is mLayout, or the focus and
            // click lookups in mTabs would not find it.
            viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        view.setFocusable(true);
        view.setOnFocusChangeListener(this);
        view.setOnClickListener(this);
        // The index is the child count before adding, so it equals the tab's position. This holds
        // only because tabs are appended one by one and cleared all together.
        mTabs.put(view, getTabCount());
        mLayout.addView(view);
    }

    /**
     * Removes all the tabs from the tab bar.
     */
    public void removeAllTabViews() {
        // Reset so the next setCurrentTab does not try to deselect a removed view.
        mSelectedTab = -1;
        mTabs.clear();
        mLayout.removeAllViews();
    }

    /**
     * Sets the current tab in the selected index.
     * @param currentTab The tab index that should become the current tab.
     */
    public void setCurrentTab(int currentTab) {
        // Reselecting the current tab does nothing, so listeners are not notified twice.
        if (currentTab < 0 || currentTab >= getTabCount() || currentTab == mSelectedTab) {
            return;
        }

        if (mSelectedTab != -1) {
            getTabViewAt(mSelectedTab).setSelected(false);
        }

        getTabViewAt(currentTab).setSelected(true);

        if (isShown()) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }

        // Listeners run before mSelectedTab is updated, so fromTab is -1 when no tab was selected
        // before.
        for (OnTabChangeListener listener : mTabChangeListeners) {
            listener.onTabChanged(mSelectedTab, currentTab);
        }

        mSelectedTab = currentTab;

        View selectedChild = getTabViewAt(mSelectedTab);

        // Scroll so that the selected tab is centered.
        final int scrollPos = selectedChild.getLeft() - (getWidth() - selectedChild.getWidth()) / 2;

        smoothScrollTo(scrollPos, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final int tabCount = getTabCount();

        for (int i = 0; i < tabCount; i++) {
            getTabViewAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getParent() == mLayout) {
            setCurrentTab(mTabs.get(v));
        }
    }

    /**
     * Adds a {@link OnTabChangeListener} to the tab bar.
     * @param listener The on tab change listener.
     */
    public void addOnTabChangeListener(OnTabChangeListener listener) {
        if (listener != null) {
            mTabChangeListeners.add(listener);
        }
    }

    /**
     * Removes a {@link OnTabChangeListener} from the tab bar.
     * @param listener The on tab change listener.
     */
    public void removeOnTabChangeListener(OnTabChangeListener listener) {
        if (listener != null) {
            mTabChangeListeners.remove(listener);
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // The host listener is only stored here and is invoked from onFocusChange when this
        // widget's own focus changes.
        mFocusListener = l;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == this) {
            // Send focus events to the host listener.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(v, hasFocus);
            }
            // If this view is being focused, focus the children instead.
            if (hasFocus && getTabCount() > 0) {
                // mSelectedTab may still be -1, and getChildAt returns null outside the child
                // range, hence the null check.
                final View view = getTabViewAt(mSelectedTab);
                if (view != null) {
                    view.requestFocus();
                }
                // Returning here skips the tab handling below, since this widget is not a tab.
                return;
            }
        }

        if (hasFocus && v.getParent() == mLayout) {
            setCurrentTab(mTabs.get(v));
            if (isShown()) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // onPopulateAccessibilityEvent exists only from API 14.
        if (API.ICS_OR_GREATER) {
            onPopulateAccessibilityEvent(event);
        }

        // Add the selected tab's content to the event.
        if (mSelectedTab != -1) {
            View tab = getTabViewAt(mSelectedTab);
            if (tab != null && tab.getVisibility() == View.VISIBLE) {
                return tab.dispatchPopulateAccessibilityEvent(event);
            }
        }

        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(this.getClass().getName());
        event.setItemCount(getTabCount());
        event.setCurrentItemIndex(mSelectedTab);
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // This view should never send focus accessibility events when focused. They should be
        // sent from their children instead.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED && isFocused()) {
            // A focus event sent while this widget itself holds focus is recycled instead of sent.
            event.recycle();
        } else {
            super.sendAccessibilityEventUnchecked(event);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(this.getClass().getName());
    }

    public interface OnTabChangeListener {

        /**
         * The current tab has changed.
         * @param fromTab The from tab index.
         * @param toTab The to tab index.
         */
        public void onTabChanged(int fromTab, int toTab);

    }

}
