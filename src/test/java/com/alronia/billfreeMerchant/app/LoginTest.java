/*
 * Robolectric tests of logging in. They cover a merchant's login and what it stores, a start with
 * credentials in the intent, the dialog each error reply brings, and the checks that stop a
 * request before it is sent. submitLogin fills the form and submits it, and waitForDialog and
 * waitUntil wait for the asynchronous replies.
 */
package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.alronia.billfreeMerchant.app.data.BillContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void merchantLogsInAndTheirBillsAreStored() {
        // login() returns the intent that the login screen started next.
        Intent next = login();

        assertEquals(BillListActivity.class.getName(), next.getComponent().getClassName());
        // The list is started with CLEAR_TASK, so Back from it does not return to login.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // getEmail holds the user's serial id, "11", not an address; the user table pairs that id
        // with the merchant's email.
        assertEquals("11", session.getEmail());
        assertNotNull(session.getAuthToken());
        // the 20 newest synced bills and the 3 posted ones, each with its search row
        assertEquals(20, count(BillContract.BillTable.contentUri, "billType=?", "1"));
        assertEquals(3, count(BillContract.BillTable.contentUri, "billType=?", "0"));
        assertEquals(1, count(BillContract.UserTable.contentUri, "userSerialId=? AND userEmail=?", "11", MERCHANT));
        // There is one full-text row per bill: 20 synced plus 3 posted gives 23.
        assertEquals(23, count(BillContract.FtsTable.contentUri, null));
    }

    @Test
    public void startedWithCredentialsLogsInAtOnce() {
        // a merchant without bills, by phone: reply 31 saves the user and opens the list
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("emailAddress", "9123456780").putExtra("password", PASSWORD);
        // No form is filled in; the extras alone make the login run.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        assertEquals(BillListActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        assertEquals("12", SessionManager.getInstance(activity).getEmail());
        assertEquals(1, count(BillContract.UserTable.contentUri, "userSerialId=?", "12"));
        // bills() is 0: the user row is saved without any bill.
        assertEquals(0, bills());
    }

    @Test
    public void errorRepliesShowTheirDialogs() {
        // wrong password: "Try Again" clears the password
        LoginActivity activity = submitLogin(MERCHANT, "wrong-password");
        // The wrong-password reply comes back asynchronously, so the test waits for the dialog.
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals("Incorrect password. Please try again.", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close before reading the field it cleared.
        waitUntil(() -> !dialog.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());

        // unknown user (a phone passes the input check), deactivated account: the contact dialog
        assertContactDialog(submitLogin("9111111111", PASSWORD), "User does not exist. Please sign up.");
        assertContactDialog(submitLogin("om@example.com", PASSWORD), "Your account is deactivated. Contact us.");
        // A non-merchant gets the same contact dialog with its own message.
        assertContactDialog(submitLogin("neha@example.com", PASSWORD), "You are not a merchant. Contact us to become one.");

        // unverified email: the server's message with "Contact Support"
        submitLogin("meera@example.com", PASSWORD);
        AlertDialog unverified = (AlertDialog) waitForDialog();
        assertEquals("Please verify your email address using the link we sent you.", dialogMessage(unverified));
        assertEquals("Contact Support", unverified.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        unverified.dismiss();
        // An unverified account is given no auth token.
        assertNull(SessionManager.getInstance(activity).getAuthToken());
    }

    private void assertContactDialog(LoginActivity activity, String message) {
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(message, dialogMessage(dialog));
        assertEquals("Contact us", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.dismiss();
        // The contact dialog starts nothing unless its button is pressed, so dismissing it leaves
        // no started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inputIsCheckedBeforeAnyRequest() {
        // An empty username gets the missing-input dialog, not a field error.
        submitLogin("", PASSWORD);
        AlertDialog empty = (AlertDialog) waitForDialog();
        assertEquals("One or more inputs are missing. Please check.", dialogMessage(empty));
        empty.dismiss();

        LoginActivity activity = submitLogin("not-an-email", PASSWORD);
        assertEquals("Invalid Email address!", ((EditText) activity.findViewById(R.id.email)).getError());
        // Five digits are neither an email nor a ten-digit phone, so they get the same error as
        // bad text.
        activity = submitLogin("12345", PASSWORD);
        assertEquals("Invalid Email address!", ((EditText) activity.findViewById(R.id.email)).getError());

        // Five characters, one short of the six required.
        submitLogin(MERCHANT, "12345");
        AlertDialog shortPassword = (AlertDialog) waitForDialog();
        assertEquals("Please enter a password of minimum 6 characters.", dialogMessage(shortPassword));
        shortPassword.dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clears the earlier dialogs so the null check below sees only the dialogs from this
        // submit.
        ShadowDialog.reset();
        submitLogin(MERCHANT, PASSWORD);
        assertEquals("No internet connectivity", ShadowToast.getTextOfLatestToast());
        // Offline, the submit ends with a toast and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
