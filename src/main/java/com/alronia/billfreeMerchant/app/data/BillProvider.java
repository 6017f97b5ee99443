/*
 * Serves the app's SQLite data through content URIs: a static UriMatcher turns each URI into a
 * table code, and each public method dispatches on that code to a table named in BillContract.
 * Bill inserts, bulk inserts and deletes also write or prune the ftsTable copy of each bill, keyed
 * by billId, so search follows billTable. A numeric last segment selects by billId, userSerialId
 * or requestBillId, not by _ID. Inserts, and updates or deletes that change rows, notify their
 * URI, and query registers each cursor on its URI so observers can reload. onCreate builds the
 * helper every other method uses.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alronia.billfreeMerchant.app.data.BillContract.BillTable;
import com.alronia.billfreeMerchant.app.data.BillContract.FtsTable;
import com.alronia.billfreeMerchant.app.data.BillContract.RequestTable;

public class BillProvider extends ContentProvider {

    /**
     * NO_MATCH is returned for any URI not added below, which sends each dispatch to its throwing
     * default branch, or to the base class in bulkInsert.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate; getWritableDatabase and getReadableDatabase open the file lazily on
     * first use.
     */
    private BillDatabaseHelper dbHelper;

    /**
     * Switch codes; they only need to differ from each other and from NO_MATCH.
     */
    private static final int billTable=100;
    private static final int billTable_billId=103;

    private static final int userTable=700;
    private static final int user_serialId =701;

    private static final int requestTable=800;
    private static final int request_bySerialId =801;
    private static final int requestTable_actionSerialId =802;

    private static final int ftsTable =900;
    private static final int fts_bySerialId=901;
    // Setting up the uri matcher to recognise the URI
    static {
        // "#" matches one numeric segment, so billTable/42 maps to billTable_billId while
        // billTable/abc matches nothing.
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.BillTable.TABLE_NAME, billTable);
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.BillTable.TABLE_NAME + "/#", billTable_billId);

        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.UserTable.TABLE_NAME, userTable);
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.UserTable.TABLE_NAME + "/#", user_serialId);


        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.RequestTable.TABLE_NAME, requestTable);
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.RequestTable.TABLE_NAME + "/#", request_bySerialId);
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.RequestTable.TABLE_NAME + "/" + BillContract.RequestTable.PATH_ACTION + "/#", requestTable_actionSerialId);

        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.FtsTable.TABLE_NAME, ftsTable);
        // Per-bill search rows, selected by billId.
        uriMatcher.addURI(BillContract.contentUri.getAuthority(), BillContract.FtsTable.TABLE_NAME + "/#", fts_bySerialId);

    }


    /**
     * An empty ContentValues returns 0 without opening the database. Otherwise the selection comes
     * from update(), which matches billId. When rows change, both the item URI and a search URI
     * are notified; the search URI is built from the billId carried in the values, not from the
     * item URI.
     */
    private int updateBills(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int updatedRows;
        if (contentValues.size() == 0) {
            updatedRows=0;
        } else {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            updatedRows = db.update(
                    BillTable.TABLE_NAME,
                    contentValues,
                    selection,
                    selectionArgs

            );
            // Observers hear nothing when no row matched.
            if (updatedRows > 0) {
                getContext().getContentResolver().notifyChange(uri,null);
                getContext().getContentResolver().notifyChange(new BillContract().getSearchUri(contentValues.getAsString(BillTable.BILL_ID_COLUMN)),null);
            }
        }
        return updatedRows;
    }

    /**
     * Validates, writes the bill and, if it was stored, a matching ftsTable row. Example:
     * billAmount -5 or a missing customerPhoneNumber throws before the database is touched. A
     * missing billDate or starred makes SQLite refuse the row, so no search row is written, yet
     * observers are still notified and the URI ends in /-1.
     */
    private Uri insertBill(Uri uri, ContentValues values) {


        // Check that the phone number is not null
        String phoneNumber = values.getAsString(BillTable.CUSTOMER_PHONENO_COLUMN);
        if (phoneNumber == null) {
            throw new IllegalArgumentException("Customer phone number required");
        }
        // Check that bill amount is not negative; without one the column's default 0 applies
        Integer billAmount = values.getAsInteger(BillTable.BILL_AMOUNT_COLUMN);
        if (billAmount != null && billAmount < 0) {
            throw new IllegalArgumentException("Valid Amount required");
        }


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // -1 means SQLite refused the row, for example a not-null column without a value.
        long id=db.insert(
                BillTable.TABLE_NAME,
                null,
                values);

        if(id!=-1){
            // The description lives in billDescription in billTable and in description in
            // ftsTable, so this one field is renamed while the rest keep their names.
            ContentValues ftsValues= new ContentValues();
            ftsValues.put(BillTable.CUSTOMER_PHONENO_COLUMN, String.valueOf(phoneNumber));
            ftsValues.put(BillTable.BILL_ID_COLUMN, values.getAsString(BillTable.BILL_ID_COLUMN));
            ftsValues.put(BillTable.ORIGINAL_NAME_COLUMN, values.getAsString(BillTable.ORIGINAL_NAME_COLUMN));
            ftsValues.put(BillTable.BILL_DATE_COLUMN, values.getAsString(BillTable.BILL_DATE_COLUMN));
            ftsValues.put(BillTable.BILL_AMOUNT_COLUMN, values.getAsString(BillTable.BILL_AMOUNT_COLUMN));
            ftsValues.put(FtsTable.DESCRIPTION_COLUMN, values.getAsString(BillTable.BILL_DESCRIPTION_COLUMN));

            // The bill and search inserts are separate statements with no transaction around them,
            // unlike bulkInsertBills.
            db.insert(
                    FtsTable.TABLE_NAME,
                    null,
                    ftsValues
            );
        }

        // Called whether or not the insert succeeded.
        getContext().getContentResolver().notifyChange(uri,null);

        // Appends the new _ID, or -1, e.g. billTable/7; query and delete read such a segment as a
        // billId.
        return ContentUris.withAppendedId(uri,id);

    }

    /**
     * No checks here; SQLite enforces the not-null userEmail and userFirstName, and a refused row
     * gives id -1 in the returned URI.
     */
    private Uri insertUser(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id=db.insert(
                BillContract.UserTable.TABLE_NAME,
                null,
                values
        );

        getContext().getContentResolver().notifyChange(uri,null);
        return ContentUris.withAppendedId(uri,id);


    }
    /**
     * Same shape as insertUser for requestTable; SQLite requires requestBillId and requestAction.
     */
    private Uri insertRequest(Uri uri, ContentValues values) {



        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id=db.insert(
                RequestTable.TABLE_NAME,
                null,
                values
        );

        getContext().getContentResolver().notifyChange(uri,null);
        return ContentUris.withAppendedId(uri,id);

    }

    /**
     * Inserts multiple bills, with their search entries, in one transaction
     * @param uri : Table URI
     * @param values List of values to be inserted
     * @return number of rows inserted
     */
    public int bulkInsertBills(Uri uri,ContentValues[] values) {
        // Counts only bills that were stored; search-row inserts are not counted, and a refused
        // bill is skipped without ending the loop.
        int numberOfRowsInserted =0;
        SQLiteDatabase  db = dbHelper.getWritableDatabase();
        // One transaction for all rows; an exception thrown in the loop skips
        // setTransactionSuccessful, so endTransaction rolls every row back.
        db.beginTransaction();
        long id;
        try {
            for (ContentValues cv : values) {
                id = db.insert(
                        BillTable.TABLE_NAME,
                        null,
                        cv);

                if (id != -1) {
                    ContentValues ftsValues= new ContentValues();
                    // Only a non-null customer name is put, so otherwise the search row leaves
                    // that column unset.
                    if(cv.getAsString(BillTable.CUSTOMER_NAME_COLUMN)!=null)
                        ftsValues.put(BillTable.CUSTOMER_NAME_COLUMN, cv.getAsString(BillTable.CUSTOMER_NAME_COLUMN));
                    ftsValues.put(BillTable.CUSTOMER_PHONENO_COLUMN, cv.getAsString(BillTable.CUSTOMER_PHONENO_COLUMN));
                    ftsValues.put(BillTable.BILL_ID_COLUMN, cv.getAsString(BillTable.BILL_ID_COLUMN));
                    ftsValues.put(BillTable.ORIGINAL_NAME_COLUMN, cv.getAsString(BillTable.ORIGINAL_NAME_COLUMN));
                    ftsValues.put(BillTable.BILL_DATE_COLUMN, cv.getAsString(BillTable.BILL_DATE_COLUMN));
                    ftsValues.put(BillTable.BILL_AMOUNT_COLUMN, cv.getAsString(BillTable.BILL_AMOUNT_COLUMN));
                    ftsValues.put(FtsTable.DESCRIPTION_COLUMN, cv.getAsString(BillTable.BILL_DESCRIPTION_COLUMN));
                    db.insert(
                            FtsTable.TABLE_NAME,
                            null,
                            ftsValues);

                    numberOfRowsInserted++;
                }
            }
            // Marks success; endTransaction in finally then commits, or rolls back if this line
            // was never reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies even when no row was inserted.
        getContext().getContentResolver().notifyChange(uri,null);
        return numberOfRowsInserted;
    }
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values){
        int rowsInserted;
        // Only the billTable URI takes the transactional path; the base ContentProvider.bulkInsert
        // calls insert once per value, so user and request URIs still work row by row and any
        // other URI throws.
        switch (uriMatcher.match(uri)){

            case billTable:

                rowsInserted=bulkInsertBills(uri,values);
                break;

            default: rowsInserted= super.bulkInsert(uri,values);
                break;
        }
        return rowsInserted;
    }
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {

        SQLiteDatabase db= dbHelper.getWritableDatabase();
        int rowsDeleted;

        switch (uriMatcher.match(uri)){
            case billTable:
                // Bills go first so the cleanup below sees only the remaining billIds. Its IS NOT
                // NULL filter matters because NOT IN against a list holding a NULL is never true,
                // so one bill without a billId would stop all pruning. Example: selection
                // "starred=?" with ["1"] removes starred bills, then every search row whose billId
                // no longer exists.
                rowsDeleted= db.delete(
                        BillContract.BillTable.TABLE_NAME,
                        selection,
                        selectionArgs
                );
                // Whatever the selection, the search rows of bills that are gone go too.
                db.delete(BillTable.FTS_TABLE_NAME,BillTable.BILL_ID_COLUMN+" NOT IN (SELECT "+BillTable.BILL_ID_COLUMN
                        +" FROM "+BillTable.TABLE_NAME+" WHERE "+BillTable.BILL_ID_COLUMN+" IS NOT NULL)",null);
                break;
            case billTable_billId:
                // For billTable/#, the URI number is matched against billId in both tables, as
                // query and update match it.
                String args[]= {String.valueOf(ContentUris.parseId(uri))};
                // Example: billTable/42 deletes billId 42 in both tables; rowsDeleted counts only
                // billTable rows.
                rowsDeleted = db.delete(
                        BillContract.BillTable.TABLE_NAME,
                        BillContract.BillTable.BILL_ID_COLUMN+"=?",
                        args
                );
                db.delete(FtsTable.TABLE_NAME,BillTable.BILL_ID_COLUMN+"=?",args);
                break;
            // User, request and search URIs cannot be deleted through the provider.
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
        // Observers are not told about a delete that removed nothing.
        if (rowsDeleted!=0)
            getContext().getContentResolver().notifyChange(uri,null);
        return rowsDeleted;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type;
        // Only three URI forms have a MIME type, a directory type for all bills and item types for
        // one bill or user; any other URI throws IllegalStateException.
        switch (uriMatcher.match(uri)) {
            case billTable:
                type= "vnd.android.cursor.dir/com.alronia.billfreeMerchant.app/billTable";
                break;
            case billTable_billId:
                type= "vnd.android.cursor.item/com.alronia.billfreeMerchant.app/billTable";
                break;
            case user_serialId:
                type= "vnd.android.cursor.item/com.alronia.billfreeMerchant.app/userTable";
                break;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + uriMatcher.match(uri));
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        Uri returnUri;

        // Only table-level URIs accept inserts; an item URI such as billTable/42 throws.
        switch (uriMatcher.match(uri)){
            case billTable:
                returnUri=insertBill(uri,values);
                break;
            case userTable:
                returnUri=insertUser(uri,values);
                break;
            case requestTable:
                returnUri=insertRequest(uri,values);
                break;
            default:
                throw new IllegalArgumentException("Insertion not supported for " + uri);
        }
        return returnUri;
    }

    @Override
    public boolean onCreate() {

        // Only builds the helper; the file opens on first use, and returning true reports that the
        // provider loaded.
        dbHelper= new BillDatabaseHelper(getContext());


        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {


        Cursor cursor;
        SQLiteDatabase db= dbHelper.getReadableDatabase();

        switch (uriMatcher.match(uri)){
            case billTable:
                 cursor = db.query(
                        BillContract.BillTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );

                break;

            // Matches billId, so billTable/42 returns only rows whose billId is 42; the caller's
            // selection and arguments are ignored.
            case billTable_billId: cursor=db.query(
                    BillTable.TABLE_NAME,
                    projection,
                    BillTable.BILL_ID_COLUMN+"=?",
                    new String []{String.valueOf(ContentUris.parseId(uri))},
                    null,
                    null,
                    sortOrder
            );
                break;

            case userTable:
                cursor= db.query(BillContract.UserTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case user_serialId:
                // userTable/<n> selects by userSerialId n, ignoring the caller's selection.
                cursor= db.query(BillContract.UserTable.TABLE_NAME,
                        projection,
                        BillContract.UserTable.USER_SERIAL_ID+"=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))},
                        null,
                        null,
                        sortOrder
                );
                break;
            case requestTable:
                cursor= db.query(RequestTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case request_bySerialId:
                // requestTable/<n> selects by requestBillId, so all requests for that bill come
                // back.
                cursor= db.query(RequestTable.TABLE_NAME,
                        projection,
                        RequestTable.REQUEST_BILL_ID+" =?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))},
                        null,
                        null,
                        sortOrder
                );
                break;
            case fts_bySerialId:
                // Search rows for one bill by billId; the caller's selection is ignored.
                String args[]= {String.valueOf(ContentUris.parseId(uri))};

                cursor=db.query(
                        FtsTable.TABLE_NAME,
                        projection,
                        BillTable.BILL_ID_COLUMN+"=?",
                        args,
                        null,
                        null,
                        sortOrder
                );
                break;
            case ftsTable:

                // The caller supplies the selection, such as a MATCH clause, and a projection such
                // as BillContract.summaryColumns.
                cursor= db.query(
                        FtsTable.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            default:throw new IllegalArgumentException("Cannot query unknown URI "+uri);
        }

        // Registers the cursor so a notifyChange on this URI tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {

        int updatedRows;

        switch (uriMatcher.match(uri)){
            case billTable_billId:
                // Only billTable/<n> can be updated, and only rows whose billId is n; the plain
                // table URI throws.
                updatedRows=updateBills(uri,values,BillContract.BillTable.BILL_ID_COLUMN+" =? ",new String []{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new IllegalArgumentException("Update is not supported for "+uri);
        }

        return updatedRows;
    }
}
