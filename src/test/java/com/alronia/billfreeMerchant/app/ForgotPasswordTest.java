/*
 * Robolectric tests of password recovery: reaching it from the login screen, the server's replies
 * to the username step, and the input checks and the link back. submit starts
 * ForgotPasswordActivity with Purpose 100, types a username and presses proceed. promptShownFor
 * waits for the intent that follows, checks that it asks for Purpose 101, and builds a second
 * activity from it to read the prompt.
 */
package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * The link is a ClickableSpan inside the TextView's text; the first one found is clicked
     * directly, as a tap on it would.
     */
    private static void tapLink(Activity activity, int id) {
        TextView text = activity.findViewById(id);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    private static ForgotPasswordActivity submit(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class).putExtra("Purpose", 100);
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etForgetPassword)).setText(username);
        activity.findViewById(R.id.bForgotPasswordProceed).performClick();
        return activity;
    }

    private static String promptShownFor(String username) {
        Intent next = waitForStart(submit(username));
        assertEquals(101, next.getIntExtra("Purpose", 0));
        Activity prompt = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        ViewGroup content = prompt.findViewById(android.R.id.content);
        // In the 101 branch, the TextView set with setContentView is the content frame's only
        // child.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void merchantAsksForHelpFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLink(login, R.id.forgot_password);
        // getNextStartedActivity hands back the start that the link's click recorded.
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(100, help.getIntExtra("Purpose", 0));

        assertEquals("Enter OTP sent to your email asha@example.com", promptShownFor(MERCHANT));
    }

    @Test
    public void repliesOtherThanAMerchantsEmail() {
        assertEquals("Enter OTP sent to your mobile no.: 9876543210", promptShownFor("9876543210"));
        // a non-merchant may go on to the OTP screen
        ForgotPasswordActivity notMerchant = submit("neha@example.com");
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals("You are not a merchant!", dialogMessage(dialog));
        // The negative button is the one that goes on to the OTP step.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent otp = waitForStart(notMerchant);
        assertEquals(101, otp.getIntExtra("Purpose", 0));
        // The prompt sentence travels in the "user_email" extra, here with a "Step 1/2" prefix.
        assertEquals("Step 1/2. Enter OTP sent to your email neha@example.com", otp.getStringExtra("user_email"));
        assertDialog(submit("om@example.com"), "Your account is deactivated right now. Contact Support for further information");
        assertDialog(submit("nobody@example.com"), "Username does not exist. Please check.");
    }

    private static void assertDialog(Activity activity, String message) {
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(message, dialogMessage(dialog));
        dialog.dismiss();
        // These replies end at their dialog: dismissing it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inputChecksAndTheWayBack() {
        // Spaces alone get a dialog, while malformed text such as "asha@" only sets an error on
        // the field.
        submit("  ");
        AlertDialog empty = (AlertDialog) waitForDialog();
        assertEquals("Enter valid email or mobile number", dialogMessage(empty));
        empty.dismiss();

        ForgotPasswordActivity activity = submit("asha@");
        assertEquals("Enter a valid email or mobile number", ((EditText) activity.findViewById(R.id.etForgetPassword)).getError());

        tapLink(activity, R.id.tv_loginForgotPassword);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The way back clears the task, so the recovery screens do not stay under the login
        // screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, submit stops with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(MERCHANT);
        assertEquals("No internet connectivity", ShadowToast.getTextOfLatestToast());
    }
}
