/*
 * Asks MenuListAdapter for row 0, then for row 2 with row 0's view passed back for reuse, and
 * checks that the holder stored as the view's tag and the row's label follow the new position
 * rather than the old one.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The long-press message menu: each row runs the action it shows, also when its view is recycled. */
@RunWith(RobolectricTestRunner.class)
public class MenuListAdapterTest {

    @Test
    public void aRecycledRowTakesTheActionOfItsNewPosition() {
        // copy (7), forward (8), delete (3)
        MenuListAdapter adapter = new MenuListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<Integer>(Arrays.asList(7, 8, 3)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        // Passing row as the convert view is how a list recycles rows, so the adapter must rebind
        // a view it already holds.
        View recycled = adapter.getView(2, row, parent);

        MenuListAdapter.MenuItemViewHolder holder = (MenuListAdapter.MenuItemViewHolder) recycled.getTag();
        // Position 2 holds menu id 3, while the recycled view was built for id 7.
        assertEquals(3, holder.menuId);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.rbbn.wfc.R.string.menu_delete),
                ((TextView) recycled.findViewById(com.rbbn.wfc.R.id.text)).getText().toString());
    }
}
