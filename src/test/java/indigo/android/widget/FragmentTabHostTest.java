/*
 * Builds a FragmentTabHost by hand, with a ScrollableTabWidget and a FrameLayout under the
 * framework tabs and tabcontent ids, then adds two tabs backed by PageFragment. The first tab
 * added becomes current, with its fragment attached under its tag, while the second tab's fragment
 * is not created yet. Clicking the second indicator detaches the first fragment and shows the
 * second. Setting the tab on the widget then brings back the same first fragment instance, not a
 * new one.
 */
package indigo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabHostTest {

    /**
     * Shows its name argument as text, so the test can tell pages apart by reading the content
     * frame's child. It is public and static because the fragment manager creates fragments by
     * reflection through a no-argument constructor.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText(getArguments().getString("name"));
            return view;
        }
    }

    /**
     * Builds the bundle that PageFragment reads back under the key name.
     */
    private static Bundle args(String name) {
        Bundle args = new Bundle();
        args.putString("name", name);
        return args;
    }

    @Test
    public void pickedTabShowsItsFragmentUnderItsTag() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FragmentTabHost host = new FragmentTabHost(activity);
        LinearLayout column = new LinearLayout(activity);
        ScrollableTabWidget widget = new ScrollableTabWidget(activity);
        // The tab bar and content frame carry the framework tabs and tabcontent ids, and both are
        // in place before setup runs on the host.
        widget.setId(android.R.id.tabs);
        FrameLayout content = new FrameLayout(activity);
        content.setId(android.R.id.tabcontent);
        column.addView(widget);
        column.addView(content);
        host.addView(column);
        activity.setContentView(host);

        host.setup(activity.getSupportFragmentManager());
        View first = new TextView(activity);
        View second = new TextView(activity);
        host.addTab(new FragmentTabHost.TabIndicator("First", first), PageFragment.class, args("one"));
        host.addTab(new FragmentTabHost.TabIndicator("Second", second), PageFragment.class, args("two"));
        // Lets queued fragment transactions run before the fragment manager and the frame are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment one = activity.getSupportFragmentManager().findFragmentByTag("First");
        assertEquals("First", host.getCurrentTabTag());
        assertEquals("one", ((TextView) content.getChildAt(0)).getText().toString());
        // A tab's fragment does not exist until that tab has been picked.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Second"));

        // Picked on the tab bar.
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.getCurrentTab());
        assertEquals("Second", host.getCurrentTabTag());
        // The old fragment is detached but stays in the manager, so the frame holds exactly one
        // child, the new page.
        assertTrue(one.isDetached());
        assertEquals(1, content.getChildCount());
        assertEquals("two", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("two", activity.getSupportFragmentManager().findFragmentByTag("Second").getArguments().getString("name"));

        // Set on the widget, as MainActivity does: the same fragment comes back.
        widget.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", host.getCurrentTabTag());
        // Fragment's equals is identity, so this proves the detached instance was reattached
        // rather than rebuilt.
        assertEquals(one, activity.getSupportFragmentManager().findFragmentByTag("First"));
        assertEquals("one", ((TextView) content.getChildAt(0)).getText().toString());
    }

}
