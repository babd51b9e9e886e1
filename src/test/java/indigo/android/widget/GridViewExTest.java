/*
 * Lays out GridViewEx from the records_page_grid layout with two columns, a header, a footer and
 * three strings. It then checks both the positions the grid reports and where the views are
 * placed. The header and the footer each take a whole row, and the data's last row is padded out,
 * which shows in the count, in the null items and in the disabled positions.
 */
package indigo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridViewExTest {

    @Test
    public void headerAndFooterTakeWholeRowsAroundTheData() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.records_page_grid);
        GridViewEx grid = (GridViewEx) activity.findViewById(android.R.id.list);
        grid.setNumColumns(2);
        TextView header = new TextView(activity);
        header.setText("header");
        header.setHeight(80);
        TextView footer = new TextView(activity);
        footer.setText("footer");
        grid.addHeaderView(header);
        grid.addFooterView(footer);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c" }));
        shadowOf(Looper.getMainLooper()).idle();

        // A header row, two data rows (the second padded) and a footer row.
        assertEquals(8, grid.getCount());
        // With two columns each row holds two positions: the header takes 0 and 1, a and b take 2
        // and 3, c and a filler take 4 and 5, and the footer takes 6 and 7. That gives eight
        // positions, and the filler positions give null.
        assertNull(grid.getItemAtPosition(1));
        assertEquals("a", grid.getItemAtPosition(2));
        assertEquals("c", grid.getItemAtPosition(4));
        assertNull(grid.getItemAtPosition(5));
        // Header position 0 and footer position 6 are not enabled, while position 3, data item b,
        // is enabled.
        assertFalse(grid.getAdapter().isEnabled(0));
        assertTrue(grid.getAdapter().isEnabled(3));
        assertFalse(grid.getAdapter().isEnabled(6));

        // The header and footer span the grid's content width, which is the width less left and
        // right padding, not one column.
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        assertEquals(width, header.getWidth());
        assertEquals(width, footer.getWidth());
        // Relies on every row being laid out from position 0, so the child index equals the
        // adapter position.
        View a = grid.getChildAt(2);
        View c = grid.getChildAt(4);
        assertEquals("a", ((TextView) a).getText().toString());
        assertTrue(a.getTop() >= ((View) header.getParent()).getBottom());
        assertTrue(((View) footer.getParent()).getTop() >= c.getBottom());
    }

}
