/*
 * Exercises the bill content provider through the app's ContentResolver, with each test counting
 * rows from an empty database. It covers checked inserts, bulk inserts, item URIs per table,
 * updates and deletes on bills, and MIME types. A bill and its full-text search row are checked
 * together. Inserting or deleting a bill adds or removes the matching row under the FTS URI, which
 * is keyed by billId.
 */
package com.alronia.billfreeMerchant.app.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alronia.billfreeMerchant.app.data.BillContract.BillTable;
import com.alronia.billfreeMerchant.app.data.BillContract.FtsTable;
import com.alronia.billfreeMerchant.app.data.BillContract.UserTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The request table's URI is built by appending its path to the contract's base URI.
     */
    private static final Uri REQUESTS = Uri.withAppendedPath(BillContract.contentUri, "requestTable");

    /**
     * Fills every column a valid bill carries. Tests remove one key or pass a null phone or
     * negative amount to make an invalid bill.
     */
    private static ContentValues bill(long billId, String phone, int amount) {
        ContentValues values = new ContentValues();
        values.put("billId", billId);
        values.put("userId", "1");
        values.put("billType", "1");
        values.put("customerPhoneNumber", phone);
        values.put("billAmount", amount);
        values.put("billDate", "2026-01-01 10:00:00");
        values.put("starred", 0);
        values.put("billDescription", "bill " + billId);
        return values;
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private Uri fts(long billId) {
        return ContentUris.withAppendedId(FtsTable.contentUri, billId);
    }

    /**
     * Catches only Exception, so the AssertionError from fail() is not swallowed and still ends
     * the test when nothing is thrown.
     */
    private static void assertThrows(Class<? extends Exception> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            // The exception's toString is the failure message, so a wrong type shows what was
            // thrown instead.
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void insertChecksTheBillAndAddsItsSearchRow() {
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(BillTable.contentUri, bill(1, null, 5)));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(BillTable.contentUri, bill(1, "9800000000", -1)));
        ContentValues noUser = bill(2, "9800000000", 5);
        noUser.remove("userId");
        // A bill without userId is not rejected by an exception; the insert returns an id of -1,
        // and no search row is made.
        assertEquals(-1, ContentUris.parseId(resolver.insert(BillTable.contentUri, noUser)));
        assertEquals(0, count(fts(2)));

        resolver.insert(BillTable.contentUri, bill(3, "9800000000", 5));
        assertEquals(1, count(ContentUris.withAppendedId(BillTable.contentUri, 3)));
        assertEquals(1, count(fts(3)));
        // The search table accepts no direct inserts; its rows come only from bill inserts.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(FtsTable.contentUri, bill(4, "9800000000", 5)));

        // an insert leaves a cursor read elsewhere open
        Cursor open = resolver.query(BillTable.contentUri, null, null, null, null);
        resolver.insert(BillTable.contentUri, bill(5, "9800000000", 0));
        // SQLiteCursor runs its query on the first getCount, so the open cursor sees bill 5 as
        // well. Bill 3 plus bill 5 gives 2, and this shows a zero amount is accepted.
        assertEquals(2, open.getCount());
        open.close();
    }

    @Test
    public void bulkInsertSkipsAndDoesNotCountFailedRows() {
        ContentValues broken = bill(2, "9800000000", 5);
        broken.remove("billDate");
        // The middle bill lacks billDate. Bulk insert skips it and returns only the rows written:
        // 1 and 3 make 2.
        int inserted = resolver.bulkInsert(BillTable.contentUri, new ContentValues[]{bill(1, "9800000000", 5), broken, bill(3, "9811111111", 7)});

        assertEquals(2, inserted);
        assertEquals(2, count(BillTable.contentUri));
        assertEquals(1, count(fts(3)));
        assertEquals(0, count(fts(2)));
    }

    @Test
    public void numberedUrisSelectByTheirTablesKey() {
        resolver.insert(BillTable.contentUri, bill(40, "9800000000", 5));
        ContentValues user = new ContentValues();
        user.put("userSerialId", 11);
        user.put("userEmail", "a@example.com");
        user.put("userFirstName", "A");
        resolver.insert(UserTable.contentUri, user);
        ContentValues request = new ContentValues();
        request.put("requestBillId", 40);
        request.put("requestAction", "star");
        resolver.insert(REQUESTS, request);

        // the bill's _id is 1, its billId 40
        assertEquals(1, count(ContentUris.withAppendedId(BillTable.contentUri, 40)));
        // Item URIs of the bill table match billId, not _id, so 1 finds nothing.
        assertEquals(0, count(ContentUris.withAppendedId(BillTable.contentUri, 1)));
        assertEquals(1, count(fts(40)));
        // The user item URI selects by userSerialId, and the request item URI selects by
        // requestBillId.
        assertEquals(1, count(ContentUris.withAppendedId(UserTable.contentUri, 11)));
        assertEquals(1, count(ContentUris.withAppendedId(REQUESTS, 40)));
        // An unknown path is rejected with IllegalArgumentException rather than answered with an
        // empty cursor.
        assertThrows(IllegalArgumentException.class, () -> count(Uri.withAppendedPath(BillContract.contentUri, "other")));
    }

    @Test
    public void updateAndDeleteWorkOnBillsOnly() {
        resolver.insert(BillTable.contentUri, bill(40, "9800000000", 5));
        resolver.insert(BillTable.contentUri, bill(41, "9800000000", 6));
        resolver.insert(BillTable.contentUri, bill(42, "9800000000", 7));
        Uri bill40 = ContentUris.withAppendedId(BillTable.contentUri, 40);
        ContentValues starred = new ContentValues();
        starred.put("starred", 1);

        assertEquals(1, resolver.update(bill40, starred, null, null));
        // The update notifies observers of the exact item URI it changed.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(bill40)));
        // Updates need an item URI; the whole-table URI is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(BillTable.contentUri, starred, null, null));

        // a bill goes with its search row
        assertEquals(1, resolver.delete(bill40, null, null));
        assertEquals(0, count(bill40));
        assertEquals(0, count(fts(40)));
        // A delete by selection on the table URI also removes the search rows of the bills it
        // hits, here bill 41.
        assertEquals(1, resolver.delete(BillTable.contentUri, "billId=?", new String[]{"41"}));
        assertEquals(0, count(fts(41)));
        assertEquals(1, count(fts(42)));
        // A selection on a column other than the key, here billAmount, still removes bill 42's
        // search row.
        assertEquals(1, resolver.delete(BillTable.contentUri, "billAmount=?", new String[]{"7"}));
        assertEquals(0, count(fts(42)));
        // Deletes work only on bills; the user table refuses them.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(UserTable.contentUri, null, null));
    }

    @Test
    public void typesOfBillsAndOfAUser() {
        assertEquals("vnd.android.cursor.dir/com.alronia.billfreeMerchant.app/billTable", resolver.getType(BillTable.contentUri));
        assertEquals("vnd.android.cursor.item/com.alronia.billfreeMerchant.app/billTable", resolver.getType(ContentUris.withAppendedId(BillTable.contentUri, 4)));
        assertEquals("vnd.android.cursor.item/com.alronia.billfreeMerchant.app/userTable", resolver.getType(ContentUris.withAppendedId(UserTable.contentUri, 4)));
        // The user table has an item type but no directory type, and asking for one throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(UserTable.contentUri));
    }
}
