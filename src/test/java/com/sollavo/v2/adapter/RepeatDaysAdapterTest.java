/*
 * Checks that RepeatDaysAdapter ticks the stored repeat days in a multiple-choice ListView when
 * rows are first shown, and that showing the rows again after the user changes them keeps the
 * user's ticks. The adapter reports ticks through its select listener, wired to the list's
 * setItemChecked. Rows run Sunday to Saturday, so a row is its Calendar day constant minus one:
 * MONDAY 2 and FRIDAY 6 become rows 1 and 5.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepeatDaysAdapterTest {

    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    @Test
    public void storedRepeatDaysAreTickedOnceAndTheUsersChangesStay() {
        PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<>(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)));
        Context context = RuntimeEnvironment.getApplication();
        final ListView days = new ListView(context);
        days.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        RepeatDaysAdapter adapter = new RepeatDaysAdapter(context, R.layout.simple_list_item_multiple_choice, DAYS);
        // Passes the adapter's ticks into the list's own checked positions, which assertChecked
        // reads.
        adapter.setSelectListener(days::setItemChecked);
        days.setAdapter(adapter);

        layout(days);
        assertChecked(days, 1, 5);

        // The user unticks Monday and ticks Sunday; rows shown again keep that.
        days.setItemChecked(1, false);
        days.setItemChecked(0, true);
        // Rebinding every row is the point where the stored days could be ticked again; stored
        // Monday must stay unticked, so rows 0 and 5 are expected, not 1.
        adapter.notifyDataSetChanged();
        layout(days);
        assertChecked(days, 0, 5);
    }

    private static void layout(ListView list) {
        // Layout is what makes the ListView bind rows through its adapter; exact sizes keep the
        // pass independent of any parent.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static void assertChecked(ListView list, Integer... rows) {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int row = 0; row < DAYS.length; row++) {
            // All seven rows are checked, so an extra tick fails as well as a missing one;
            // SparseBooleanArray.get gives false for rows never set.
            assertEquals("row " + row, Arrays.asList(rows).contains(row), checked.get(row));
        }
    }
}
