/*
 * Reads and flips a bill's starred column through the bill content provider, addressing one bill
 * by appending its id to the table URI. toggleStarred reads the current value with getStarred and
 * writes back the opposite.
 */
package com.alronia.billfreeMerchant.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alronia.billfreeMerchant.app.data.BillContract;

public class StarredManager {
    private Context context;
    private int starredValue = 100;
    private int toggledValue = 101;

    public StarredManager(Context context) {

        this.context = context;
    }

    public int getStarred(long billId) {
        //get bill from local database
        Uri bills = BillContract.BillTable.contentUri; Uri billsUri = bills.buildUpon().appendPath(String.valueOf
                (billId)).build();
        //query the starred column of the bill
        String[] projection = {
                "starred"
        };
        String selection = null;
        String selectionArgs[] = null;
        Cursor cursor = context.getContentResolver().query(billsUri,projection,selection,selectionArgs,null);
        // When no row matches, the field keeps its previous value, 100 at first, and that value is
        // returned.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            starredValue = cursor.getInt(0);
        }

        cursor.close();
        return starredValue;

    }
    public int toggleStarred(long billId) {
        //get bill from local database
        Uri bills = BillContract.BillTable.contentUri; Uri billsUri = bills.buildUpon().appendPath(String.valueOf
                (billId)).build();
        // This local value hides the field of the same name; only 0 and 1 lead to an update.
        int starredValue = getStarred(billId);
        if (starredValue == 0) {
            toggledValue = 1;
            ContentValues contentValues = new ContentValues();
            contentValues.put("starred", toggledValue);
            //update database
            context.getContentResolver().update(billsUri, contentValues, null, null);
        }
        else if (starredValue == 1) {
            toggledValue = 0;
            ContentValues contentValues = new ContentValues();
            contentValues.put("starred", toggledValue);
            //update database
            context.getContentResolver().update(billsUri, contentValues, null, null);
        }

            // For any other value, such as 100 from a missing bill, nothing is written and the
            // last toggled value, 101 at first, is returned.
            return toggledValue;


    }
}
