package com.alronia.billfreeMerchant.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alronia.billfreeMerchant.app.data.BillContract;
import com.alronia.billfreeMerchant.app.data.BillListAdapter;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the tests: waiting for loaders, logging in through the login screen, reading rows. */
public class TestSupport {

    public static final String MERCHANT = "asha@example.com";
    public static final String PASSWORD = "secret123";

    /** Runs the main looper until done, while loaders work on their own threads. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Intent waitForStart(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the credentials into the login screen and taps the login button. */
    public static LoginActivity submitLogin(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.email)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** Logs the merchant in and returns the intent that opens the bill list. */
    public static Intent login() {
        return waitForStart(submitLogin(MERCHANT, PASSWORD));
    }

    /** Logs the merchant in (READ_CONTACTS granted) and opens the bill list as the login does. */
    public static BillListActivity openBillList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BillListActivity activity = Robolectric.buildActivity(BillListActivity.class, login()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /** Binds the row at position of the list's adapter to a new holder, as the list does. */
    @SuppressWarnings("unchecked")
    public static BillListAdapter.BillViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return (BillListAdapter.BillViewHolder) holder;
    }

    public static Dialog waitForDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        return message.getText().toString();
    }

    public static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static int bills() {
        return count(BillContract.BillTable.contentUri, null);
    }
}
