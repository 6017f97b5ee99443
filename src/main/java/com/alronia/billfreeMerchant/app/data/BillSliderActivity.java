/*
 * Shows bills one per page in a ViewPager, choosing the rows from an intent extra: recent bills,
 * recent starred bills, or bills matching a search term joined to their full-text rows. onCreate
 * runs the query once, keeps the cursor for the activity's life and hands it to a
 * CursorPagerAdapter whose createFragment turns a cursor row into arguments for a
 * BillPreviewFragment. A customer's label comes from the device contacts when permission allows,
 * otherwise from the stored name or phone. The cursor is closed in onDestroy.
 */
package com.alronia.billfreeMerchant.app.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.alronia.billfreeMerchant.app.R;
import com.alronia.billfreeMerchant.app.data.BillContract.BillTable;
import com.alronia.billfreeMerchant.app.data.BillContract.FtsTable;
import com.alronia.billfreeMerchant.app.util.AppUtils;

public class BillSliderActivity extends AppCompatActivity {


    /**
     * Static, so the pager and adapter of the most recently created instance are reachable by
     * class name.
     */
    public static ViewPager viewPager;
    public static CursorPagerAdapter pagerAdapter;
    /**
     * displayList picks the query in onCreate; startPosition is the first page shown.
     */
    public int startPosition, displayList;
    public String searchQuery;
    private Cursor cursor;
    String selection;
    private boolean loaded = false;



    /**
     * Looks the number up in the device contacts and returns the first match's display name, or
     * null when nothing matches or no cursor comes back; the cursor is closed in every case. The
     * caller checks READ_CONTACTS first.
     */
    public String getContactName(String phoneNumber) {
        String name = null;
        // The number is URI-encoded so characters such as "+" or spaces stay within one path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String projection[] = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // We got a result.
                cursor.moveToNext();
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_slider);


        Uri uri = BillContract.BillTable.contentUri;

        getSupportActionBar().setTitle("Bill Free-Merchant");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // "position" is the page to open first, given as a position in the cursor.
        Intent intent = getIntent();
        // A missing extra gives 0, which falls to the default case.
        displayList = intent.getIntExtra("displayList", 0);
        startPosition = intent.getIntExtra("position", 0);
        searchQuery = intent.getStringExtra("search");


        viewPager = (ViewPager) findViewById(R.id.container);

        // A direct database handle, used only by the search case, which needs a raw join that the
        // provider's URIs do not offer.
        BillDatabaseHelper dbHelper = new BillDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();



        // Every case except the default keeps bills whose billDate is at or after this value,
        // compared as text.
        String startDate = AppUtils.getStartDate(this);
        switch (displayList) {
            // 1: all bills from the start date, newest date first and, within a date, highest
            // billId first.
            case 1:
                selection = BillTable.BILL_DATE_COLUMN + " >=? ";
                String args[] = {startDate};

                cursor = getContentResolver().query(uri, null, selection, args, BillTable.BILL_DATE_COLUMN + " DESC , " + BillTable.BILL_ID_COLUMN + " DESC ");
                break;

            // 2: the same ordering for bills whose starred value is 1, limited to the billColumns
            // projection.
            case 2:
                selection = BillTable.STARRED_COLUMN + " =? And " + BillTable.BILL_DATE_COLUMN + " >=?";
                String[] args1 = {String.valueOf(1), startDate};
                String[]columns= BillContract.billColumns;
                cursor = getContentResolver().query(uri, columns, selection, args1, BillTable.BILL_DATE_COLUMN + " DESC , " + BillTable.BILL_ID_COLUMN + " DESC ");
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                break;

            // 5: search. The join pairs each bill with its search row by billId, MATCH against the
            // table name searches every ftsTable column, and the term is wrapped in asterisks.
            // This cursor comes straight from SQLite, so it has no notification URI and does not
            // reload on provider changes.
            case 5:
                cursor = db.rawQuery("SELECT * From " + BillTable.TABLE_NAME + " p1 "
                                + "INNER JOIN " + FtsTable.TABLE_NAME + " p2 "
                                + "on p1." + BillTable.BILL_ID_COLUMN + "=p2." + BillTable.BILL_ID_COLUMN
                                + " WHERE p2." + FtsTable.TABLE_NAME + " MATCH ? AND p1." + BillTable.BILL_DATE_COLUMN + " >=? "
                                + "ORDER BY " + BillTable.BILL_DATE_COLUMN + " DESC , " + BillTable.BILL_ID_COLUMN + " DESC ",
                        new String[]{"*" + searchQuery + "*", startDate});

                if (cursor != null) {
                    cursor.moveToFirst();
                }
                break;

            // Any other displayList leaves cursor null.
            default:
                cursor = null;
                break;
        }

        // getCount is overridden to read this activity's cursor field.
        pagerAdapter = new CursorPagerAdapter(this, getSupportFragmentManager(), cursor) {
            @Override
            public Fragment createFragment(Context context, Cursor cursor) {
                // listType is always 1 here; itemId carries _ID, and billId is stored under its
                // column name as the key.
                BillPreviewFragment fragment = new BillPreviewFragment();
                Bundle args = new Bundle();
                args.putInt("listType", 1);
                args.putLong("itemId", cursor.getLong(cursor.getColumnIndexOrThrow(BillTable._ID)));
                args.putLong(BillTable.BILL_ID_COLUMN, cursor.getLong(cursor.getColumnIndexOrThrow(BillTable.BILL_ID_COLUMN)));
                // String.valueOf turns a null phone into the text "null", so the equals checks
                // below never meet null.
                String phone=String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.CUSTOMER_PHONENO_COLUMN)));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(BillTable.CUSTOMER_NAME_COLUMN));

                // Label precedence, lowest to highest: the phone, or a fixed text for the
                // "INVALID" marker, then the stored customer name, then a contact name found with
                // READ_CONTACTS. Example: stored name null, phone "INVALID" and no contact gives
                // "Customer with invalid phone number".
                if (name != null) {
                    args.putString("name", name);
                } else if(phone.equals("INVALID")) {
                    args.putString("name", "Customer with invalid phone number");
                }
                else{
                    args.putString("name", phone);
                }
                if(ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED) {
                    String contactName=getContactName(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.CUSTOMER_PHONENO_COLUMN))));
                    if(contactName!=null)
                        args.putString("name", contactName);
                }


                if(phone.equals("INVALID")) {
                    args.putString("phone", "An invalid phoneNo was found.");
                }
                else {
                    args.putString("phone", phone);
                }

                // %,d groups thousands by the default locale, e.g. 1234567 becomes "1,234,567" in
                // an English locale.
                args.putString("amount", String.format("%,d", cursor.getInt(cursor.getColumnIndexOrThrow(BillTable.BILL_AMOUNT_COLUMN))));

                args.putString("date", AppUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.BILL_DATE_COLUMN))));
                // Text columns go through String.valueOf, so a null arrives as "null"; mimeType is
                // passed as is and may be null.
                args.putString("description", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.BILL_DESCRIPTION_COLUMN))));
                args.putString("fileName", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.ORIGINAL_NAME_COLUMN))));
                args.putString("mimeType", cursor.getString(cursor.getColumnIndexOrThrow(BillTable.BILL_MIME_COLUMN)));
                args.putString("extension", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.BILL_FORMAT_COLUMN))));
                args.putString("fileAddress", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.BILL_FILE_COLUMN))));
                args.putString("fileSize", String.valueOf(AppUtils.formatFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(BillTable.BILL_FILE_SIZE_COLUMN)))));
                args.putInt("fileStatus", cursor.getInt(cursor.getColumnIndexOrThrow(BillTable.AWS_DOWNLOAD_STATUS_COLUMN)));
                args.putString("awsFilePath", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(BillTable.AWS_ADDRESS_COLUMN))));
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // Reads the activity's cursor, not a copy held by the adapter.
                return BillSliderActivity.this.cursor.getCount();
            }

        };


        viewPager.setAdapter(pagerAdapter);
        // Jumps to the page requested by the "position" extra.
        viewPager.setCurrentItem(startPosition);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor opened in onCreate, the pages' only data source.
        cursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, finishes the activity and returns to the
        // caller.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
