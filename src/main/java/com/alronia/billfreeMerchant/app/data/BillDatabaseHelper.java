/*
 * Creates the SQLite file behind the bill provider: one full-text search table and three ordinary
 * tables for bills, users and requests, all named through BillContract. The SQL strings are built
 * once per helper instance and run in onCreate, which SQLiteOpenHelper calls only when the
 * database file does not yet exist. The schema stays at version 1 and onUpgrade does nothing, so a
 * changed string reaches only newly created databases.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillDatabaseHelper extends SQLiteOpenHelper {


    Context context;

    /**
     * FTS3 ignores declared types and constraints, so the key wording on _id has no effect and
     * every column accepts any value; the column list mirrors BillContract.FtsTable.
     */
    String ftsCreateSql="CREATE VIRTUAL TABLE "+BillContract.BillTable.FTS_TABLE_NAME+
            " USING fts3 ("
            +BillContract.BillTable._ID+" Integer Primary Key Autoincrement, "
            +BillContract.BillTable.BILL_ID_COLUMN+", "
            +BillContract.BillTable.BILL_AMOUNT_COLUMN+", "
            +BillContract.BillTable.CUSTOMER_PHONENO_COLUMN+", "
            +BillContract.BillTable.CUSTOMER_NAME_COLUMN+", "
            +BillContract.FtsTable.DESCRIPTION_COLUMN+", "
            +BillContract.BillTable.ORIGINAL_NAME_COLUMN+" Text, "
            +BillContract.BillTable.BILL_DATE_COLUMN+ ");";

    /**
     * userId, customerPhoneNumber, billType, billDate and starred must be given; billAmount,
     * awsDownloadStatus and flagInRequest default to 0. An insert missing a required value fails,
     * and SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    String billCreateSql="Create Table "+BillContract.BillTable.TABLE_NAME +
            " ("+BillContract.BillTable._ID+" Integer Primary Key Autoincrement, "
            +BillContract.BillTable.USER_ID_COLUMN+" Text not null, "
            +BillContract.BillTable.CUSTOMER_PHONENO_COLUMN+" Text not null, "
            +BillContract.BillTable.BILL_TYPE_COLUMN  + " Text not null, "
            +BillContract.BillTable.CUSTOMER_NAME_COLUMN+" Text, "
            +BillContract.BillTable.BILL_AMOUNT_COLUMN+" Integer not null default 0, "
            +BillContract.BillTable.BILL_DATE_COLUMN+" Text not null, "
            +BillContract.BillTable.STARRED_COLUMN+" Integer not null, "
            +BillContract.BillTable.BILL_DESCRIPTION_COLUMN+ " Text, "
            +BillContract.BillTable.BILL_FILE_COLUMN+" Text, "
            +BillContract.BillTable.UNIQUE_NAME_COLUMN+ " Text, "
            +BillContract.BillTable.BILL_FORMAT_COLUMN+ " Text, "
            +BillContract.BillTable.ORIGINAL_NAME_COLUMN+ " Text, "
            +BillContract.BillTable.BILL_MIME_COLUMN+ " Text, "
            +BillContract.BillTable.AWS_ADDRESS_COLUMN+ " Text, "
            +BillContract.BillTable.AWS_DOWNLOAD_STATUS_COLUMN + " Integer not null default 0, "
            +BillContract.BillTable.BILL_FILE_SIZE_COLUMN +" Text, "
            +BillContract.BillTable.FLAG_IN_REQUEST +" Integer not null default 0, "
            +BillContract.BillTable.BILL_ID_COLUMN+" integer );";
    
    /**
     * userEmail and userFirstName are the only not-null columns; userSerialId holds the id from
     * the login data, which the provider's userTable/<n> query matches.
     */
    String userCreateSql="Create Table "+BillContract.UserTable.TABLE_NAME +
            " ("+BillContract.UserTable._ID+" Integer Primary key autoincrement, "
            +BillContract.UserTable.USER_SERIAL_ID+" integer, "
            +BillContract.UserTable.USER_EMAIL+ " Text not null, "
            +BillContract.UserTable.USER_FIRST_NAME+" Text not null, "
            +BillContract.UserTable.USER_LAST_NAME+" Text, "
            +BillContract.UserTable.USER_NAME+" Text, "
            +BillContract.UserTable.USER_TOKEN+" Text, "
            +BillContract.UserTable.USER_PHONE_COLUMN+" Text, "
            +BillContract.UserTable.USER_SUMMARY_COLUMN+" Text, "
            +BillContract.UserTable.USER_EMAIL_VERIFIED_COLUMN+" Text, "
            +BillContract.UserTable.USER_PHONE_VERIFIED_COLUMN +  " Text, "
            +BillContract.UserTable.DATE_ADDED_COLUMN+" Text, "
            +BillContract.UserTable.DATE_UPDATED_COLUMN+" Text, "
            +BillContract.UserTable.USER_STATUS_COLUMN+" Text, "
            +BillContract.UserTable.USER_DISPLAY_PIC_COLUMN+" Text);";

    /**
     * requestBillId and requestAction are required, and flagInRequest defaults to 10 when an
     * insert leaves it out; the provider's requestTable/<n> query matches requestBillId.
     */
    String requestCreateSql="Create Table "+BillContract.RequestTable.TABLE_NAME +
            " ("+BillContract.RequestTable._ID+" Integer Primary key autoincrement, "

            +BillContract.RequestTable.REQUEST_BILL_ID+" integer not null, "
            +BillContract.RequestTable.REQUEST_BILL_ID_SERVER+" integer, "
            +BillContract.RequestTable.FLAG+" Integer not null default 10, "
            +BillContract.RequestTable.JSON_REQUEST+" text, "
            +BillContract.RequestTable.TIME_STAMP_COLUMN+" text, "
            +BillContract.RequestTable.COLUMN_1+" text, "
            +BillContract.RequestTable.COLUMN_2+" text, "
            +BillContract.RequestTable.REQUEST_ACTION+" Text not null);";
    
    public BillDatabaseHelper(Context context) {
        // Opens or creates billfreemerchant.db at schema version 1 with the default cursor
        // factory.
        super(context, "billfreemerchant.db", null, 1);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, all
        // four tables are rolled back and creation is tried again on the next open.
        sqLiteDatabase.execSQL(ftsCreateSql);
        sqLiteDatabase.execSQL(billCreateSql);
        sqLiteDatabase.execSQL(userCreateSql);
        sqLiteDatabase.execSQL(requestCreateSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
