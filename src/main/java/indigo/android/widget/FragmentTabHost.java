package indigo.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host for support fragments. It holds a {@link ScrollableTabWidget} with the id
 * android:id/tabs and a container with the id android:id/tabcontent; each tab's fragment is added
 * to the container under the tab's tag, and only the current tab's fragment is attached.
 */
public class FragmentTabHost extends FrameLayout implements ScrollableTabWidget.OnTabChangeListener {

    private final List<Tab> mTabs = new ArrayList<Tab>();

    private ScrollableTabWidget mTabWidget;
    private FragmentManager mFragmentManager;
    private int mCurrentTab = -1;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before {@link #addTab}.
     * @param manager The fragment manager that holds the tab fragments.
     */
    public void setup(FragmentManager manager) {
        mFragmentManager = manager;
        mTabWidget = (ScrollableTabWidget) findViewById(android.R.id.tabs);
        mTabWidget.addOnTabChangeListener(this);
    }

    /**
     * Adds a tab. The first tab added becomes the current tab.
     * @param indicator The tab's tag and its view on the tab bar.
     * @param cls The class of the tab's fragment.
     * @param args The arguments of the tab's fragment.
     */
    public void addTab(TabIndicator indicator, Class<? extends Fragment> cls, Bundle args) {
        Tab tab = new Tab(indicator.tag, cls, args);
        // A fragment the manager restored for this tag is reused; it stays detached until its tab is shown.
        tab.fragment = mFragmentManager.findFragmentByTag(indicator.tag);
        if (tab.fragment != null && !tab.fragment.isDetached()) {
            mFragmentManager.beginTransaction().detach(tab.fragment).commit();
        }
        mTabs.add(tab);
        mTabWidget.addTabView(indicator.indicator);
        if (mCurrentTab == -1) {
            mTabWidget.setCurrentTab(0);
        }
    }

    public void setCurrentTab(int index) {
        mTabWidget.setCurrentTab(index);
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public String getCurrentTabTag() {
        return mCurrentTab == -1 ? null : mTabs.get(mCurrentTab).tag;
    }

    @Override
    public void onTabChanged(int fromTab, int toTab) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (fromTab != -1 && mTabs.get(fromTab).fragment != null) {
            ft.detach(mTabs.get(fromTab).fragment);
        }
        Tab tab = mTabs.get(toTab);
        if (tab.fragment == null) {
            tab.fragment = Fragment.instantiate(getContext(), tab.cls.getName(), tab.args);
            ft.add(android.R.id.tabcontent, tab.fragment, tab.tag);
        } else {
            ft.attach(tab.fragment);
        }
        ft.commit();
        mCurrentTab = toTab;
    }

    /**
     * A tab's tag and the view that stands for it on the tab bar.
     */
    public static class TabIndicator {

        private final String tag;
        private final View indicator;

        public TabIndicator(String tag, View indicator) {
            this.tag = tag;
            this.indicator = indicator;
        }

    }

    private static class Tab {

        private final String tag;
        private final Class<? extends Fragment> cls;
        private final Bundle args;
        private Fragment fragment;

        private Tab(String tag, Class<? extends Fragment> cls, Bundle args) {
            this.tag = tag;
            this.cls = cls;
            this.args = args;
        }

    }

}
