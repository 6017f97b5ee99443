package com.alronia.billfreeMerchant.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alronia.billfreeMerchant.app.data.BillContract;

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
