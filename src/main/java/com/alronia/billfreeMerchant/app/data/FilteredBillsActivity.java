/*
 * Reads the list kind and the query from the intent and runs one content-provider query in
 * onCreate. The result is shown through a BillListAdapter in a RecyclerView that fills the whole
 * screen. The cursor stays open for the adapter while the activity lives and is closed in
 * onDestroy.
 */
package com.alronia.billfreeMerchant.app.data;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alronia.billfreeMerchant.app.data.BillContract.BillTable;
import com.alronia.billfreeMerchant.app.data.BillContract.FtsTable;
import com.alronia.billfreeMerchant.app.util.AppUtils;

/**
 * Lists the starred bills ("displayList" 2) or the bills matching "search" (5) since the start
 * date, in BillSliderActivity's order for that list, so a tap opens the slider at that bill.
 */
public class FilteredBillsActivity extends AppCompatActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra, or any value other than 5, takes the starred branch.
        int displayList = getIntent().getIntExtra("displayList", 2);
        String searchQuery = getIntent().getStringExtra("search");
        String startDate = AppUtils.getStartDate(this);
        // Newest date first; the bill id orders bills that share a date.
        String order = BillTable.BILL_DATE_COLUMN + " DESC , " + BillTable.BILL_ID_COLUMN + " DESC ";

        if (displayList == 5) {
            getSupportActionBar().setTitle(searchQuery);
            // Search reads the full-text table with the summary columns; starred reads the bill
            // table with the full bill columns.
            cursor = getContentResolver().query(FtsTable.contentUri, BillContract.summaryColumns,
                    FtsTable.TABLE_NAME + " MATCH ? AND " + FtsTable.BILL_DATE_COLUMN + " >=? ",
                    new String[]{"*" + searchQuery + "*", startDate}, order);
        } else {
            getSupportActionBar().setTitle("Starred");
            cursor = getContentResolver().query(BillTable.contentUri, BillContract.billColumns,
                    BillTable.STARRED_COLUMN + " =? And " + BillTable.BILL_DATE_COLUMN + " >=?",
                    new String[]{"1", startDate}, order);
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BillListAdapter(this, cursor, displayList, searchQuery));
        setContentView(recyclerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only here, because the adapter reads rows from it for as long as the list is
        // shown.
        cursor.close();
    }
}
