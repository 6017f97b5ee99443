/*
 * Checks that logging out ends the session both on the device and on the server. The first test
 * logs out through the bill list's menu. The second test calls LogoutLoaderCallbacks twice, with a
 * fresh login between the calls. Each test keeps the auth token from before the logout, then posts
 * a fetch with that old token and expects the answer to carry no billInfo.
 */
package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alronia.billfreeMerchant.app.data.LogoutLoaderCallbacks;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Posts a JSON body with the token, mode "fetch", bill_id 0 and order "after", then parses the
     * whole reply as one JSON object. Setting doOutput makes HttpURLConnection send a POST.
     */
    private static JSONObject fetchBills(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/m-api/bill").openConnection();
        connection.setDoOutput(true);
        // Try-with-resources closes the body stream before the reply is read from the same
        // connection.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("auth_token", token).put("mode", "fetch").put("bill_id", 0)
                    .put("order", "after").toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would make next() throw.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        BillListActivity bills = openBillList();
        SessionManager session = SessionManager.getInstance(bills);
        String token = session.getAuthToken();
        // The expected response code shows that the token works before the logout, so the final
        // check proves the logout changed something.
        assertEquals(30, fetchBills(token).getInt("response"));

        shadowOf(bills).clickMenuItem(R.id.action_logout);
        // The logout works off the main thread, so this idles the main looper until the next
        // activity is started.
        Intent next = waitForStart(bills);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(session.getEmail());
        assertNull(session.getAuthToken());
        assertFalse(fetchBills(token).has("billInfo"));
    }

    @Test
    public void theSameCallbacksEndEachNewSession() throws Exception {
        BillListActivity bills = openBillList();
        int[] completed = {0};
        // A one-element array lets the lambda count completions, since a captured local must be
        // effectively final.
        LogoutLoaderCallbacks logout = new LogoutLoaderCallbacks(bills, () -> completed[0]++);
        logout.startLogout(bills.getLoaderManager());
        waitUntil(() -> completed[0] == 1);

        login();
        String token = SessionManager.getInstance(bills).getAuthToken();
        // The same callbacks object is started again after a new login; the count reaching 2 shows
        // its completion fires for the second session too.
        logout.startLogout(bills.getLoaderManager());
        waitUntil(() -> completed[0] == 2);
        assertFalse(fetchBills(token).has("billInfo"));
    }
}
