/*
 * Names the provider URIs, tables and columns shared by the database helper, the content provider
 * and the screens that query them. Each table class holds SQL names, and each content URI is the
 * authority URI with a table name appended, which the provider's URI matcher parses back into a
 * table code. Bill rows live in billTable with a copy of their searchable fields in ftsTable, and
 * both tables carry billId, which the provider uses to keep the two in step. The two column arrays
 * are ready-made projections for those tables.
 */
package com.alronia.billfreeMerchant.app.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract class.
 * All the information about the tables in the database is listed here.
 */

public class BillContract {

    // Base URI of the provider; table URIs are appended to it
    public static final Uri contentUri= Uri.parse("content://com.alronia.billfreeMerchant.app");

    /**
     * Projection over billTable for the bill pager; every name here must exist as a billTable
     * column or SQLite rejects the query.
     */
    public static final String[] billColumns={BillTable._ID,BillTable.BILL_AMOUNT_COLUMN,BillTable.BILL_DATE_COLUMN,
            BillTable.BILL_FILE_COLUMN,BillTable.CUSTOMER_PHONENO_COLUMN,BillTable.CUSTOMER_NAME_COLUMN,
            BillTable.USER_ID_COLUMN,BillTable.UNIQUE_NAME_COLUMN,BillTable.STARRED_COLUMN, BillTable.BILL_MIME_COLUMN,
            BillTable.BILL_FORMAT_COLUMN,BillTable.AWS_DOWNLOAD_STATUS_COLUMN,BillTable.AWS_ADDRESS_COLUMN,
            BillTable.BILL_DESCRIPTION_COLUMN,BillTable.ORIGINAL_NAME_COLUMN,BillTable.BILL_FILE_SIZE_COLUMN,
            BillTable.STARRED_COLUMN,BillTable.BILL_ID_COLUMN,BillTable.BILL_DESCRIPTION_COLUMN};

    /**
     * Column set for search results. description exists only in ftsTable, so this fits queries
     * on ftsTable. Its _ID column is never filled, so each row's rowid serves as _ID.
     */
    public static final String[] summaryColumns={"rowid AS "+BillTable._ID,BillTable.BILL_ID_COLUMN,BillTable.CUSTOMER_PHONENO_COLUMN,
            FtsTable.DESCRIPTION_COLUMN,BillTable.BILL_AMOUNT_COLUMN,BillTable.BILL_DATE_COLUMN,BillTable.ORIGINAL_NAME_COLUMN,
            BillTable.CUSTOMER_NAME_COLUMN};


    /**
     * Package-private, so only this package sees these names; it has no content URI, and the
     * provider builds requestTable paths from TABLE_NAME.
     */
    static class RequestTable implements BaseColumns{

        //Path Constants
        public static final String PATH_ACTION ="request";

        public static final String TABLE_NAME = "requestTable";

        public static final String REQUEST_BILL_ID = "requestBillId";
        public static final String FLAG = "flagInRequest";
        public static final String JSON_REQUEST = "contentItem";

        public static final String REQUEST_BILL_ID_SERVER ="requestBillIdServer";

        public static final String TIME_STAMP_COLUMN = "timeStamp";
        public static final String COLUMN_1 = "Column1";
        public static final String COLUMN_2 = "Column2";
        public static final String REQUEST_ACTION="requestAction";

}

    public static class BillTable implements BaseColumns{

        public static final String TABLE_NAME = "billTable";

        /**
         * Appends billTable to the authority URI; a numeric segment after it selects rows by
         * billId, not by _ID, in the provider.
         */
        public static final Uri contentUri=Uri.withAppendedPath(BillContract.contentUri,TABLE_NAME);

        /**
         * Ties a bill row to its ftsTable row; item URIs, updates and deletes in the provider all
         * match on this column.
         */
        public static final String BILL_ID_COLUMN ="billId";
        public static final String BILL_AMOUNT_COLUMN="billAmount";
        public static final String BILL_DATE_COLUMN = "billDate";
        public static final String BILL_FILE_COLUMN = "billFile";
        public static final String CUSTOMER_PHONENO_COLUMN = "customerPhoneNumber";
        public static final String CUSTOMER_NAME_COLUMN = "customerName";
        public static final String USER_ID_COLUMN ="userId";
        public static final String UNIQUE_NAME_COLUMN="unique_name";
        public static final String STARRED_COLUMN = "starred";
        public static final String BILL_MIME_COLUMN="billMimeType";
        public static final String BILL_FORMAT_COLUMN="billFileFormat";
        public static final String AWS_DOWNLOAD_STATUS_COLUMN="awsDownloadStatus";
        public static final String AWS_ADDRESS_COLUMN="awsAddress";
        public static final String ORIGINAL_NAME_COLUMN="original_name";
        public static final String BILL_TYPE_COLUMN="billType";
        /**
         * Same text as FtsTable.TABLE_NAME, so either constant names the search table.
         */
        public static final String FTS_TABLE_NAME="ftsTable";
        public static final String BILL_DESCRIPTION_COLUMN="billDescription";
        public static final String BILL_FILE_SIZE_COLUMN="billFileSize";
        /**
         * Same column name as RequestTable.FLAG; in billTable it defaults to 0.
         */
        public static final String FLAG_IN_REQUEST= "flagInRequest";

    }

    /**
     * Column names for the full-text search table; apart from description they repeat BillTable's
     * names, so the same constants work in both tables.
     */
    public static class FtsTable{

        /**
         * TABLE_NAME is a compile-time constant, so using it above its declaration still yields
         * the ftsTable path.
         */
        public static final Uri contentUri=Uri.withAppendedPath(BillContract.contentUri,FtsTable.TABLE_NAME);
        public static final String TABLE_NAME="ftsTable";
        public static final String BILL_AMOUNT_COLUMN="billAmount";
        public static final String DESCRIPTION_COLUMN="description";
        public static final String CUSTOMER_PHONENO_COLUMN = "customerPhoneNumber";
        public static final String CUSTOMER_NAME_COLUMN = "customerName";
        public static final String ORIGINAL_NAME_COLUMN ="original_name";
        public static final String BILL_DATE_COLUMN="billDate";
        public static final String BILL_ID_COLUMN="billId";

    }
    /**
     * Single users are looked up through userTable/<n> by userSerialId, the id saved from the
     * login data, rather than by _ID.
     */
    public static class UserTable implements  BaseColumns{

        public static final Uri contentUri=Uri.withAppendedPath(BillContract.contentUri,UserTable.TABLE_NAME);
        public static final String TABLE_NAME="userTable";

        public static final String USER_SERIAL_ID="userSerialId";
        public static final String USER_FIRST_NAME ="userFirstName";
        public static final String USER_LAST_NAME="userLastName";
        public static final String USER_SUMMARY_COLUMN="user_summary";
        public static final String USER_EMAIL="userEmail";
        public static final String USER_NAME="userName";
        public static final String USER_TOKEN="userToken";
        public static final String USER_PHONE_COLUMN="phone";
        public static final String USER_EMAIL_VERIFIED_COLUMN="user_email_verified";
        public static final String USER_PHONE_VERIFIED_COLUMN="user_phone_verified";
        public static final String DATE_ADDED_COLUMN ="date_added";
        public static final String DATE_UPDATED_COLUMN ="date_updated";
        public static final String USER_STATUS_COLUMN="userStatus";
        public static final String USER_DISPLAY_PIC_COLUMN="userDisplayPic";
    }

    /**
     * Example: id 42 gives billTable/42 under the authority, which the provider reads as billId
     * 42.
     */
    public Uri getBillUri(long id){
        return Uri.withAppendedPath(BillTable.contentUri,String.valueOf(id));
    }

    /**
     * Builds ftsTable/<search>; the provider notifies this URI after a bill update with the billId
     * as the segment, and only a numeric segment matches its per-bill query.
     */
    public Uri getSearchUri(String search){
        return FtsTable.contentUri.buildUpon().appendPath(search).build();
    }



}
