/*
 * Robolectric tests of the bill list and of BillSyncer. They cover paging older bills on scroll,
 * swipe refresh, starring a row, which name a row shows, an empty server reply, an offline start,
 * and how synced bills record their files. The list tests open BillListActivity after login and
 * read rows through the adapter's view holders, expecting 23 stored bills at the start. waitUntil
 * polls for work that finishes asynchronously.
 */
package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.alronia.billfreeMerchant.app.data.BillContract;
import com.alronia.billfreeMerchant.app.data.BillListAdapter;
import com.alronia.billfreeMerchant.app.data.BillSyncer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillListTest {

    /**
     * The refresh listener is read from the private mListener field by reflection and called as a
     * swipe would call it; setRefreshing(true) first puts the layout in the state a swipe leaves
     * it in.
     */
    private static void swipeRefresh(BillListActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * A result of 1 means the bill is stored once; a refresh that inserted it again would give 2.
     */
    private static int billsWithId(String billId) {
        return count(BillContract.BillTable.contentUri, "billId=?", billId);
    }

    @Test
    public void listShowsNewestBillsPagesOlderOnesAndRefreshes() throws Exception {
        BillListActivity activity = openBillList();
        RecyclerView list = list(activity);

        // newest first: posted bill 103 (today), then synced bill 25 (yesterday)
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("9866666666", row(list, 0).customerPhoneText.getText().toString());
        assertEquals("Priya Sharma", row(list, 1).customerPhoneText.getText().toString());
        assertEquals("₹ 3,825", row(list, 1).amountText.getText().toString());

        // scrolling to the end fetches the older bills 5 to 1
        list.smoothScrollToPosition(22);
        // Robolectric's main looper does not advance time on its own, so two seconds are run to
        // let the smooth scroll reach the end and start loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The 23 rows plus the five older bills, 5 to 1, give 28.
        waitUntil(() -> list.getAdapter().getItemCount() == 28);
        // Bill 1, the oldest one fetched, is stored exactly once.
        assertEquals(1, billsWithId("1"));

        // nothing new: a swipe refresh says so
        swipeRefresh(activity);
        waitUntil(() -> "No new bill".equals(ShadowToast.getTextOfLatestToast()));

        // the newest bill deleted here comes back with a swipe refresh
        activity.getContentResolver().delete(BillContract.BillTable.contentUri, "billId=?", new String[]{"25"});
        // The refresh must bring back only bill 25: the count returns to 28 and row 1 shows that
        // bill again.
        swipeRefresh(activity);
        waitUntil(() -> billsWithId("25") == 1);
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 28);
        assertEquals("Priya Sharma", row(list(activity), 1).customerPhoneText.getText().toString());

        // after that refresh, a scroll to the end with nothing older on the server stays silent
        ShadowToast.reset();
        list(activity).smoothScrollToPosition(27);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once no loader is running, any toast from the end-of-list load would already be shown,
        // so the null check below means something.
        waitUntil(() -> !activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getLoaderManager().hasRunningLoaders());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starOfARowFlipsTheBill() {
        BillListActivity activity = openBillList();
        BillListAdapter.BillViewHolder holder = row(list(activity), 1);

        // Row 1 is bill 25. The first click stores starred=1 with the filled icon, and the second
        // click stores starred=0 with the empty icon.
        holder.bookmarkIcon.performClick();
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=? AND starred=1", "25"));
        // getCreatedFromResId gives the drawable resource the icon was last set from.
        assertEquals(R.drawable.ic_star_filled1_grey, shadowOf(holder.bookmarkIcon.getDrawable()).getCreatedFromResId());

        holder.bookmarkIcon.performClick();
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=? AND starred=0", "25"));
        assertEquals(R.drawable.ic_star_unfilled, shadowOf(holder.bookmarkIcon.getDrawable()).getCreatedFromResId());
    }

    /** A contacts app with one contact, Kavya's phone. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds the reply with the caller's projection and adds one row only for 9833333333, the
         * last segment of the lookup uri; its values fill the columns by position, id first and
         * then name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("9833333333"))
                cursor.addRow(new Object[]{1, "Kavya from contacts"});
            return cursor;
        }
        /**
         * Contacts are only read, so the other operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void rowNameIsContactThenCustomerThenPhone() {
        // Registered under the real contacts authority so the list's name lookups reach this stub.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        RecyclerView list = list(openBillList());

        assertEquals("9866666666", row(list, 0).customerPhoneText.getText().toString());
        assertEquals("Priya Sharma", row(list, 1).customerPhoneText.getText().toString());
        assertEquals("Customer with invalid Phone", row(list, 2).customerPhoneText.getText().toString());
        // bill 22's phone is a contact; bill 21, without a file, shows its customer's name
        assertEquals("Kavya from contacts", row(list, 6).customerPhoneText.getText().toString());
        assertEquals("Arjun Mehta", row(list, 7).customerPhoneText.getText().toString());
    }

    @Test
    public void responseWithBothArraysEmptyIsNothingNew() {
        BillListActivity activity = openBillList();
        BillListFragment fragment = (BillListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Set as a swipe would set it, so the empty reply is announced with the toast checked
        // below.
        fragment.refreshRequested = true;

        fragment.handleResponse(null, "{\"error\":false,\"response\":30,\"billInfo\":[],\"tempBills\":[]}");
        assertEquals("No new bill", ShadowToast.getTextOfLatestToast());
        // Nothing is inserted or removed, so the stored count stays at 23.
        assertEquals(23, bills());
    }

    @Test
    public void offlineListShowsStoredBills() {
        // login() leaves the session and 23 bills stored, so the list has rows without a network.
        login();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // isNetworkAvailable reads a null active network as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        BillListActivity activity = Robolectric.buildActivity(BillListActivity.class).setup().get();

        assertEquals("No internet connectivity!", ShadowToast.getTextOfLatestToast());
        assertEquals(23, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void syncerSetsFileStatusAndKeepsTheNameAfterMicro() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // saved_Bills holds kept.txt and saved.txt; on-server.txt and gone.txt exist nowhere.
        File saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "saved_Bills");
        saved.mkdirs();
        new File(saved, "kept.txt").createNewFile();
        new File(saved, "saved.txt").createNewFile();
        // The template is filled with the bill id, the unique_name and the upload_status.
        String bill = "{\"id\":%d,\"user_id\":1,\"user_phone\":\"9800000000\",\"user_name\":\"A\",\"bill_amount\":5,"
                + "\"bill_date\":\"2026-01-01 10:00:00\",\"description\":\"d\",\"files\":[{\"unique_name\":\"%s\",\"file_name\":\"f\","
                + "\"file_extension\":\"txt\",\"mime_type\":\"txt\",\"size\":\"3\",\"file_path\":\"p\",\"upload_status\":\"%s\"}]}";
        new BillSyncer(context).insertSyncedBills(new JSONArray("[" + String.format(bill, 1, "kept.txt", "y") + ","
                + String.format(bill, 2, "99µon-server.txt", "y") + "," + String.format(bill, 3, "gone.txt", "n") + ","
                + String.format(bill, 4, "98µsaved.txt", "y") + "]"));

        // A local file gives status 5 and its path. An uploaded file with no local copy gives 0
        // and "pending", and upload_status "n" gives 8 and "none". The stored name drops
        // everything up to µ, so "98µsaved.txt" is kept as "saved.txt" and found in the folder.
        assertStored("1", 5, saved + "/kept.txt", "kept.txt");
        assertStored("2", 0, "pending", "on-server.txt");
        assertStored("3", 8, "none", "gone.txt");
        assertStored("4", 5, saved + "/saved.txt", "saved.txt");
    }

    private static void assertStored(String billId, int status, String billFile, String uniqueName) {
        // All four columns must match in one row, so a bill with the right status but the wrong
        // path counts 0.
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=? AND awsDownloadStatus=? AND billFile=? AND unique_name=?",
                billId, String.valueOf(status), billFile, uniqueName));
    }
}
