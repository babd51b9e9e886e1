/*
 * Checks that PinnedSectionListView asks its adapter for the section header it pins, by recording
 * each position getView is called for during one draw. The adapter holds two sections, each a
 * header starting with # followed by ten rows 50 pixels high, and the headers are the pinned view
 * type 0. At the top the draw asks for nothing extra. Scrolled into a section, it asks only for
 * that section's header position.
 */
package indigo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedSectionListViewTest {

    private static class SectionAdapter extends ArrayAdapter<String>
            implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Positions getView was asked for. The list is cleared before each draw, so only that
         * draw's requests remain.
         */
        private final List<Integer> mAsked = new ArrayList<Integer>();

        SectionAdapter(Activity activity) {
            // Resource id 0 goes unused, since getView is overridden and builds its own text
            // views.
            super(activity, 0);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers fall at positions 0 (#1) and 11 (#2). Every other position is a plain row.
            return getItem(position).startsWith("#") ? 0 : 1;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mAsked.add(position);
            TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
            view.setText(getItem(position));
            view.setHeight(50);
            return view;
        }
    }

    @Test
    public void pinsTheRowOfTheSectionScrolledInto() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PinnedSectionListView list = new PinnedSectionListView(activity, null);
        SectionAdapter adapter = new SectionAdapter(activity);
        for (String section : new String[] { "#1", "#2" }) {
            adapter.add(section);
            for (int i = 0; i < 10; i++) {
                adapter.add("row " + i);
            }
        }
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        Canvas canvas = new Canvas();

        // The first section's row is shown itself.
        adapter.mAsked.clear();
        list.draw(canvas);
        // The draw asks for no view at all.
        assertEquals("[]", adapter.mAsked.toString());

        // Position 3 is a plain row in the first section, so the header at position 0 is requested
        // to draw pinned.
        list.setSelectionFromTop(3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.mAsked.clear();
        list.draw(canvas);
        assertEquals("[0]", adapter.mAsked.toString());

        // Position 14 lies past the second header at 11, so that header is pinned instead.
        list.setSelectionFromTop(14, 0);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.mAsked.clear();
        list.draw(canvas);
        assertEquals("[11]", adapter.mAsked.toString());
    }

}
