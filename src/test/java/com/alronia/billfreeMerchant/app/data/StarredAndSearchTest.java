/*
 * Checks the starred list and the search results, which FilteredBillsActivity shows with a
 * displayList mode taken from the intent: 2 for starred and 5 for search. It also checks that
 * tapping a row opens the slider at that position in the same mode. Views are found by type
 * through a walk of the window's view tree.
 */
package com.alronia.billfreeMerchant.app.data;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronia.billfreeMerchant.app.BillListActivity;
import com.alronia.billfreeMerchant.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarredAndSearchTest {

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static FilteredBillsActivity opened(Activity from, int displayList) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FilteredBillsActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as 0, so it fails against both modes used here.
        assertEquals(displayList, intent.getIntExtra("displayList", 0));
        FilteredBillsActivity list = Robolectric.buildActivity(FilteredBillsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static FilteredBillsActivity search(BillListActivity bills, String query) {
        // Passing true submits the query, which starts the search list.
        find(bills.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        return opened(bills, 5);
    }

    /** Taps the row at position and returns the name on the slider page it opens. */
    private static String tapAndShow(FilteredBillsActivity list, int position, int displayList) {
        RecyclerView rows = find(list.getWindow().getDecorView(), RecyclerView.class);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(displayList, intent.getIntExtra("displayList", 0));
        // The default of -1 makes a missing position fail.
        assertEquals(position, intent.getIntExtra("position", -1));
        Robolectric.buildActivity(BillSliderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BillPreviewFragment page = (BillPreviewFragment) BillSliderActivity.pagerAdapter.instantiateItem(
                BillSliderActivity.viewPager, BillSliderActivity.viewPager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.name)).getText().toString();
    }

    private static int rows(FilteredBillsActivity list) {
        return find(list.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount();
    }

    @Test
    public void starredBillsOpenInTheSlider() {
        BillListActivity bills = openBillList();
        // row() binds a fresh holder, so its bookmark tap stars the bill at that position without
        // the row being on screen.
        row(list(bills), 1).bookmarkIcon.performClick();
        row(list(bills), 4).bookmarkIcon.performClick();

        shadowOf(bills).clickMenuItem(R.id.action_starred);
        FilteredBillsActivity starred = opened(bills, 2);
        assertEquals(2, rows(starred));
        // Position 1 of the starred list is the second starred bill, and the slider opens on it in
        // mode 2.
        assertEquals("Meera Iyer", tapAndShow(starred, 1, 2));

        // the bill list, still there under the starred one, keeps its own mode
        list(bills).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The bill list still starts the slider in mode 1.
        assertEquals(1, shadowOf(bills).getNextStartedActivity().getIntExtra("displayList", 0));
    }

    @Test
    public void searchFindsByNameAndByDescription() {
        BillListActivity bills = openBillList();

        FilteredBillsActivity found = search(bills, "Priya");
        // Priya's bills 25, 20, 15 and 10 of the 23 stored
        assertEquals(4, rows(found));
        // The slider page at search position 1 is a bill of the same customer, in mode 5.
        assertEquals("Priya Sharma", tapAndShow(found, 1, 5));

        // groceries: bills 24, 18, 12 and 6, newest first, as the slider pages them
        found = search(bills, "groceries");
        assertEquals(4, rows(found));
        // Position 1 of the grocery results is bill 18, which names a different customer than
        // position 0.
        assertEquals("Rohan Das", tapAndShow(found, 1, 5));
    }

    @Test
    public void scrolledSearchListShowsEachPositionsOwnRow() {
        // "for": bills 103, 24, 23, 22, 18, 17, 16, 12, 11, 10, 6 and 101, more than the screen holds
        RecyclerView rows = find(search(openBillList(), "for").getWindow().getDecorView(), RecyclerView.class);
        assertEquals(12, rows.getAdapter().getItemCount());
        for (int step = 0; step < 12; step++) {
            // Twelve steps of 100 pixels scroll past the screen, so holders get recycled for new
            // positions.
            rows.scrollBy(0, 100);
            for (int i = 0; i < rows.getChildCount(); i++) {
                BillListAdapter.BillViewHolder shown = (BillListAdapter.BillViewHolder) rows.getChildViewHolder(rows.getChildAt(i));
                // Each visible holder's amount must equal a freshly bound holder's amount for its
                // adapter position, so a recycled holder never shows another row's data.
                assertEquals(row(rows, shown.getAdapterPosition()).amountText.getText().toString(), shown.amountText.getText().toString());
            }
        }
    }

    @Test
    public void searchWithoutMatchListsNothing() {
        // A query with no match opens the search list with zero rows rather than skipping it.
        assertEquals(0, rows(search(openBillList(), "nothing-like-this")));
    }
}
