/*
 * Checks how SectionsListViewAdapter flattens sections into rows: each section gives one header
 * row and then one row per item, and positions count the headers too. Two Monday shows and one
 * Tuesday show give 3 items plus 2 headers, 5 rows. The anonymous subclass records each bind in
 * order, and the loop creates and binds every position by hand, so no RecyclerView layout is
 * needed.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.view.ShowCellView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionsListViewAdapterTest {

    @Test
    public void eachDayIsAHeaderFollowedByItsShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShowModel monday1 = new ShowModel("Morning", null, "2026-12-14T08:00:00");
        ShowModel monday2 = new ShowModel("Noon", null, "2026-12-14T12:00:00");
        ShowModel tuesday = new ShowModel("Evening", null, "2026-12-15T18:00:00");
        final List<String> bound = new ArrayList<>();
        // Overriding both bind hooks records what the adapter hands over: a section index for
        // headers, a flat position and the show for items.
        SectionsListViewAdapter adapter = new SectionsListViewAdapter(activity) {
            @Override
            public void getItemView(Object item, ShowCellView view, int position) {
                bound.add(position + ":" + ((ShowModel) item).getName());
            }

            @Override
            public void getSectionView(int sectionIndex, TextView header) {
                bound.add("day " + sectionIndex);
            }
        };
        adapter.setSections(new ArrayList<>(Arrays.asList(
                new ArrayList<Object>(Arrays.asList(monday1, monday2)),
                new ArrayList<Object>(Arrays.asList(tuesday)))));

        assertEquals(5, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(activity);
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The view type of each position decides whether a header or an item holder is
            // created.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
        }
        // Items keep flat positions that count headers: Noon is at 2 after header 0 and Morning,
        // Evening at 4 after header 1 at position 3.
        assertEquals(Arrays.asList("day 0", "1:Morning", "2:Noon", "day 1", "4:Evening"), bound);
    }
}
